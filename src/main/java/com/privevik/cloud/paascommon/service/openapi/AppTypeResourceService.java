/*
 * Lists active resources (status 1) that belong to applications of a given type, as JSON.
 * Resources are matched to applications by app_code, and rows without an app_code are excluded.
 * Results are ordered by app code, then parent_ids, so each app's resources come together.
 */
package com.privevik.cloud.paascommon.service.openapi;

import com.privevik.cloud.paascommon.common.HttpResponseHandler;
import com.privevik.cloud.paascommon.dependencies.StringUtils;
import com.privevik.cloud.paascommon.dto.ResourceDTO;
import com.privevik.cloud.paascommon.service.BaseService;
import com.privevik.cloud.paascommon.utils.JDBCPoolUtils;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;

/**
 * 获取应用类型下的资源
 */
public class AppTypeResourceService extends BaseService {

    @Override
    public String getUrlPattern() {
        return "/openapi/v1/resources/appTypeResources";
    }

    @Override
    protected boolean internalInit(Properties properties) {
        return true;
    }

    @Override
    protected void internalProcess() throws IOException, ServletException {
        String sql = "SELECT\n" +
                "        a.*\n" +
                "        FROM\n" +
                "        resource a,\n" +
                "        application b\n" +
                "        WHERE\n" +
                "        a.status = 1\n" +
                "        AND a.app_code IS NOT NULL\n" +
                "        AND a.app_code = b.app_code\n" +
                "        AND b.app_type = ? \n" +
                "        ORDER BY\n" +
                "        a.app_code, a.parent_ids";

        String appType = getStringParam("appType");

        // A missing or empty appType gets a 500 response with a message, and no query runs.
        if (StringUtils.isEmpty(appType)){
            HttpResponseHandler.code500Handle(getResponse(),"参数appType不能为empty");
            return;
        }

        // The query has one placeholder, b.app_type, so the array holds only that value.
        String[] params = {appType};
        List<ResourceDTO> list = JDBCPoolUtils.queryForList(sql,params,ResourceDTO.class);


        responseOutWithJson(list);

    }

}
