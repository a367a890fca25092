/*
 * Returns as JSON the data resources granted to a user within a tenant, optionally narrowed to one
 * app by appCode. It joins data_resource with application on app_id. It keeps only rows whose
 * resource_id appears in user_data_permission for that user. The query is built once per request
 * from the three request parameters.
 */
package com.privevik.cloud.paascommon.service.dataresource;

import com.privevik.cloud.paascommon.dependencies.StringUtils;
import com.privevik.cloud.paascommon.entity.DataResource;
import com.privevik.cloud.paascommon.service.users.BaseUserService;
import com.privevik.cloud.paascommon.utils.JDBCPoolUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.ServletException;

//数据权限功能
public class QueryDataResourceService extends BaseUserService {

    static Logger log = Logger.getLogger("log");

    @Override
    public String getUrlPattern() {
        return "/openapi/v1/data-resource/user";
    }

    @Override
    protected boolean internalInit(Properties properties) {
        return true;
    }

    @Override
    protected void internalProcess() throws IOException, ServletException {

            // None of the three parameters is checked. In SQL, a NULL userId or tenantId compares
            // as unknown, so such a request returns an empty list rather than an error.
            Long userId = getLongParam("userId");
            Long tenantId = getLongParam("tenantId");
            String appCode = getStringParam("appCode");

            //封装成json
            responseOutWithJson(getUserDataResourceApiList(userId,tenantId,appCode));

    }



    /**
     * Placeholders are filled in order: userId for the subquery, then tenantId, then appCode only
     * if its clause was appended. params is built in that same order.
     */
    private List<DataResource> getUserDataResourceApiList(Long userId, Long tenantId, String appCode){

        StringBuilder stringBuilder = new StringBuilder("SELECT  t1.*\n" +
                "        FROM\n" +
                "        data_resource t1,\n" +
                "        application t2\n" +
                "        WHERE\n" +
                "        t1.app_id = t2.app_id\n" +
                "        AND resource_id IN (\n" +
                "        SELECT\n" +
                "        resource_id\n" +
                "        FROM\n" +
                "        user_data_permission\n" +
                "        WHERE\n" +
                "        user_id = ?\n" +
                "        )\n" +
                "        AND tenant_id = ?");

        List<Object> params = new ArrayList<>();
        params.add(userId);
        params.add(tenantId);

        // A missing or empty appCode leaves this filter off, so resources from every app in the
        // tenant are returned.
        if(!StringUtils.isEmpty(appCode)) {
            stringBuilder.append(" AND t2.app_code = ?");
            params.add(appCode);
        }

        String sql = stringBuilder.toString();

        return JDBCPoolUtils.queryForList(sql,params.toArray(), DataResource.class);
    }

    

}
