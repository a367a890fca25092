/*
 * Returns every application row with status 1, highest app_id first, as JSON wrapped in a
 * UserResponseDTO. The query takes no parameters and no paging, so each request sends the full
 * list. No transaction is requested.
 */
package com.privevik.cloud.paascommon.service.usermgr;

import com.privevik.cloud.paascommon.dto.UserResponseDTO;
import com.privevik.cloud.paascommon.entity.SsoApp;
import com.privevik.cloud.paascommon.utils.JDBCPoolUtils;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 * 应用Code获取列表
 */
public class AppCodeListService extends UserBaseService {
    /**
     *  log
     */
    static Logger log = Logger.getLogger(AppCodeListService.class.getName());

    /**
     *  指定请求路径
     */
    @Override
    public String getUrlPattern() {
        return "/paas/user/appCodes";
    }

    /**
     *  不开启事务
     */
    @Override
    public Boolean isNeedTransation() {
        return false;
    }

    @Override
    protected boolean internalInit(Properties properties) {
        return true;
    }

    /**
     * 查询有效的应用列表
     * @return {@link List<SsoApp>} 返回结果
     */
    private List<SsoApp> getAppCodeList() {
        // SQL
        String sql = "SELECT t1.* FROM application t1 where t1.status = 1 ORDER BY t1.app_id DESC";
        // The only filter is status, so the response grows with the application table.
        return JDBCPoolUtils.queryForList(sql, SsoApp.class);
    }

    /**
     * 内部处理
     * @throws IOException IOException
     * @throws ServletException ServletException
     */
    @Override
    protected void internalProcess() throws IOException, ServletException {
        List<SsoApp> ssoAppList = getAppCodeList();
        // The list is wrapped through UserResponseDTO's single-argument constructor.
        this.responseOutWithJson(new UserResponseDTO<>(ssoAppList));
    }
}
