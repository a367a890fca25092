/*
 * Serves one URL for creating and deleting data-permission resources, choosing the branch by HTTP
 * method in internalProcess. POST reads the resource fields and resolves the app from appCode. It
 * skips duplicates, then inserts the data_resource row and a user_data_permission row linking the
 * creator to it. DELETE resolves the app and, when no tenantId is given, the tenant by name. It
 * then removes user and developer permission rows for each matching resource before deleting the
 * resources. All database work goes through JDBCPoolUtils with positional parameters, and each
 * response is the JSON of the returned id or row count.
 */
package com.privevik.cloud.paascommon.service.dataresource;

import com.privevik.cloud.paascommon.dependencies.StringUtils;
import com.privevik.cloud.paascommon.dto.TenantDTO;
import com.privevik.cloud.paascommon.entity.DataResource;
import com.privevik.cloud.paascommon.entity.SsoApp;
import com.privevik.cloud.paascommon.service.ServiceUtil;
import com.privevik.cloud.paascommon.service.users.BaseUserService;
import com.privevik.cloud.paascommon.utils.JDBCPoolUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

//数据权限功能
public class DataResourceManageService extends BaseUserService {
    @Override
    public String getUrlPattern() {
        return "/openapi/v1/data-resource";
    }

    @Override
    protected boolean internalInit(Properties properties) {
        return true;
    }

    @Override
    protected void internalProcess() throws IOException, ServletException {

        // The method name is compared upper-cased, so "post" and "POST" both take this branch; any
        // method other than POST or DELETE gets a 405.
        if (getRequest().getMethod().toUpperCase().equals("POST")) { //增

        	Long tenantId = getLongParam("tenantId");
         	Long appId = getLongParam("appId");
        	String resourceCode = getStringParam("resourceCode");
        	String resourceType = getStringParam("resourceType");
        	String resourceName = getStringParam("resourceName");
        	Long parentId = getLongParam("parentId");
        	Integer listOrder = getIntegerParam("listOrder");
        	String description = getStringParam("description");
    		Long createdBy = getLongParam("createdBy");
    		Long shardingId = getLongParam("shardingId");
    		String appCode = getStringParam("appCode");
            
            // resourceId is passed as null, so the insert sends null for resource_id. The appId
            // read above is replaced inside save by the id of the app found for appCode. The
            // result is the Long from the insert, or -1 when a matching row already exists.
            Long result = save(null,tenantId,appId, resourceCode, resourceType, resourceName, parentId, listOrder, description,createdBy, shardingId, appCode);

            responseOutWithJson(result);

         } else if (getRequest().getMethod().toUpperCase().equals("DELETE")) { //删
        	Long tenantId = getLongParam("tenantId");
        	String resourceCode = getStringParam("resourceCode");
        	String appCode = getStringParam("appCode");
        	String tenantName = getStringParam("tenantName");


            // Responds with the number of data_resource rows deleted; tenantName is only looked at
            // when tenantId is null.
            responseOutWithJson(deleteDataResource(resourceCode,appCode,tenantName,tenantId));

        } else {
            getResponse().sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        }

    }


    /**
     * Creates a resource and grants it to its creator, in a fixed order. The app lookup supplies
     * the appId that both the duplicate check and the insert use. The permission row needs the
     * value returned by the insert. Throws ServletException when appCode matches no app.
     */
    private Long save(Long resourceId,Long tenantId,Long appId,String resourceCode,String resourceType,String resourceName,
                                            Long parentId,Integer listOrder,String description,Long createdBy,Long shardingId,String appCode) throws ServletException {
        // A missing parent is stored as 0, so a top-level resource has parent_id 0 rather than
        // NULL.
        parentId = parentId==null?0L:parentId;

        //获取appId
        List<SsoApp> ssoApps = ServiceUtil.findByAppCode(appCode);
        // When several apps share the code, only the first one returned is used.
        if(ssoApps == null || ssoApps.size() < 1) {
            throw new ServletException(appCode+"对应的应用不存在");
        }
        // The row is stored under the app that appCode names, as the duplicate check reads it.
        appId = ssoApps.get(0).getAppId();


        //查询是否已经存在重复记录
        List<DataResource> list = findDataResource(tenantId,ssoApps.get(0).getAppId(),resourceType,resourceCode);
        // A duplicate means the same app, tenant, type and code. For example, a second POST with
        // resourceType "menu" and code "r1" in tenant 7 returns -1 and inserts nothing, not even a
        // permission row.
        if(list != null && list.size()>0) {
            return -1L;
        }

        // createdTime is taken here, and the permission row gets its own new Date, so the two
        // timestamps can differ slightly.
        Long result = insertIntoDataResource(resourceId,tenantId,appId,resourceCode,resourceType,resourceName,parentId,listOrder,description,createdBy,new Date(),shardingId);

        //添加表关系
        insertIntoUserDataPermission(null,createdBy,result,createdBy,new Date(),shardingId);


        return result;
    }


    /**
     * Matches on all four columns; the param array must follow the placeholder order, app_id
     * before tenant_id.
     */
    private List<DataResource> findDataResource(Long tenantId,Long appId, String resourceType ,String resourceCode) {
    	
    	String sql ="SELECT\n" +
                "            *\n" +
                "        FROM\n" +
                "            data_resource\n" +
                "        WHERE\n" +
                "            app_id = ?\n" +
                "        AND tenant_id = ?\n" +
                "        AND resource_type = ?\n" +
                "        AND resource_code = ?";

        Object[] param = {appId, tenantId, resourceType, resourceCode};
        return JDBCPoolUtils.queryForList(sql, param, DataResource.class);
    }


    /**
     * The column list, the twelve placeholders and the param array line up one-to-one, so adding a
     * column means changing all three together.
     */
    private Long insertIntoDataResource(Long resourceId,Long tenantId,Long appId,String resourceCode,String resourceType,String resourceName,
                              Long parentId,Integer listOrder,String description,Long createdBy,Date createdTime,Long shardingId) {
    	
    	String sql = "insert into data_resource (resource_id, tenant_id, app_id,\n" +
                "        resource_code, resource_type, resource_name,\n" +
                "        parent_id, list_order, description,\n" +
                "        created_by, created_time, sharding_id)\n" +
                "        values (?, ?, ?, ?, ?, ?, ?,?,?, ?, ?, ?)";

        Object[] param = {resourceId, tenantId, appId, resourceCode, resourceType, resourceName, parentId,
        		listOrder, description,createdBy, createdTime, shardingId };
        return JDBCPoolUtils.insert(sql, param);
    }
    
    /**
     * In save, createdBy fills both user_id, the user being granted the resource, and created_by;
     * relaId is passed as null.
     */
    private Long insertIntoUserDataPermission(Long relaId, Long userId,Long resourceId,Long createdBy,Date createdTime,Long shardingId) {
    	String sql = "insert into user_data_permission (rela_id, user_id, resource_id, created_by, created_time, sharding_id) values (?, ?, ?, ?, ?, ?)";

        Object[] param = {relaId,userId,resourceId,createdBy,createdTime,shardingId};
        return JDBCPoolUtils.insert(sql, param);
    }

    /**
     * Starts from "update data_resource set" and appends one clause per field given: strings when
     * not empty, parentId and listOrder when not null. Each value goes into params in the same
     * order as its placeholder, and resourceId goes last for the WHERE clause.
     */
    private void update(Long resourceId, String resourceCode, String resourceType, String resourceName, Long parentId, Integer listOrder,
                        String description) throws ServletException {

        StringBuilder stringBuilder = new StringBuilder("update data_resource set ");
        List<Object> params = new ArrayList<>();
        //修改指定字段
        if (!StringUtils.isEmpty(resourceCode)){
            stringBuilder.append(" resource_code = ?");
            params.add(resourceCode);
        }
        if (!StringUtils.isEmpty(resourceType)){
            stringBuilder.append(" resource_type  = ?");
            params.add(resourceType);
        }
        if (!StringUtils.isEmpty(resourceName)){
            stringBuilder.append(" resource_name = ?");
            params.add(resourceName);
        }
        if (parentId != null){
            stringBuilder.append(" parent_id  = ?");
            params.add(parentId);
        }
        if(listOrder != null){
            stringBuilder.append(" list_order  = ?");
            params.add(listOrder);
        }
        if (!StringUtils.isEmpty(description)){
            stringBuilder.append(" description  = ?");
            params.add(description);
        }

        stringBuilder.append(" where resource_id = ?");
        params.add(resourceId);


        JDBCPoolUtils.update(stringBuilder.toString(), params.toArray());
    }

    /**
     * Removes every resource with the given code in the resolved app and tenant and returns how
     * many data_resource rows went, 0 when none matched. Throws ServletException if appCode
     * matches no app, or if tenantId is null and no active tenant has tenantName.
     */
    private int deleteDataResource(String resourceCode,String appCode,String tenantName,Long tenantId) throws ServletException {

        //获取appId
        List<SsoApp> apps = ServiceUtil.findByAppCode (appCode);
        if(apps == null || apps.size() == 0) {
            throw new ServletException("不存在应用编码为"+appCode+"的应用");
        }


        // When tenantId is null, the first active tenant whose name equals tenantName supplies it.
        if(tenantId == null) {
            //先获取tenantId
            List<TenantDTO> tenants = getTenantsByName(tenantName);
            if(tenants == null || tenants.size() < 1) {
                throw new ServletException(tenantName+"对应的企业不存在");
            }
            tenantId = tenants.get(0).getTenantId();
        }


        //删除用户数据权限关系
        List<DataResource> dataResources = getDataResource(resourceCode,apps.get(0).getAppId(),tenantId);

        // Permission rows are cleared by resource id while the resources still exist; once
        // deleted, their ids could no longer be found by code.
        for(DataResource dataResource : dataResources) {
            deleteUserDataPermissionByResourceId(dataResource.getResourceId());
            deleteDevAccountPermissionByResourceId(dataResource.getResourceId());
        }


        // Uses the same filter as getDataResource, code plus app plus tenant, so it removes
        // exactly the rows whose permissions were just cleared.
        return deleteDataResourceDao(resourceCode,apps.get(0).getAppId(),tenantId);
    }

    private List<TenantDTO> getTenantsByName(String tenantName) {
        // Only tenants with status 1 are found; a tenant with any other status leads to the "does
        // not exist" error.
        String sql = "SELECT t.*  FROM tenant t WHERE t.status = 1 AND t.tenant_name = ?";
        Object[] param = {tenantName};
        return JDBCPoolUtils.queryForList(sql,param, TenantDTO.class);
    }

    private List<DataResource> getDataResource(String resourceCode,Long appId,Long tenantId) {
    	String sql = "SELECT * FROM data_resource WHERE resource_code = ? AND app_id = ? AND tenant_id = ?";
        Object[] param = {resourceCode,appId,tenantId};
        return JDBCPoolUtils.queryForList(sql,param, DataResource.class);
    }

    private void deleteUserDataPermissionByResourceId (Long resourceId) {
    	String sql = "delete from user_data_permission where resource_id = ?";
        Object[] param = {resourceId};
        JDBCPoolUtils.update(sql,param);
    }

    //删除开发者操作权限
    private void deleteDevAccountPermissionByResourceId (Long resourceId) {
        String sql = "DELETE FROM dev_account_permission WHERE resource_id = ?";
        Object[] param = {resourceId};
        JDBCPoolUtils.update(sql,param);
    }


    private int deleteDataResourceDao(String resourceCode,Long appId,Long tenantId) {
    	String sql = "delete from data_resource where resource_code = ? and app_id = ? and tenant_id = ?";
        Object[] param = {resourceCode,appId,tenantId};
        return JDBCPoolUtils.update(sql,param);
    }

}
