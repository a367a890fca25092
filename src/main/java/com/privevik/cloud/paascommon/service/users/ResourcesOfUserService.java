/*
 * Answers a request for the resources one user may reach in one application, as a JSON list of
 * root ResourceDTOs whose nested children form a tree. The version comes from the request or, when
 * absent, from the enabled default or else the newest enabled one. With a non-zero tenant, that
 * tenant's owner receives every resource of the version. Everyone else gets only the resources
 * granted to their roles, plus the ancestors that link them to a root. Both paths load flat rows
 * through queryList, whose self-join supplies each parentId, and then link them with getChildren.
 */
package com.privevik.cloud.paascommon.service.users;

import com.privevik.cloud.paascommon.common.StringConstant;
import com.privevik.cloud.paascommon.dependencies.CollectionUtils;
import com.privevik.cloud.paascommon.dependencies.StringUtils;
import com.privevik.cloud.paascommon.dto.ResourceDTO;
import com.privevik.cloud.paascommon.entity.AppVersion;
import com.privevik.cloud.paascommon.entity.Application;
import com.privevik.cloud.paascommon.entity.Role;
import com.privevik.cloud.paascommon.entity.RolePermission;
import com.privevik.cloud.paascommon.entity.User;
import com.privevik.cloud.paascommon.exception.VisibleException;
import com.privevik.cloud.paascommon.utils.JDBCPoolUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.servlet.ServletException;

public class ResourcesOfUserService extends BaseUserService {
    @Override
    public String getUrlPattern() {
        // Two patterns in one comma-separated string; the user id sits at the first wildcard in
        // each, so internalProcess picks a different segment index per pattern.
        return "/openapi/v1/users/*/resources, " +
                "/aep-ecloud-iamserver/openapi/v1/users/*/resources";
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
        // Under the second path the user id stands one segment deeper.
        String userId = this.getPathVariable(getRequest().getRequestURI().contains("/aep-ecloud-iamserver/") ? 5 : 4);
        Long tenantId = this.getLongParam("tenantId");
        String appCode = this.getStringParam("appCode");
        String versionNo = this.getStringParam("versionNo");
        // Without an application code nothing can be scoped, so the request fails before any
        // query; tenantId and versionNo may be absent.
        if (appCode == null || StringUtils.isEmpty(appCode)) {
            throw new ServletException("应用编码不能为空");
        }

        // The result may be null (no roles, or unknown application) or empty (tenant request with
        // no enabled version); it is written as JSON either way.
        List<ResourceDTO> resourceDTOList = this.getUserResourceTree(userId, tenantId, appCode, versionNo);
        responseOutWithJson(resourceDTOList);
    }

    private AppVersion findVersion(String appCode, String versionNo) {
        String sql = "SELECT * FROM app_version WHERE app_code = ? AND version_no = ?";
        Object[] param = {appCode, versionNo};
        // Exact match on code and version with no status condition, so an explicitly named version
        // is found even when it is not enabled.
        return JDBCPoolUtils.queryForObject(sql, param, AppVersion.class);
    }

    /**
     * 如果启用的就是默认版本，则获取这个，
     * 其次，获取 第一个最新启用的版本
     */
    private AppVersion findDefaultOrLatestVersion(String appCode) {
        String sql1 = "SELECT * FROM app_version WHERE status = 1 AND is_default = 1 AND app_code = ?";
        Object[] param1 = {appCode};
        AppVersion appVersion = JDBCPoolUtils.queryForObject(sql1, param1, AppVersion.class);
        if (appVersion == null) {
            // The highest app_ver_id among enabled rows counts as the latest: with enabled ids 3
            // and 7 and no default, id 7 wins.
            String sql2 = "SELECT * FROM app_version WHERE status = 1 AND app_code = ? ORDER BY app_ver_id desc LIMIT 1";
            Object[] param2 = {appCode};
            appVersion = JDBCPoolUtils.queryForObject(sql2, param2, AppVersion.class);
        }
        return appVersion;
    }

    private List<ResourceDTO> getResourceTreeData(List<ResourceDTO> resourceList) {
        // 子集
        List<ResourceDTO> resources = new ArrayList<>();

        for (ResourceDTO resource : resourceList) {
            // 得到根节点
            if (resource.getParentId() == null || resource.getParentId() == 0) {
                resources.add(resource);

                // 递归得到子节点
                getChildren(resource, resourceList);
            }
        }

        return resources;
    }

    private void getChildren(ResourceDTO parent, List<ResourceDTO> records) {
        List<String> allChildrenCodes = new ArrayList<>();
        getChildren(parent, allChildrenCodes, records);
    }

    /**
     * Depth-first: each record whose parentId equals this node's resourceId gets its path set, its
     * code recorded, and is recursed into before the scan moves on, so allChildrenCodes lists
     * descendants in pre-order. Every call scans the whole records collection.
     */
    public void getChildren(ResourceDTO parent, List<String> allChildrenCodes, Collection<ResourceDTO> records) {
        List<ResourceDTO> children = new ArrayList<>();
        for (ResourceDTO sysResourceDTO : records) {
            if (parent.getResourceId().equals(sysResourceDTO.getParentId())) {
                children.add(sysResourceDTO);
                String parentIds;
                // parentIds is a comma-separated path of ancestor ids. Under root 1 with blank
                // parentIds, child 5 gets "1" and 5's child 9 gets "1,5". It is set before
                // recursing because the grandchildren build on it.
                if (StringUtils.isNotBlank(parent.getParentIds())) {
                    parentIds = parent.getParentIds() + "," + parent.getResourceId();
                } else {
                    parentIds = parent.getResourceId().toString();
                }
                sysResourceDTO.setParentIds(parentIds);
                // 保存子节点ID
                if (allChildrenCodes != null) {
                    allChildrenCodes.add(sysResourceDTO.getResourceCode());
                }

                // 递归得到子节点
                getChildren(sysResourceDTO, allChildrenCodes, records);
            }
        }

        // 没有子节点时置为 null
        if (CollectionUtils.isEmpty(children)) {
            children = null;
        }
        parent.setChildren(children);
    }

    /**
     * The SQL shape depends on parentCode. Null or empty selects top-level rows (parent_code empty
     * or null). PARENT_CODE_IGNORE selects every row. Any other code selects that resource itself
     * UNION its direct children. A null or empty versionNo spans all versions, and a non-null
     * resourceName adds a substring match. Parameters are appended in placeholder order.
     */
    List<ResourceDTO> queryList(String appCode, String versionNo, String parentCode, String resourceName, String orderField, String orderType) {
        // 检索bean
        StringBuilder resSql = new StringBuilder();
        List<Object> params = new ArrayList<>();

        if (parentCode != null && !parentCode.equals("") && !parentCode.equals(StringConstant.PARENT_CODE_IGNORE)) {
            resSql.append("SELECT r.resource_id, r.app_code, r.version_no,r.resource_code, r.icon, r.resource_name, r.resource_type, " +
                    "r.parent_code,r.url, r.target, r.hidden, r.status, r.list_order, r.description, r.created_by, r.created_time, " +
                    "r.modified_by, r.modified_time,p.resource_name as parent_name,p.resource_id as parent_id " +
                    "FROM resource r LEFT JOIN resource p ON r.parent_code=p.resource_code AND r.app_code=p.app_code AND  r.version_no=p.version_no " +
                    "WHERE r.app_code = ? ");
            params.add(appCode);

            if (versionNo != null && !versionNo.equals("")) {
                resSql.append("AND r.version_no = ? ");
                params.add(versionNo);
            }
            if (resourceName != null) {
                resSql.append("AND r.resource_name like CONCAT(CONCAT('%', ?), '%') ");
                params.add(resourceName);
            }
            // The first SELECT picks the parent by its own code, while the second picks rows whose
            // parent_code is that code; UNION also drops duplicate rows.
            resSql.append("AND r.resource_code=? UNION ");
            params.add(parentCode);
        }

        // The LEFT JOIN finds the row whose resource_code equals this row's parent_code in the
        // same app and version. Its id becomes parent_id, which the tree builders use instead of
        // parent_code; it stays null when there is no such row.
        resSql.append("(SELECT r.resource_id, r.app_code, r.version_no,r.resource_code, r.icon, r.resource_name, r.resource_type, " +
                "r.parent_code,r.url, r.target, r.hidden, r.status, r.list_order, r.description, r.created_by, r.created_time, " +
                "r.modified_by, r.modified_time,p.resource_name as parent_name,p.resource_id as parent_id " +
                "FROM resource r LEFT JOIN resource p ON r.parent_code=p.resource_code AND r.app_code=p.app_code AND  r.version_no=p.version_no " +
                "WHERE r.app_code = ? ");
        params.add(appCode);

        if (versionNo != null && !versionNo.equals("")) {
            resSql.append("AND r.version_no = ? ");
            params.add(versionNo);
        }
        if (resourceName != null) {
            resSql.append("AND r.resource_name like CONCAT(CONCAT('%', ?), '%') ");
            params.add(resourceName);
        }
        if (parentCode == null || parentCode.equals("")) {
            resSql.append("AND ( r.parent_code ='' or r.parent_code is null) ");
        } else if (parentCode.equals(StringConstant.PARENT_CODE_IGNORE)) {
            // No parent condition, so every resource of the app (and version, if given) is
            // returned.
            resSql.append("AND 1=1 ");
        } else {
            resSql.append("AND r.parent_code=? ");
            params.add(parentCode);
        }

        // list_order here becomes sibling order in getResourceTreeData, since getChildren walks
        // the records in sequence.
        resSql.append("ORDER BY list_order limit 999999)");

        // The flat list: both callers find resources in it and build the tree themselves.
        return JDBCPoolUtils.queryForList(resSql.toString(), params.toArray(), ResourceDTO.class);
    }

    private List<ResourceDTO> getResourceTreeData(String appCode, String versionNo) {
        return getResourceTreeData(queryList(appCode, versionNo, StringConstant.PARENT_CODE_IGNORE, null, "list_order", null));
    }

    /**
     * 功能 查询用户（userId）在工作空间下的角色
     */
    private List<Role> queryUserRole(Long userId, Long tenantId) {
        StringBuilder sqlsb = new StringBuilder("SELECT * FROM role WHERE role_id in (select role_id FROM user_role WHERE user_id = ? ");
        List<Object> params = new ArrayList<>();
        params.add(userId);
        // A null or zero tenantId drops the tenant condition, so roles from all of the user's
        // user_role rows are returned.
        if (tenantId != null && tenantId != 0) {
            sqlsb.append("AND tenant_id = ? ");
            params.add(tenantId);
        }
        sqlsb.append(")");
        return JDBCPoolUtils.queryForList(sqlsb.toString(), params.toArray(), Role.class);
    }

    private List<RolePermission> selectRolePermissions(List<String> roleCodes, String identifyAppCode, String appVersionNo) {
        StringBuilder sqlSb = new StringBuilder("SELECT * FROM role_permission WHERE app_code = ? AND version_no = ? ");
        List<Object> params = new ArrayList<>();
        params.add(identifyAppCode);
        params.add(appVersionNo);
        // Placeholders follow the codes one to one: for codes A, B, C the clause is "role_code in
        // ( ?,?,?)" and the params are app code, version, A, B, C. An empty list adds no role
        // condition at all; the caller here always passes at least one role.
        if (roleCodes.size() > 0) {
            sqlSb.append("AND role_code in ( ");
            for (int i = 0; i < roleCodes.size(); i++) {
                String roleCode = roleCodes.get(i);
                if (i != roleCodes.size() - 1) {
                    sqlSb.append("?,");
                } else {
                    sqlSb.append("?");
                }
                params.add(roleCode);
            }
            sqlSb.append(")");
        }
        return JDBCPoolUtils.queryForList(sqlSb.toString(), params.toArray(), RolePermission.class);

    }

    /**
     * Linear scan for the first resource with the same app code, version and resource code; null
     * means the permission is skipped.
     */
    private ResourceDTO findResource(RolePermission rolePermission, List<ResourceDTO> resourceDTOList) {
        for (ResourceDTO resourceDTO : resourceDTOList) {
            if (StringUtils.equals(rolePermission.getAppCode(), resourceDTO.getAppCode())
                    && StringUtils.equals(rolePermission.getVersionNo(), resourceDTO.getVersionNo())
                    && StringUtils.equals(rolePermission.getResourceCode(), resourceDTO.getResourceCode())) {
                return resourceDTO;
            }
        }
        return null;
    }

    /**
     * Adds the node, then climbs through parentId lookups until it reaches a root, an id absent
     * from allResourceDTOMap, or a node already in treeMap. Example: a grant on 9 under 5 under 1
     * adds 9, 5 and 1; a later grant on 7 under 5 adds 7 and stops at 5.
     */
    private void getParent(ResourceDTO nowResource, Map<Long, ResourceDTO> allResourceDTOMap, Map<Long, ResourceDTO> treeMap) {
        // 如果为空 或者 已经存在，就【返回】
        if (nowResource == null || treeMap.containsKey(nowResource.getResourceId())) {
            return;
        }
        treeMap.put(nowResource.getResourceId(), nowResource);
        if (nowResource.getParentId() != null && nowResource.getParentId() > 0) {
            ResourceDTO parent = allResourceDTOMap.get(nowResource.getParentId());
            getParent(parent, allResourceDTOMap, treeMap);
        }
    }

    private List<ResourceDTO> getRoleResourceTree(List<RolePermission> rolePermissions, List<ResourceDTO> resourceDTOList) {
        // Collectors.toMap throws IllegalStateException if two rows share a resourceId.
        Map<Long, ResourceDTO> allResourceDTOMap = resourceDTOList.stream().collect(Collectors.toMap(ResourceDTO::getResourceId, r -> r));
        Map<Long, ResourceDTO> treeMap = new HashMap<>(100);
        for (RolePermission rolePermission : rolePermissions) {
            ResourceDTO resourceDTO = findResource(rolePermission, resourceDTOList);
            if (resourceDTO != null) {
                getParent(resourceDTO, allResourceDTOMap, treeMap);
            }
        }
        // Sorting before linking puts roots and each sibling list in list order, because
        // getChildren walks this collection in sequence; every kept resource needs a non-null list
        // order for the comparator.
        Collection<ResourceDTO> allResourceList = treeMap.values().stream().sorted(Comparator.comparing(ResourceDTO::getListOrder)).collect(Collectors.toList());
        List<ResourceDTO> treeList = new ArrayList<>();
        for (ResourceDTO resourceDTO : allResourceList) {
            if (resourceDTO.getParentId() == null || resourceDTO.getParentId() == 0) {
                // Children are sought only among granted resources and their ancestors, so
                // ungranted siblings stay out of the tree.
                getChildren(resourceDTO, null, allResourceList);
                treeList.add(resourceDTO);
            }
        }
        return treeList;
    }

    private Application findExistAppCode(String appCode) {
        String sqlFindAppStr = "SELECT * FROM application WHERE app_code = ? LIMIT 1";
        Object[] paramFindApp = {appCode};
        return JDBCPoolUtils.queryForObject(sqlFindAppStr, paramFindApp, Application.class);
    }

    private List<ResourceDTO> getUserResourceTree(String userId, List<Role> roles, String identifyAppCode, String versionNo) {
        Application app = findExistAppCode(identifyAppCode);
        // An unknown application yields null, whereas an unknown version below throws
        // VisibleException.
        if (app == null) {
            log.warning("获取 " + userId + " 的用户的资源，不存在应用编码为 " + identifyAppCode + " 的应用");
            return null;
        }
        AppVersion appVersion;
        if (StringUtils.isBlank(versionNo)) {
            appVersion = findDefaultOrLatestVersion(identifyAppCode);
        } else {
            appVersion = findVersion(identifyAppCode, versionNo);
        }
        if (appVersion == null) {
            throw new VisibleException("应用编码为" + identifyAppCode + "的应用不存在指定版本");
        }
        List<String> roleCodes = roles.stream().map(r -> r.getRoleCode()).collect(Collectors.toList());

        // The resolved version's number is used rather than the argument, so a blank request
        // version still maps to a concrete one.
        List<RolePermission> rolePermissions = selectRolePermissions(roleCodes, identifyAppCode, appVersion.getVersionNo());
        List<ResourceDTO> resourceDTOList = queryList(identifyAppCode, appVersion.getVersionNo(), StringConstant.PARENT_CODE_IGNORE, null, null, null);

        return getRoleResourceTree(rolePermissions, resourceDTOList);
    }

    private List<ResourceDTO> getUserResourceTree(String userId, Long tenantId, String identifyAppCode, String versionNo) throws ServletException {
        if (tenantId != null && tenantId != 0) {
            // Resolved here because the owner shortcut needs a concrete version. When none is
            // found, the result is an empty list instead of the exception the role branch would
            // throw.
            if (StringUtils.isEmpty(versionNo)) {
                AppVersion appVersion = findDefaultOrLatestVersion(identifyAppCode);
                if (appVersion == null) {
                    log.warning("应用编码为 " + identifyAppCode + " 的应用不存在指定版本");
                    return new ArrayList<>();
                }
                versionNo = appVersion.getVersionNo();
            }

            // 如果当前用户为工作空间的创建者，则给予工作空间创建者所有权限
            String tenantSql = "SELECT t3.* FROM tenant_member t2, user t3 WHERE t3.user_id = t2.user_id AND t2.is_owner = 1 AND t2.tenant_id = ? LIMIT 1";
            Object[] tenantSqlParam = {tenantId};
            User admin = JDBCPoolUtils.queryForObject(tenantSql, tenantSqlParam, User.class);

            // Long.parseLong throws NumberFormatException for a non-numeric id. The owner gets the
            // whole version tree with no application lookup or role check.
            if (admin != null && admin.getUserId().equals(Long.parseLong(userId))) {
                return getResourceTreeData(identifyAppCode, versionNo);
            }
        }

        List<Role> roles = queryUserRole(Long.parseLong(userId), tenantId);
        // Without roles, null is returned before the application is even looked up.
        if (roles == null || roles.isEmpty()) {
            log.warning("用户 " + userId + " 未配置角色");
            return null;
        }

        return this.getUserResourceTree(userId, roles, identifyAppCode, versionNo);
    }
}
