/*
 * Looks up one tenant by numeric id. internalProcess reads the tenantId request parameter and byid
 * runs a parameterized query that only matches rows with status 1. The first match, or null when
 * nothing matches, is logged and written back as JSON. No transaction is requested, and
 * initialization reads no properties.
 */
package com.privevik.cloud.paascommon.service.tenants;

import com.alibaba.fastjson.JSONObject;
import com.privevik.cloud.paascommon.dto.TenantDTO;
import com.privevik.cloud.paascommon.utils.JDBCPoolUtils;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 * 根据Tenant Id查询租户
 */
public class ByidService extends TenantsBaseService {

    /**
     *  log
     */
    static Logger log = Logger.getLogger(ByidService.class.getName());

    /**
     *  指定请求路径
     * @return 请求路径
     */
    @Override
    public String getUrlPattern() {
        return "/openapi/v1/tenants/byid";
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
     * @param tenantId 租户id
     * @return {@link TenantDTO} 返回结果
     */
    private TenantDTO byid(final Long tenantId) {
        // 查询租户
        final String sqlStr = "SELECT t.* FROM tenant t WHERE t.status = 1 AND t.tenant_id = ?";
        final Object[] params = new Object[]{tenantId};
        final List<TenantDTO> tenantDTOList = JDBCPoolUtils.queryForList(sqlStr, params, TenantDTO.class);
        if(tenantDTOList.size() == 0){
            return null;
        }
        // Only the first row is returned; the query has no ORDER BY, so if several rows share the
        // id, the database decides which comes first.
        return tenantDTOList.get(0);
    }

    /**
     * 内部处理
     * @throws IOException IOException
     * @throws ServletException ServletException
     */
    @Override
    protected void internalProcess() throws IOException, ServletException {
        final Long tenantId = this.getLongParam("tenantId");
        // A missing tenantId fails the request with a ServletException before any query runs.
        if(null == tenantId){
            throw new ServletException("输入参数未填，请填写tenantId");
        }
        TenantDTO tenantDTO = byid(tenantId);
        log.info(" /openapi/v1/tenants/byid ==> param: tenantId: " + tenantId);
        // fastjson renders a null result as the text null, so an unknown or inactive id logs
        // "result: null". The log lines run only after the query returns, so a query exception
        // skips both.
        log.info(" /openapi/v1/tenants/byid ==> result: " + JSONObject.toJSONString(tenantDTO));
        this.responseOutWithJson(tenantDTO);
    }
}
