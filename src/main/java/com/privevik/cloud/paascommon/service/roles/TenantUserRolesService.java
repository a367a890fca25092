/*
 * Handles the tenant-user-roles request. internalProcess requires tenantId, userName and appCode,
 * then getQueryTenantUserRoles resolves the name to a user row and runs queryTenantUserRoles. That
 * query unions the user's roles inside the tenant with platform roles (tenant_id 0) assigned to
 * the user under that tenant. It joins application for app_name and writes the result as a JSON
 * PageInfo.
 */
package com.privevik.cloud.paascommon.service.roles;

import com.alibaba.fastjson.JSONObject;
import com.privevik.cloud.paascommon.dependencies.PageInfo;
import com.privevik.cloud.paascommon.dependencies.StringUtils;
import com.privevik.cloud.paascommon.dto.RoleDTO;
import com.privevik.cloud.paascommon.entity.User;
import com.privevik.cloud.paascommon.utils.JDBCPoolUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 * 查询租户下用户角色, tenantId传递0，则查平台默认角色
 */
public class TenantUserRolesService extends RolesBaseService {
    static Logger log = Logger.getLogger(TenantUserRolesService.class.getName());

    @Override
    public String getUrlPattern() {
        return "/openapi/v1/roles/tenantUserRoles";
    }

    @Override
    public Boolean isNeedTransation() {
        return false;
    }

    @Override
    protected boolean internalInit(Properties properties) {
        return true;
    }

    /**
     * Rows with status 2 are excluded, so such a user is treated as not existing.
     */
    private User findUserByName(String userName){
        String sqlStr = "select * from user where user_name = ? AND status != 2";
        Object[] params = {userName};
        return JDBCPoolUtils.queryForObject(sqlStr, params, User.class);
    }

    /**
     * Placeholder order is userId, then tenantId twice when it is non-null, then userId and
     * tenantId for the union's second part, then appCode if given. The first part joins tenant to
     * get tenant_name; the second returns NULL in that column for platform roles. UNION drops rows
     * that are identical in both parts.
     */
    private List<RoleDTO> queryTenantUserRoles(Integer pageNow, Integer pageSize, Long tenantId, Long userId, String appCode) throws ServletException{
        List<Object> params = new ArrayList<>();
        StringBuilder sqlStr = new StringBuilder(
                "SELECT t.*, t4.app_name FROM ((SELECT t2.*, t3.tenant_name FROM user_role t1, role t2, tenant t3 WHERE t1.user_id = ? AND t1.role_id = t2.role_id AND t3.tenant_id = t2.tenant_id ");
        params.add(userId);
        if (tenantId != null) {
            sqlStr.append(" AND t1.tenant_id = ? AND t3.tenant_id = ? ");
            params.add(tenantId);
            params.add(tenantId);
        }
        sqlStr.append(") UNION (SELECT t2.*, NULL FROM user_role t1, role t2 WHERE t1.user_id = ? AND t1.tenant_id = ? AND t1.role_id = t2.role_id AND t2.tenant_id = 0)) t JOIN application t4 ON t4.app_code = t.app_code ");
        params.add(userId);
        // Callers in this class never reach here with a null tenantId, so this placeholder always
        // gets a real value.
        params.add(tenantId);
        if(appCode != null && !StringUtils.isEmpty(appCode)) {
            // Appended to the inner JOIN's ON condition, which for an inner join filters rows just
            // as a WHERE clause would.
            sqlStr.append(" AND t4.app_code = ? ");
            params.add(appCode);
        }
        return JDBCPoolUtils.queryForList(pageNow, pageSize, sqlStr.toString(), params.toArray(), RoleDTO.class);
    }

    private PageInfo<RoleDTO> getQueryTenantUserRoles(Integer pageNow, Integer pageSize, Long tenantId, String userName, String appCode) throws ServletException {
        // The user lookup runs first, so an unknown name fails even when tenantId is null.
        User user = findUserByName(userName);
        if(user == null) {
            throw new ServletException("用户名不存在");
        }

        if(tenantId == null) {
            // Returns an empty page without querying.
            return new PageInfo<RoleDTO>(new ArrayList<>());
        }

        List<RoleDTO> roleDTOList = queryTenantUserRoles(pageNow, pageSize, tenantId, user.getUserId(), appCode);
        return new PageInfo<RoleDTO>(roleDTOList);
    }

    @Override
    protected void internalProcess() throws IOException, ServletException {
        Long tenantId = getLongParam("tenantId");
        String userName = getStringParam("userName");
        String appCode = getStringParam("appCode");
        // Empty strings count as missing for userName and appCode, so all three values are
        // required.
        if (null == tenantId || StringUtils.isEmpty(userName) || StringUtils.isEmpty(appCode)) {
            throw new ServletException("输入参数未填完整，请填写tenantId、userName、appCode");
        }
        //查询租户下用户角色
        PageInfo<RoleDTO> pageInfo = getQueryTenantUserRoles(1, Integer.MAX_VALUE, tenantId, userName, appCode);
        log.info(" /openapi/v1/roles/tenantUserRoles ==> param: tenantId: " + tenantId);
        log.info(" /openapi/v1/roles/tenantUserRoles ==> param: userName: " + userName);
        log.info(" /openapi/v1/roles/tenantUserRoles ==> param: appCode: " + appCode);
        log.info(" /openapi/v1/roles/tenantUserRoles ==> result: " + JSONObject.toJSONString(pageInfo));
        responseOutWithJson(pageInfo);
    }
}
