/*
 * Returns the resource ids granted to a set of roles: internalProcess parses the request body into
 * a RoleAuthVO and hands its role ids to getResourceIdsByRoleIds. That method joins
 * role_permission, role and resource on app_code plus role_code and resource_code and collects the
 * matching resource_id values. The list goes back as JSON inside a UserResponseDTO.
 */
package com.privevik.cloud.paascommon.service.usermgr;

import com.alibaba.fastjson.JSONObject;
import com.privevik.cloud.paascommon.dto.UserResponseDTO;
import com.privevik.cloud.paascommon.utils.JDBCPoolUtils;
import com.privevik.cloud.paascommon.vo.RoleAuthVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 * 描述：通过角色id查询出对应的资源ids列表
 * 接口路由：/paas/user/roleResIdsList
 *
 */
public class RoleResIdsService extends UserBaseService {
    @Override
    public String getUrlPattern() {
        return "/paas/user/roleResIdsList";
    }

    @Override
    public Boolean isNeedTransation() {
        return false;
    }
    static Logger log = Logger.getLogger(RoleResIdsService.class.getName());
    @Override
    protected boolean internalInit(Properties properties) {
        return true;
    }

    /**
     * 根据角色id列表查询资源id
     * @param roleIdList 角色信息
     * @return 资源id列表
     */
    private List<Long> getResourceIdsByRoleIds(List<Long> roleIdList) {
        List<Object> params = new ArrayList<>();
        List<Long> resourceIdList;
        //判断roleIds长度是否大于1
        if (roleIdList == null || roleIdList.isEmpty()) {
            return new ArrayList<>();
        } else if (roleIdList.size() > 1) {
            StringBuilder sqlStr = new StringBuilder("SELECT c.resource_id FROM role_permission a, role b, resource c WHERE b.role_id in (");
            // Adds one placeholder per id, with a comma after each but the last; ids [5, 7, 9]
            // give "in (?,?,?)" with params [5, 7, 9] in the same order.
            for (int i = 0; i < roleIdList.size(); i++) {
                Long roleId = roleIdList.get(i);
                if (i != roleIdList.size() - 1) {
                    sqlStr.append("?,");
                } else {
                    sqlStr.append("?");
                }
                params.add(roleId);
            }
            sqlStr.append(") AND a.app_code = b.app_code AND b.app_code = c.app_code AND a.role_code = b.role_code AND a.resource_code = c.resource_code");
            // The query has no DISTINCT, so a resource granted through more than one of the roles
            // comes back once per matching permission row.
            resourceIdList = JDBCPoolUtils.queryForList(sqlStr.toString(), params.toArray(), Long.class);
        } else {
            // A single id uses equality with the same joins, which gives the same rows as a
            // one-element IN list.
            String sqlStr = "SELECT c.resource_id FROM role_permission a, role b, resource c WHERE b.role_id = ? AND a.app_code = b.app_code AND b.app_code = c.app_code AND a.role_code = b.role_code AND a.resource_code = c.resource_code";
            params.add(roleIdList.get(0));
            resourceIdList = JDBCPoolUtils.queryForList(sqlStr, params.toArray(), Long.class);
        }
        return resourceIdList;
    }

    @Override
    protected void internalProcess() throws IOException, ServletException {
        RoleAuthVO roleAuthVO = getRequestBody(RoleAuthVO.class);
        List<Long> roleIdList = roleAuthVO.getRoleIds();
        List<Long> resourceIdList = getResourceIdsByRoleIds(roleIdList);
        log.info(" /paas/user/roleResIdsList ==> param: roleAuthVO: " + JSONObject.toJSONString(roleAuthVO));
        log.info(" /paas/user/roleResIdsList ==> result: " + JSONObject.toJSONString(resourceIdList));
        responseOutWithJson(new UserResponseDTO<>(resourceIdList));
    }
}
