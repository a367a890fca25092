/*
 * Returns the user named in the URL path as JSON, optionally with roles and tenants, by passing
 * the request parameters to the inherited getUserInfo. When the flags are absent, queryRole
 * defaults to false and queryTenant to true, so tenants are included unless the caller turns them
 * off.
 */
package com.privevik.cloud.paascommon.service.users;

import com.privevik.cloud.paascommon.dto.UserDTO;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 * 获取用户信息
 * 
 *
 */
public class GetUserInfoByNameService extends BaseUserService {
	static Logger log = Logger.getLogger("log");

	@Override
	public String getUrlPattern() {
		return "/openapi/v1/users/*/userinfo";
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
		// Logger.getLogger("log") returns the same named logger to every class that asks for it,
		// so this level change also applies wherever else that name is used.
		log.setLevel(Level.INFO);
		String userName = getPathVariable(4);
		Long tenantId = getLongParam("tenantId");
		String appCode = getStringParam("appCode");

		Boolean queryRole = getBooleanParam("queryRole");
		Boolean queryTenant = getBooleanParam("queryTenant");

		queryRole = queryRole == null ? false : queryRole;
		queryTenant = queryTenant == null ? true : queryTenant;

		UserDTO userDTO = getUserInfo(userName, tenantId, appCode, queryRole, queryTenant);

		this.responseOutWithJson(userDTO);
	}
}
