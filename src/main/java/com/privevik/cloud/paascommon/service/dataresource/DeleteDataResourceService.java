/*
 * Deletes one data resource by an id taken from the URL path, answering DELETE only, and returns
 * as JSON the number of data_resource rows removed. Rows in user_data_permission and
 * dev_account_permission that reference the id are deleted first.
 */
package com.privevik.cloud.paascommon.service.dataresource;

import com.privevik.cloud.paascommon.service.users.BaseUserService;
import com.privevik.cloud.paascommon.utils.JDBCPoolUtils;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

//数据权限功能
public class DeleteDataResourceService extends BaseUserService {
    @Override
    public String getUrlPattern() {
        return "/openapi/v1/data-resource/*";
    }

    @Override
    protected boolean internalInit(Properties properties) {
        return true;
    }

    @Override
    protected void internalProcess() throws IOException, ServletException {
        
        // Any other method gets a 405 and nothing is read or deleted.
        if (!getRequest().getMethod().toUpperCase().equals("DELETE")) {
            getResponse().sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
            //通过路由获取resourceId
            Long resourceId = Long.parseLong (getPathVariable (4));

            responseOutWithJson(deleteDataResourceDao(resourceId));
        
    }
    
    private int deleteDataResourceDao(Long resourceId) {
    	String sql = "delete from data_resource where resource_id = ? ";
        Object[] param = {resourceId};
        // The user and developer permissions of the resource go with it.
        JDBCPoolUtils.update("delete from user_data_permission where resource_id = ?", param);
        JDBCPoolUtils.update("DELETE FROM dev_account_permission WHERE resource_id = ?", param);
        // The returned count covers only data_resource: 0 means no resource had that id, though
        // permission rows for it were still cleared.
        return JDBCPoolUtils.update(sql,param);
    }
}
