/*
 * Logs the user out. The stored user is removed from the request's session through LoginUtils, and
 * the response is then a 302 redirect to the login URL that PropertiesUtils supplies. The service
 * reads no request parameters, so it behaves the same for every caller.
 */
package com.privevik.cloud.paascommon.service.users;

import com.privevik.cloud.paascommon.common.HttpResponseHandler;
import com.privevik.cloud.paascommon.service.BaseService;
import com.privevik.cloud.paascommon.utils.LoginUtils;
import com.privevik.cloud.paascommon.utils.PropertiesUtils;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 用于登出的Servlet
 * 
 *
 */
public class LogoutService extends BaseService {

	@Override
	public String getUrlPattern() {
		return "/paas/logout";
	}

	@Override
	protected boolean internalInit(Properties properties) {
		return false;
	}

	@Override
	protected void internalProcess() throws IOException, ServletException {
		HttpServletRequest request = this.getRequest();
		HttpServletResponse response = this.getResponse();

		// 1.去除session
		LoginUtils.removeUserSession(request.getSession());
		// 2.跳转到登录
		HttpResponseHandler.code302Handle(response, PropertiesUtils.getLoginUrl());

	}

}
