/*
 * Lists, as JSON, the tenants that the user named in the URL path belongs to. getUserTenants first
 * resolves the name to a user and throws a ServletException when none exists. Without an appCode
 * it delegates to the inherited pageQueryByUserId. With an appCode it runs findByUserIdAndAppCode,
 * which keeps only tenants where the user is an owner or holds an active role of that application.
 */
package com.privevik.cloud.paascommon.service.users;

import com.privevik.cloud.paascommon.dependencies.StringUtils;
import com.privevik.cloud.paascommon.dto.TenantDTO;
import com.privevik.cloud.paascommon.entity.User;
import com.privevik.cloud.paascommon.service.ServiceUtil;
import com.privevik.cloud.paascommon.utils.JDBCPoolUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;

/**
 * 统一用户服务查询用户所在租户列表
 * 
 *
 */
public class QueryTenantListOfUserService extends BaseUserService {

	@Override
	public String getUrlPattern() {
		return "/openapi/v1/users/*/tenants";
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
		String userName = getPathVariable(4);
		String appCode = getStringParam("appCode");
		this.responseOutWithJson(getUserTenants(userName, appCode));
	}

	private List<TenantDTO> getUserTenants(String userName, String appCode) throws ServletException {
		User user = ServiceUtil.findUserByName(userName);
		if (user == null) {
			throw new ServletException("用户不存在");
		}

		// 1.appCode为空
		if (StringUtils.isEmpty(appCode)) {
			return pageQueryByUserId(user.getUserId());
		}

		// 2.appCode不为空
		return findByUserIdAndAppCode(user.getUserId() ,appCode);
	}
	
	/**
	 * Joins tenant to tenant_member on tenant_id for this user. A tenant is kept when the
	 * membership is an owner one, or when it is a non-owner one and the user has a user_role row
	 * in that same tenant pointing at a role with this app_code and status 1. For example, a
	 * non-owner in tenants A and B whose active role for the application is granted only in A gets
	 * A alone, while an owner of C gets C regardless of roles.
	 */
	List<TenantDTO> findByUserIdAndAppCode(Long userId ,String appCode) {
        StringBuilder stringBuilder = new StringBuilder("SELECT\n            t1.*\n" +
                "        FROM\n            tenant t1,\n            tenant_member t5\n" +
                "        WHERE\n            t5.user_id = ?\n" +
                "        AND t5.tenant_id = t1.tenant_id\n" +
                "        AND (\n            t5.is_owner = 1\n            OR (\n" +
                "                t5.is_owner = 0\n" +
                "                AND t5.user_id IN (\n" +
                "                    SELECT\n" +
                "                        t6.user_id\n" +
                "                    FROM\n" +
                "                        user_role t6,\n" +
                "                        role t7\n" +
                "                    WHERE\n" +
                "                        t6.user_id = ?\n" +
                "                    AND t6.tenant_id = t1.tenant_id\n" +
                "                    AND t6.role_id = t7.role_id\n" +
                "                    AND t7.app_code = ?\n" +
                "                    AND t7.status = 1\n" +
                "                )\n" +
                "            )\n" +
                "        )");
        // The parameters follow placeholder order: the member's user id, then the user id inside
        // the subquery, then the app code.
        final List<Object> params = new ArrayList<>();
        params.add(userId);
        params.add(userId);
        params.add(appCode);
        return JDBCPoolUtils.queryForList(stringBuilder.toString(), params.toArray(), TenantDTO.class);
    }
}
