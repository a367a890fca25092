/*
 * Lists tenants with status 1 for the open API, paged and optionally narrowed by a name fragment.
 * internalProcess fills in paging defaults and calls findByTenantNameOrTenantId with a null id and
 * type 1. It wraps the returned list in a PageInfo and writes it as JSON. The SQL is built piece
 * by piece, and each optional filter adds its fragment and its bound value at the same step.
 */
package com.privevik.cloud.paascommon.service.tenants;

import com.alibaba.fastjson.JSONObject;
import com.privevik.cloud.paascommon.dependencies.PageInfo;
import com.privevik.cloud.paascommon.dependencies.StringUtils;
import com.privevik.cloud.paascommon.dto.TenantDTO;
import com.privevik.cloud.paascommon.utils.JDBCPoolUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 * 查询租户列表
 */
public class TenantListService extends TenantsBaseService {

    /**
     *  log
     */
    static Logger log = Logger.getLogger(TenantListService.class.getName());

    /**
     *  指定请求路径
     * @return 请求路径
     */
    @Override
    public String getUrlPattern() {
        return "/openapi/v1/tenants";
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
     * @param pageNow 当前页
     * @param pageSize 每页条数
     * @param tenantName 租户名称
     * @param tenantId 租户ID
     * @param type type=1 时只查询 tenant_type = 2 的租户
     * @return {@link List<TenantDTO>} 返回结果
     */
    private List<TenantDTO> findByTenantNameOrTenantId(final Integer pageNow, final Integer pageSize, final String tenantName, final Long tenantId, final Integer type) {
        // 查询租户
        List<Object> params = new ArrayList<>();
        // The correlated subquery adds an owner column holding the real_name of a member with
        // is_owner = 1. LIMIT 1 keeps it to one value when several owners exist, and the column is
        // null when there is none.
        StringBuilder sqlStr = new StringBuilder("SELECT t1.tenant_id, t1.tenant_name, t1.description, " +
                "t1.tenant_type, t1.invitation_code, t1.created_by, t1.created_time, t1.modified_time, t1.status, t1.sharding_id, " +
                "(SELECT t3.real_name FROM tenant_member t2, user t3 WHERE t3.user_id = t2.user_id AND t1.tenant_id = t2.tenant_id " +
                " AND t2.is_owner = 1 LIMIT 1) owner FROM tenant t1 WHERE t1.status = 1 ");
        // type=1 时限定租户类型
        if(type != null && type == 1){
            sqlStr.append(" AND t1.tenant_type = 2 ");
        }
        // Each condition is appended only when its input is present, and its value is added to
        // params at the same moment, so the list order matches the placeholder order.
        if(tenantId != null){
            sqlStr.append(" AND t1.tenant_id = ? ");
            params.add(tenantId);
        }
        if(tenantName != null && !StringUtils.isEmpty(tenantName)){
            sqlStr.append(" AND t1.tenant_name LIKE ? ");
            // The name is wrapped for a substring match: "dev" binds "%dev%" and matches "devops"
            // or "my-dev". Any % or _ in the input keeps its LIKE meaning.
            params.add("%" + tenantName + "%");
        }
        // Every earlier fragment ends with a space, and this append depends on that because it
        // adds none of its own.
        sqlStr.append("ORDER BY t1.created_time DESC");

        List<TenantDTO> tenantDTOList;
        // 有绑定参数时使用带参数的查询
        if(params.size() > 0){
            tenantDTOList  = JDBCPoolUtils.queryForList(pageNow, pageSize, sqlStr.toString(), params.toArray(), TenantDTO.class);
        } else {
            // The overload without a parameter array is used when no filter was bound. From
            // internalProcess this happens whenever tenantName is null or empty, since tenantId is
            // always null there.
            tenantDTOList  = JDBCPoolUtils.queryForList(pageNow, pageSize, sqlStr.toString(), TenantDTO.class);
        }
        return tenantDTOList;
    }

    /**
     * 内部处理
     * @throws IOException IOException
     * @throws ServletException ServletException
     */
    @Override
    protected void internalProcess() throws IOException, ServletException {
        Integer pageNow = this.getIntegerParam("pageNow");
        Integer pageSize = this.getIntegerParam("pageSize");
        String tenantName = this.getStringParam("tenantName");
        pageNow = pageNow == null ? 1 : pageNow;
        // The defaults are page 1 and 10000 rows per page, so a request without paging parameters
        // gets up to the first 10000 tenants, newest first.
        pageSize = pageSize == null ? 10000 : pageSize;

        List<TenantDTO> list = findByTenantNameOrTenantId(pageNow, pageSize, tenantName, null, 1);
        // Only the list is set on PageInfo; its other fields keep the values its constructor gives
        // them.
        PageInfo<TenantDTO> pageInfo= new PageInfo<>();
        pageInfo.setList(list);
        log.info(" /openapi/v1/tenants ==> param: pageNow: " + pageNow);
        log.info(" /openapi/v1/tenants ==> param: pageSize: " + pageSize);
        log.info(" /openapi/v1/tenants ==> param: tenantName: " + tenantName);
        log.info(" /openapi/v1/tenants ==> result: " + JSONObject.toJSONString(pageInfo));
        this.responseOutWithJson(pageInfo);
    }
}
