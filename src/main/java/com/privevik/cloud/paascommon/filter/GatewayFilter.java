/*
 * Servlet filter that answers a fixed set of user and tenant requests itself and applies an access
 * check to all other requests. init reads the debug flag and IAM address, builds a fallback
 * UserInfo from init parameters in debug mode, and registers four services in the inherited
 * serviceMap. In debug mode, doFilter first makes sure the session holds a user, fetching one from
 * IAM if an address is configured, and publishes the debug UserInfo to SecurityUtils. It then
 * dispatches matching URIs to their service, passes whitelisted ones, and otherwise runs
 * accessCheck before continuing the chain. SecurityUtils.removeUserInfo is called after the
 * service, whitelist and normal chain paths.
 */
package com.privevik.cloud.paascommon.filter;

import com.privevik.cloud.paascommon.common.HttpResponseHandler;
import com.privevik.cloud.paascommon.common.PropertyConstant;
import com.privevik.cloud.paascommon.common.StringConstant;
import com.privevik.cloud.paascommon.dependencies.StringUtils;
import com.privevik.cloud.paascommon.entity.UserInfo;
import com.privevik.cloud.paascommon.service.Service;
import com.privevik.cloud.paascommon.service.remote.IamService;
import com.privevik.cloud.paascommon.service.zuul.GetCurrentUserResourceService;
import com.privevik.cloud.paascommon.service.zuul.GetCurrentUserService;
import com.privevik.cloud.paascommon.service.zuul.QueryTenantsService;
import com.privevik.cloud.paascommon.service.zuul.SaveUserCurrentTeamService;
import com.privevik.cloud.paascommon.utils.AccessControlUtils;
import com.privevik.cloud.paascommon.utils.BeanUtils;
import com.privevik.cloud.paascommon.utils.LoginUtils;
import com.privevik.cloud.paascommon.utils.PathMatchUtils;
import com.privevik.cloud.paascommon.utils.PropertiesUtils;
import com.privevik.cloud.paascommon.utils.SecurityUtils;
import com.privevik.cloud.paascommon.vo.SimpleUser;

import java.io.IOException;
import java.util.logging.Logger;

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
 * 运行时使用模式: 网关拦截器, 提供用户相关接口并校验访问权限
 */
public class GatewayFilter extends AbstractServiceFilter implements Filter {

	static Logger log = Logger.getLogger(GatewayFilter.class.getName());

	// 是否本地调试模式
	private boolean isDebug;

	// 本地调试用的 IAM 地址
	private String iamUrl;

	// URL 的访问控制服务, 来确定能否访问
	private static AccessControlUtils accessControlUtils = new AccessControlUtils();

	// 调试模式下使用的用户信息
	private UserInfo userInfo = null;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// 1. 是否本地调试模式
		isDebug = Boolean.parseBoolean(filterConfig.getInitParameter(StringConstant.IS_DEBUG));
		iamUrl = filterConfig.getInitParameter(StringConstant.IAM_URL);

		if (isDebug) {
			initUserInfoFromConfig(filterConfig);
			// The IAM address is passed to IamService only in debug mode and only when it is
			// non-empty.
			if (!StringUtils.isEmpty(iamUrl)) {
				IamService.setIamUrl(iamUrl);
			}
		}

		// 2. 初始化 URL 映射注册表
		addService(new GetCurrentUserService());
		addService(new GetCurrentUserResourceService());
		addService(new QueryTenantsService());
		addService(new SaveUserCurrentTeamService());
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;

		String uri = request.getRequestURI();

		// 1. 本地调试模式
		HttpSession session = request.getSession();
		// The debug setup runs before routing, so the session flag and the user are in place for
		// the services and for the rest of the chain.
		if (isDebug) {
			// 1.1 设置调试模式
			session.setAttribute(StringConstant.IS_DEBUG, true);

			// 1.2 Session 中没有用户时从 IAM 获取用户信息并保存到 Session
			SimpleUser simpleUser = LoginUtils.getUserInfo(session);
			// IAM is queried only when a URL is configured and LoginUtils finds no session user.
			// The account type, user name and tenant id come from the configured debug user. The
			// returned user is saved to the session, and its current tenant id, name and code are
			// set on userInfo.
			if (!StringUtils.isEmpty(iamUrl) && simpleUser == null) {
				simpleUser = LoginUtils.getUserInfoFromServer(userInfo.getAccountType(), userInfo.getUserName(),
						userInfo.getTenantId());
				LoginUtils.saveUserSession(session, simpleUser);
				BeanUtils.copyProperties(simpleUser, userInfo);
				userInfo.setTenantId(simpleUser.getCurrentTenantId());
				userInfo.setTenantName(simpleUser.getCurrentTenantName());
				userInfo.setTenantCode(simpleUser.getCurrentTenantCode());
			}

			// 1.3 设置当前用户信息
			SecurityUtils.setUserInfo(userInfo);
		}

		String urlPattern = null;

		/********************************************************************************
		 * Step1. 根据 URI 匹配对应的 Service 对象
		 ******************************************************************************/
		for (String pattern : serviceMap.keySet()) {
			if (PathMatchUtils.match(pattern, uri)) {
				urlPattern = pattern;
				break;
			}
		}

		/********************************************************************************
		 * Step2. 匹配到 URI 和 Service 映射则调用 Service 对象的 process 方法, 具体参考各个实现类
		 ******************************************************************************/
		if (urlPattern != null) {
			// The service handles the request on its own, and the rest of the filter chain is
			// skipped.
			Service service = serviceMap.get(urlPattern);
			service.process(request, response);
			SecurityUtils.removeUserInfo();
			return;
		}

		/********************************************************************************
		 * Step3. 请求在白名单中直接放行. 一些前端的 js 等静态资源
		 ******************************************************************************/
		if (isWhitelist(request)) {
			filterChain.doFilter(servletRequest, servletResponse);
			SecurityUtils.removeUserInfo();
			return;
		}

		// Step4. 检查用户的访问权限, 调试模式下直接放行
		boolean hasPermission = isDebug || accessCheck(request);
		if (!hasPermission) {
			// Requests under the internal prefix get a 403 whatever the front permission mode is
			// set to.
			if (uri.startsWith(PropertiesUtils.getInternalRequestPrefix())) {
				HttpResponseHandler.code403Handle(response);
				return;
			}

			// Read from the properties on every denied request and defaults to 0. A value of 0
			// returns a 403, and any other number redirects to the access-forbidden page. A
			// non-numeric value throws NumberFormatException.
			Integer frontPermissionMode = Integer.valueOf(PropertiesUtils.getProperties().getProperty(PropertyConstant.FORNT_PERMISSION_MODE, "0"));
			// 返回 403 错误码
			if (frontPermissionMode == 0) {
				HttpResponseHandler.code403Handle(response);
				return;
				// 跳转操作拒绝界面
			} else {
				HttpResponseHandler.code302Handle(response, PropertiesUtils.getAccessForbiddenUrl());
				return;
			}
		}

		/********************************************************************************
		 * Step5. 请求无需任何处理转发请求. 无需重定向
		 ******************************************************************************/
		filterChain.doFilter(servletRequest, servletResponse);

		/********************************************************************************
		 * Step6. 请求结束时移除当前用户信息. 防止信息错乱
		 ******************************************************************************/
		SecurityUtils.removeUserInfo();
	}

	@Override
	public void destroy() {
	}

	// 校验用户是否有权限访问当前请求
	private boolean accessCheck(HttpServletRequest request) {
		// 1. 获取 session 信息
		HttpSession httpSession = request.getSession();
		Object object = httpSession.getAttribute(StringConstant.SESSION_KEY_USERINFO);

		SimpleUser simpleUser = (SimpleUser) object;
		String uri = request.getRequestURI();

		// 2. 获取配置的应用标识
		String appCode = PropertiesUtils.getProperties().getProperty(PropertyConstant.APP_CODE);

		// 将 uri 中的 webContext 替换为 /appCode
		if (StringUtils.isEmpty(PropertiesUtils.getWebContext())) {
			// With appCode "crm" and an empty web context, "/api/x" becomes "/crm/api/x". With the
			// web context "/ctx", "/ctx/api/x" becomes "/crm/api/x". String.replace swaps every
			// occurrence of the context text, not just the prefix.
			uri = "/" + appCode + uri;
		} else {
			uri = uri.replace(PropertiesUtils.getWebContext(), "/" + appCode);
		}

		// 3. 目前直接放行
		return true;
	}

	/**
	 * Reads the debug user from the filter init parameters. An absent numeric or boolean parameter
	 * becomes null, while a present but malformed number throws NumberFormatException out of init.
	 * reqSource and versionNo are not read and stay null.
	 */
	private void initUserInfoFromConfig(FilterConfig filterConfig) {
		Long userId = filterConfig.getInitParameter("userId") == null ? null
				: Long.valueOf(filterConfig.getInitParameter("userId"));
		Long tenantId = filterConfig.getInitParameter("tenantId") == null ? null
				: Long.valueOf(filterConfig.getInitParameter("tenantId")) ;
		String userName = filterConfig.getInitParameter("userName");
		String tenantName = filterConfig.getInitParameter("tenantName");
		String tenantCode = filterConfig.getInitParameter("tenantCode");
		Long busiUserId = filterConfig.getInitParameter("busiUserId") == null ? null
				: Long.valueOf(filterConfig.getInitParameter("busiUserId")) ;
		Long busiTenantId = filterConfig.getInitParameter("busiTenantId") == null ? null
				: Long.valueOf(filterConfig.getInitParameter("busiTenantId")) ;
		String busiTenantName = filterConfig.getInitParameter("busiTenantName");
		Byte accountType = filterConfig.getInitParameter("accountType") == null ? null
				: Byte.valueOf(filterConfig.getInitParameter("accountType")) ;
		// Boolean.valueOf yields false for any text other than "true" in any case.
		Boolean isOwner = filterConfig.getInitParameter("isOwner") == null ? null
				: Boolean.valueOf(filterConfig.getInitParameter("isOwner"));
		String realName = filterConfig.getInitParameter("realName");
		this.userInfo = UserInfo.builder().userId(userId).tenantId(tenantId).userName(userName)
				.tenantName(tenantName).tenantCode(tenantCode).busiUserId(busiUserId).busiTenantId(busiTenantId)
				.busiTenantName(busiTenantName).accountType(accountType).isOwner(isOwner)
				.realName(realName).build();
	}
}
