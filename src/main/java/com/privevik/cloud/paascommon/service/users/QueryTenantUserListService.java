/*
 * Returns a page of a tenant's users as JSON through the inherited pageQueryByTenant. Before the
 * query it fills in defaults for the paging and filter parameters and checks that a role query
 * names an application.
 */
package com.privevik.cloud.paascommon.service.users;

import com.privevik.cloud.paascommon.dependencies.StringUtils;

import java.io.IOException;
import java.rmi.ServerException;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;

/**
 * 查看某一租户下的用户列表
 * 
 *
 */
public class QueryTenantUserListService extends BaseUserService {

	@Override
	public String getUrlPattern() {
		return "/openapi/v1/users";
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
		Integer pageNow = getIntegerParam("pageNow");
		Integer pageSize = getIntegerParam("pageSize");
		if (pageNow == null) {
			pageNow = 1;
		}
		// Without pageSize, the page size becomes Integer.MAX_VALUE, so together with the default
		// page 1 all matching users come back in one page.
		if (pageSize == null) {
			pageSize = Integer.MAX_VALUE;
		}
		Long tenantId = getLongParam("tenantId");
		List<String> userNames = getStringParameterValues("userNames");
		String appCode = getStringParam("appCode");
		Boolean fuzzyQuery = getBooleanParam("fuzzyQuery");
		Boolean queryRole = getBooleanParam("queryRole");

		// The fuzzyQuery default depends on the names given: false with two or more userNames,
		// otherwise true. For example, userNames=a alone is passed on with fuzzyQuery true, while
		// userNames=a and userNames=b is passed with false, unless the caller sets the flag.
		if (userNames != null && userNames.size() > 1 && fuzzyQuery == null) {
			fuzzyQuery = false;
		}

		fuzzyQuery = fuzzyQuery == null ? true : fuzzyQuery;
		queryRole = queryRole == null ? false : queryRole;

		// A request with queryRole=true but no appCode is rejected with an exception before any
		// query runs.
		if (queryRole && StringUtils.isEmpty(appCode)) {
			throw new ServerException("查询用户角色必须传入子系统编码");
		}

		this.responseOutWithJson(pageQueryByTenant(pageNow, pageSize, tenantId, userNames, fuzzyQuery,
				queryRole, appCode));
	}

	

}
