/*
 * Returns the active resource pools, rows of res_pool with status 1, as JSON. The URL pattern
 * string holds two paths separated by a comma. isNeedTransation returns false, and the handler
 * runs a single SELECT.
 */
package com.privevik.cloud.paascommon.service.openapi;

import com.privevik.cloud.paascommon.entity.ResPool;
import com.privevik.cloud.paascommon.service.BaseService;
import com.privevik.cloud.paascommon.utils.JDBCPoolUtils;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;

/**
 * 资源池查询接口
 */
public class ResPoolApiService extends BaseService {

    @Override
    public String getUrlPattern() {
        return "/openapi/v1/resourcepools,/aep-ecloud-iamserver/openapi/v1/resourcepools";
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


        List<ResPool> resPoolList = queryWithEnv();

        responseOutWithJson(resPoolList);
    }

    private List<ResPool> queryWithEnv() {
        // Pools with any status other than 1 are left out; there are no request parameters, so
        // every caller gets the same list.
        String sql = "SELECT * FROM res_pool WHERE status = 1";
        return JDBCPoolUtils.queryForList(sql,ResPool.class);
    }
}
