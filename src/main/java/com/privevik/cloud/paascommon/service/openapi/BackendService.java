/*
 * Returns every row of backend_service as JSON, with no parameters or filtering. Each entry
 * carries the service id, app code, version number, resource code, match path and method.
 */
package com.privevik.cloud.paascommon.service.openapi;

import com.privevik.cloud.paascommon.service.BaseService;
import com.privevik.cloud.paascommon.utils.JDBCPoolUtils;
import com.privevik.cloud.paascommon.vo.BackendServiceVO;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;

public class BackendService extends BaseService {

    @Override
    public String getUrlPattern() {
        return "/openapi/v1/matchrules";
    }

    @Override
    protected boolean internalInit(Properties properties) {
        return true;
    }

    @Override
    protected void internalProcess() throws IOException, ServletException {
        String sql = "SELECT\n" +
                "        service_id,\n" +
                "        app_code,\n" +
                "        version_no,\n" +
                "        resource_code,\n" +
                "        match_path,\n" +
                "        method\n" +
                "        FROM\n" +
                "        backend_service";


        // The whole table is read in one query with no paging, so the response grows with the
        // table.
        List<BackendServiceVO> list = JDBCPoolUtils.queryForList(sql,BackendServiceVO.class);


        responseOutWithJson(list);

    }
}
