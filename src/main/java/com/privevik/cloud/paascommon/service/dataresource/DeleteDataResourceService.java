package com.privevik.cloud.paascommon.service.dataresource;

import com.privevik.cloud.paascommon.service.users.BaseUserService;
import com.privevik.cloud.paascommon.utils.JDBCPoolUtils;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;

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
        
            //通过路由获取resourceId
            Long resourceId = Long.parseLong (getPathVariable (4));

            responseOutWithJson(deleteDataResourceDao(resourceId));
        
    }
    
    private int deleteDataResourceDao(Long resourceId) {
    	String sql = "delete from data_resource where resource_id = ? ";
        Object[] param = {resourceId};
        return JDBCPoolUtils.update(sql,param);
    }
}
