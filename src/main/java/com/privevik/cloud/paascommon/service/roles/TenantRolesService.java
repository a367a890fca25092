/*
 * Handles the tenant-roles request. internalProcess reads tenantId, appCode and common, rejects a
 * missing tenantId, and builds a parameterized SQL query in queryTenantRoles. The query runs
 * through JDBCPoolUtils as one page of up to Integer.MAX_VALUE rows, and the resulting list is
 * wrapped in a PageInfo, logged and written out as JSON.
 */
package com.privevik.cloud.paascommon.service.roles;

import com.alibaba.fastjson.JSONObject;
import com.privevik.cloud.paascommon.dependencies.PageInfo;
import com.privevik.cloud.paascommon.dependencies.StringUtils;
import com.privevik.cloud.paascommon.dto.RoleDTO;
import com.privevik.cloud.paascommon.utils.JDBCPoolUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 * 查询租户角色列表
 */

public class TenantRolesService extends RolesBaseService {

    @Override
    public String getUrlPattern() {
        return "/openapi/v1/roles/tenantRoles";
    }

    @Override
    public Boolean isNeedTransation() {
        return false;
    }

    @Override
    protected boolean internalInit(Properties properties) {
        return true;
    }

    static Logger log = Logger.getLogger(TenantRolesService.class.getName());

    /**
     * Inner subquery picks roles whose app_code exists in application; optional filters are
     * appended with ? placeholders, and params must be added in the same order. The outer LEFT
     * JOIN counts role_permission rows per role_id, so a role with no permissions still appears
     * with authCount 0.
     */
    private List<RoleDTO> queryTenantRoles(Integer pageNow, Integer pageSize, Long tenantId, String appCode, String roleName, Boolean common) {
        List<Object> params = new ArrayList<>();
        StringBuilder sqlStr = new StringBuilder(
                "SELECT t.*, count(t4.role_resource_id) AS authCount FROM (SELECT t1.* FROM role t1, application t2 WHERE t1.app_code = t2.app_code");

        if(appCode != null && !StringUtils.isEmpty(appCode)) {
            sqlStr.append(" AND t2.app_code = ? ");
            params.add(appCode);
        }
        if(roleName != null && !StringUtils.isEmpty(roleName)) {
            sqlStr.append(" AND t1.role_name LIKE ? ");
            // Wrapped in % for a substring match; % or _ inside roleName act as LIKE wildcards.
            params.add("%" + roleName + "%");
        }
        // Example: tenantId 5 with common true returns tenant 5 roles plus tenant 0 roles; with
        // false only tenant 5; tenantId 0 with false matches nothing because of the != 0 test.
        if(common) {//如果common为true, 则同时查询公共角色
            sqlStr.append(" AND ((t1.tenant_id = ? AND t1.tenant_id != 0) OR (t1.tenant_id = 0)) ");
        }else{
            sqlStr.append(" AND t1.tenant_id = ? AND t1.tenant_id != 0 ");
        }
        // Both branches end with exactly one tenant placeholder, so the single tenantId is added
        // after the optional filters.
        params.add(tenantId);
        sqlStr.append(") t LEFT JOIN role_permission t4 ON t4.role_code = t.role_code AND t4.app_code = t.app_code GROUP BY t.role_id");
        return JDBCPoolUtils.queryForList(pageNow, pageSize, sqlStr.toString(), params.toArray(), RoleDTO.class);
    }

    @Override
    protected void internalProcess() throws IOException, ServletException {
        Long tenantId = getLongParam("tenantId");
        String appCode = getStringParam("appCode");
        Boolean common = getBooleanParam("common");
        // A missing common parameter defaults to false, so the unboxing in queryTenantRoles never
        // sees null.
        boolean commonFlag = (common == null ? false : common);
        if (null == tenantId) {
            throw new ServletException("输入参数未填，请填写tenantId");
        }
        //查询租户角色列表
        List<RoleDTO> roleDTOList = queryTenantRoles(1, Integer.MAX_VALUE, tenantId, appCode, null, commonFlag);
        PageInfo<RoleDTO> pageInfo = new PageInfo<>();
        pageInfo.setList(roleDTOList);
        log.info(" /openapi/v1/roles/tenantRoles ==> param: tenantId: " + tenantId);
        log.info(" /openapi/v1/roles/tenantRoles ==> param: appCode: " + appCode);
        log.info(" /openapi/v1/roles/tenantRoles ==> param: common: " + common);
        log.info(" /openapi/v1/roles/tenantRoles ==> result: " + JSONObject.toJSONString(pageInfo));
        responseOutWithJson(pageInfo);
    }
}
