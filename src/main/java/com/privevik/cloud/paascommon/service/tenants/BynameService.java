/*
 * Looks up one tenant by exact name. internalProcess reads tenantName, rejects it when
 * StringUtils.isEmpty says so, and passes it to byname as a bound parameter. byname only matches
 * rows with status 1. The first match, or null, is logged and written back as JSON without a
 * transaction.
 */
package com.privevik.cloud.paascommon.service.tenants;

import com.alibaba.fastjson.JSONObject;
import com.privevik.cloud.paascommon.dependencies.StringUtils;
import com.privevik.cloud.paascommon.dto.TenantDTO;
import com.privevik.cloud.paascommon.utils.JDBCPoolUtils;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 * 根据租户名称查询租户
 */
public class BynameService extends TenantsBaseService {

    /**
     *  log
     */
    static Logger log = Logger.getLogger(BynameService.class.getName());

    /**
     *  指定请求路径
     * @return 请求路径
     */
    @Override
    public String getUrlPattern() {
        return "/openapi/v1/tenants/byname";
    }

    @Override
    public Boolean isNeedTransation() {
        return false;
    }

    @Override
    protected boolean internalInit(Properties properties) {
        return true;
    }

    /**
     * 查询租户
     * @param tenantName 租户名称
     * @return {@link TenantDTO} 返回结果
     */
    private TenantDTO byname(final String tenantName) {
        // 查询租户
        final Object[] params = new Object[]{tenantName};
        final String sqlStr = "SELECT t.* FROM tenant t WHERE t.status = 1 AND t.tenant_name = ?";
        final List<TenantDTO> tenantDTOList = JDBCPoolUtils.queryForList(sqlStr, params, TenantDTO.class);
        // An empty list means no tenant with status 1 has exactly this name; the caller then sends
        // null.
        if(tenantDTOList.size() == 0){
            return null;
        }
        // Names can repeat, so several rows may match. Only the first is returned, in whatever
        // order the database yields, since the query has no ORDER BY.
        return tenantDTOList.get(0);
    }

    /**
     * 内部处理
     * @throws IOException IOException
     * @throws ServletException ServletException
     */
    @Override
    protected void internalProcess() throws IOException, ServletException {
        final String tenantName = this.getStringParam("tenantName");
        if(StringUtils.isEmpty(tenantName)){
            // A rejected name never reaches the query; the ServletException aborts the request.
            throw new ServletException("输入参数未填，请填写tenantName");
        }
        TenantDTO tenantDTO = byname(tenantName);
        log.info(" /openapi/v1/tenants/byname ==> param: tenantName: " + tenantName);
        // fastjson writes a null result as null, so a name with no match logs "result: null".
        log.info(" /openapi/v1/tenants/byname ==> result: " + JSONObject.toJSONString(tenantDTO));
        this.responseOutWithJson(tenantDTO);
    }
}
