/*
 * Servlet filter that handles login and logout itself and lets every other request through only if
 * the HTTP session holds a user. init reads the failure mode and builds the login and logout
 * services with their full URIs. doFilter sends exact matches to those services, passes
 * whitelisted requests, and otherwise runs loginCheck. loginCheck copies the session's SimpleUser
 * into a UserInfo and hands it to SecurityUtils for later handlers. An unauthenticated request
 * gets a 401 or a redirect to the login page, depending on configuration.
 */
package com.privevik.cloud.paascommon.filter;

import com.privevik.cloud.paascommon.common.HttpResponseHandler;
import com.privevik.cloud.paascommon.common.PropertyConstant;
import com.privevik.cloud.paascommon.common.StringConstant;
import com.privevik.cloud.paascommon.dependencies.StringUtils;
import com.privevik.cloud.paascommon.entity.UserInfo;
import com.privevik.cloud.paascommon.exception.VisibleException;
import com.privevik.cloud.paascommon.service.users.LoginService;
import com.privevik.cloud.paascommon.service.users.LogoutService;
import com.privevik.cloud.paascommon.utils.PropertiesUtils;
import com.privevik.cloud.paascommon.utils.SecurityUtils;
import com.privevik.cloud.paascommon.vo.SimpleUser;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 运行时使用模式: 嵌入式认证拦截器, 提供前端可见的登录和登出接口
 */
public class EmbedAuthenticationFilter extends AbstractServiceFilter implements Filter {

	private Properties properties;
	
	// 前端登录异常时的处理模式
	private Integer frontLoginMode = null;

	// 处理登录请求的 Service
	private LoginService loginService;

	// 登录请求 URI
	private String loginRequestUri;

	// 处理登出请求的 Service
	private LogoutService logoutService;

	// 登出请求 URI
	private String logoutRequestUri;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// 加载配置
		properties = PropertiesUtils.getProperties();

		// 从配置中加载前端登录状态异常时的处理模式
		frontLoginMode = Integer.valueOf(properties.getProperty(PropertyConstant.FRONT_LOGIN_MODE, "0"));

		// 处理登录请求的 Service
		loginService = new LoginService();

		// 获取登录请求 URL
		loginRequestUri = PropertiesUtils.getWebContext() + loginService.getUrlPattern();
		// doFilter compares these URIs with equals, so each must be the full path including the
		// web context, not a pattern.
		if (StringUtils.isEmpty(loginRequestUri)) {
			throw new VisibleException("loginRequestUri is empty");
		}

		// 处理登出请求的 Service
		logoutService = new LogoutService();
		// 登出请求 URL
		logoutRequestUri = PropertiesUtils.getWebContext() + logoutService.getUrlPattern();
		if (StringUtils.isEmpty(logoutRequestUri)) {
			throw new VisibleException("logoutRequestUri is empty");
		}
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		String uri = request.getRequestURI();

		/********************************************************************************
		 * Step1. 登录请求交给登录 Service 处理
		 ******************************************************************************/
		if (uri.equals(loginRequestUri)) {
			// Login and logout are handled before the whitelist and the login check, so they are
			// reachable without a session user and never continue down the chain.
			loginService.process(request, response);
			return;
		}

		/********************************************************************************
		 * Step2. 登出请求交给登出 Service 处理
		 ******************************************************************************/
		if (uri.equals(logoutRequestUri)) {
			logoutService.process(request, response);
			return;
		}

		/********************************************************************************
		 * Step3. 请求在白名单中直接放行. 一些前端的 js 等静态资源
		 ******************************************************************************/
		if (isWhitelist(request)) {
			chain.doFilter(servletRequest, servletResponse);
			return;
		}

		/********************************************************************************
		 * Step4. 校验登录状态, 未登录时按处理模式返回
		 ******************************************************************************/

		boolean isLogin = loginCheck(request);
		// Reached only when loginCheck finds no session user; on success SecurityUtils already
		// holds the UserInfo for the rest of the chain.
		if (!isLogin) {
			// Requests under the internal prefix get a 401 whatever frontLoginMode is set to.
			if (uri.startsWith(PropertiesUtils.getInternalRequestPrefix())) {
				HttpResponseHandler.code401Handle(response);
				return;
			}

			// 返回 401 错误码
			if (frontLoginMode == 0) {
				HttpResponseHandler.code401Handle(response);
				return;
				// 跳转到登录界面
			} else if (frontLoginMode == 1) {
				// A mode other than 0 or 1 matches neither branch, so the request falls through to
				// Step5 and continues down the chain.
				HttpResponseHandler.code302Handle(response, PropertiesUtils.getLoginUrl());
				return;
			}
		}

		/********************************************************************************
		 * Step5. 放行请求
		 ******************************************************************************/
		chain.doFilter(servletRequest, servletResponse);
	}

	/**
	 * 校验登录状态
	 */
	private boolean loginCheck(HttpServletRequest request) {
		// 1. 从 Session 里获取用户信息
		HttpSession httpSession = request.getSession();
		// getSession() creates a session when none exists, so the check comes down to whether the
		// user attribute is present.
		Object object = httpSession.getAttribute(StringConstant.SESSION_KEY_USERINFO);
		if (null == object) {
			return false;
		}

		// 2. 封装对象为 UserInfo
		SimpleUser user = (SimpleUser) object;
		// Only the user id, name, account type, current tenant id, name and code, business user id
		// and owner flag are copied; the business tenant fields, real name, request source and
		// version stay null. The cast above throws ClassCastException if the attribute is not a
		// SimpleUser.
		UserInfo userInfo = new UserInfo();
		userInfo.setUserId(user.getUserId());
		userInfo.setUserName(user.getUserName());
		userInfo.setAccountType(user.getAccountType());
		userInfo.setTenantId(user.getCurrentTenantId());
		userInfo.setTenantName(user.getCurrentTenantName());
		userInfo.setTenantCode(user.getCurrentTenantCode());
		userInfo.setBusiUserId(user.getBusiUserId());
		userInfo.setIsOwner(user.getIsOwner());

		// 保存当前用户信息, 供后续处理使用
		SecurityUtils.setUserInfo(userInfo);

		return true;
	}

	@Override
	public void destroy() {

	}

}
