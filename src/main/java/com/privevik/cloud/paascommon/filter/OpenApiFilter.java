/*
 * Servlet filter for the open API whose own work is registering handler services; the container
 * calls init once before any request, and the dispatch, transaction handling and addService
 * registry come from UserMgrFilter, which it extends. init registers twenty-one services grouped
 * by package and makes no call to super.init. Each service instance is built here once per filter
 * initialization, so its constructor runs at container start-up rather than per request.
 */
package com.privevik.cloud.paascommon.filter;

import com.privevik.cloud.paascommon.service.app.ApplicationApiService;
import com.privevik.cloud.paascommon.service.config.QueryConfigService;
import com.privevik.cloud.paascommon.service.dataresource.DataResourceManageService;
import com.privevik.cloud.paascommon.service.dataresource.DeleteDataResourceService;
import com.privevik.cloud.paascommon.service.dataresource.QueryDataResourceService;
import com.privevik.cloud.paascommon.service.openapi.AppTypeResourceService;
import com.privevik.cloud.paascommon.service.openapi.BackendService;
import com.privevik.cloud.paascommon.service.openapi.ResPoolApiService;
import com.privevik.cloud.paascommon.service.roles.TenantRolesService;
import com.privevik.cloud.paascommon.service.roles.TenantUserRolesService;
import com.privevik.cloud.paascommon.service.tenants.ByidService;
import com.privevik.cloud.paascommon.service.tenants.BynameService;
import com.privevik.cloud.paascommon.service.tenants.TenantListService;
import com.privevik.cloud.paascommon.service.users.GetUserInfoByIdService;
import com.privevik.cloud.paascommon.service.users.GetUserInfoByNameService;
import com.privevik.cloud.paascommon.service.users.QueryBasicUserInfoService;
import com.privevik.cloud.paascommon.service.users.QueryTenantListOfUserService;
import com.privevik.cloud.paascommon.service.users.QueryTenantUserListService;
import com.privevik.cloud.paascommon.service.users.ResourcesOfUserService;
import com.privevik.cloud.paascommon.service.users.SetCurrentUserTenantService;
import com.privevik.cloud.paascommon.service.users.SyncUserInfoService;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

/**
 * Open API servlet filter: the users, tenants, roles, resources, data permissions and resource
 * pools under /openapi/v1/..., which IamService calls over HTTP. Requests are dispatched, and
 * transactions handled, as in UserMgrFilter.
 *
 * /openapi/v1/matchrules is served by BackendService (the backend_service rows that
 * IamService.getBackendServiceInfo reads); MatchRuleService is left for a host that keeps its
 * rules in match_rule.
 */
public class OpenApiFilter extends UserMgrFilter {

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// The three services of the openapi package.
		addService(new AppTypeResourceService());
		addService(new BackendService());
		addService(new ResPoolApiService());
		// The application and config services, then the three services of the dataresource
		// package.
		addService(new ApplicationApiService());
		addService(new QueryConfigService());
		addService(new DataResourceManageService());
		addService(new DeleteDataResourceService());
		addService(new QueryDataResourceService());
		// The eight services of the users package.
		addService(new GetUserInfoByIdService());
		addService(new GetUserInfoByNameService());
		addService(new QueryBasicUserInfoService());
		addService(new QueryTenantListOfUserService());
		addService(new QueryTenantUserListService());
		addService(new ResourcesOfUserService());
		addService(new SetCurrentUserTenantService());
		addService(new SyncUserInfoService());
		// The three services of the tenants package, then the two of the roles package.
		addService(new ByidService());
		addService(new BynameService());
		addService(new TenantListService());
		addService(new TenantRolesService());
		addService(new TenantUserRolesService());
	}
}
