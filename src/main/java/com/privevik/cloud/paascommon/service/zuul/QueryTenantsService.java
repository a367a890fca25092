/*
 * Returns one page of tenants, optionally filtered by name, as JSON.
 */
package com.privevik.cloud.paascommon.service.zuul;

import com.privevik.cloud.paascommon.dependencies.PageInfo;
import com.privevik.cloud.paascommon.service.BaseService;
import com.privevik.cloud.paascommon.utils.LoginUtils;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;

/**
 * 查询用户组
 *
 */
public class QueryTenantsService extends BaseService {
    @Override
    public String getUrlPattern() {
        return "/*/iam/tenants";
    }

    @Override
    protected boolean internalInit(Properties properties) {
        return true;
    }

    @Override
    protected void internalProcess() throws IOException, ServletException {

        String tenantName = getStringParam("tenantName");
        Integer pageNow = getIntegerParam("pageNow");
        Integer pageSize = getIntegerParam("pageSize");
        // Parameters are passed through unchanged and may be null when absent; paging and
        // filtering are left to LoginUtils.
        PageInfo result = LoginUtils.queryTenants(pageNow, pageSize, tenantName);
        responseOutWithJson(result);
    }
}
