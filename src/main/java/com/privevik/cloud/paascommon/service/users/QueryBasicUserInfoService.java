/*
 * Returns the user named in the URL path as JSON, built by the inherited getUser from four
 * optional flags taken from request parameters. Each flag (isLogin, queryResource, queryRole and
 * queryTenant) defaults to false when absent, so a request with no flags asks for none of the
 * extra data. tenantId and appCode are passed through as given and may be null.
 */
package com.privevik.cloud.paascommon.service.users;

import com.privevik.cloud.paascommon.dto.UserDTO;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

public class QueryBasicUserInfoService extends BaseUserService {
	static Logger log = Logger.getLogger("log");

	@Override
	public String getUrlPattern() {
		return "/openapi/v1/users/*";
	}

	@Override
	protected boolean internalInit(Properties properties) {
		return true;
	}

	@Override
	public Boolean isNeedTransation() {
		return false;
	}

	@Override
	protected void internalProcess() throws IOException, ServletException {
		// This sets the shared "log" logger to INFO; it is the same logger instance that
		// GetUserInfoByNameService adjusts.
		log.setLevel(Level.INFO);
		String userName = getPathVariable(4);
		Long tenantId = getLongParam("tenantId");
		String appCode = getStringParam("appCode");

		Boolean queryRole = getBooleanParam("queryRole");
		Boolean queryTenant = getBooleanParam("queryTenant");
		Boolean queryResource = getBooleanParam("queryResource");
		Boolean isLogin = getBooleanParam("isLogin");

		isLogin = isLogin == null ? false : isLogin;
		queryResource = queryResource == null ? false : queryResource;
		queryRole = queryRole == null ? false : queryRole;
		queryTenant = queryTenant == null ? false : queryTenant;

		UserDTO userDTO = getUser(userName, tenantId, appCode, queryRole, queryResource, queryTenant,
				isLogin);

		this.responseOutWithJson(userDTO);
	}
}
