/*
 * Answers the application pool endpoint with a JSON list built from a single SQL query, and runs
 * inside a transaction because isNeedTransation is inherited.
 */
package com.privevik.cloud.paascommon.service.app;

import com.privevik.cloud.paascommon.dto.PoolApplicationDTO;
import com.privevik.cloud.paascommon.service.BaseService;
import com.privevik.cloud.paascommon.utils.JDBCPoolUtils;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;

public class ApplicationApiService extends BaseService {

    @Override
    public String getUrlPattern() {
        // Both paths come back as one comma-separated string, and any splitting of it is left to
        // the filter's pattern matching.
        return "/openapi/v1/apps/pool, "+
            "/aep-ecloud-iamserver/openapi/v1/apps/pool";
    }

    @Override
    protected boolean internalInit(Properties properties) {
        return true;
    }

    @Override
    protected void internalProcess() throws IOException, ServletException {
        List<PoolApplicationDTO> poolApplicationDTOList = this.queryPoolApps();
        this.responseOutWithJson(poolApplicationDTOList);
    }

    private List<PoolApplicationDTO> queryPoolApps(){
        // The second SELECT adds active applications that have no pool_app_ver row, using their
        // default active version with a null pool code and service URL. Because WHERE tests
        // v.app_code, an application with no matching version has a null v.app_code, so NOT IN is
        // not true and the row is dropped. UNION also removes duplicate rows.
        String sql = "SELECT pool_code,app_code,version_no,service_url FROM pool_app_ver UNION " +
                "SELECT " +
                "null AS pool_code, " +
                "a.app_code, " +
                "v.version_no, " +
                "null AS service_url FROM application a LEFT JOIN app_version v ON a.app_code = v.app_code AND v.`status` = 1 AND v.is_default = 1 WHERE a.`status` =1 AND v.app_code NOT IN (SELECT app_code FROM pool_app_ver)";
        return JDBCPoolUtils.queryForList(sql, PoolApplicationDTO.class);
    }
}
