/*
 * Sets a user's role assignments. internalProcess reads the tenant id from configuration and a
 * RoleAuthVO body. It calls deleteUsrRoleByUserId for the user, then userRoleInsert with the
 * configured tenant and the given role ids, and writes the Long returned by the insert as JSON.
 * Exceptions from those calls are logged and turned into a generic ServletException.
 */
package com.privevik.cloud.paascommon.service.usermgr;

import com.alibaba.fastjson.JSONObject;
import com.privevik.cloud.paascommon.common.PropertyConstant;
import com.privevik.cloud.paascommon.dto.UserResponseDTO;
import com.privevik.cloud.paascommon.vo.RoleAuthVO;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 * 用户角色授权
 */
public class RoleAuthService extends UserBaseService {

    /**
     * log
     */
    static Logger log = Logger.getLogger(RoleAuthService.class.getName());

    /**
     *  指定请求路径
     * @return 请求路径
     */
    @Override
    public String getUrlPattern() {
        return "/paas/user/roleAuth";
    }

    @Override
    protected boolean internalInit(Properties properties) {
        return true;
    }

    /**
     * 内部处理
     * @throws IOException IOException
     * @throws ServletException ServletException
     */
    @Override
    protected void internalProcess() throws IOException, ServletException {
        // 获取配置的租户ID
        String tenantIdStr = getProperty(PropertyConstant.TENANT_ID);
        // Long.parseLong throws NumberFormatException for a missing or non-numeric property. This
        // runs before the try, so that error is not converted into the generic one.
        final Long tenantId = Long.parseLong(tenantIdStr);
        // 获取roleAuthVO参数
        RoleAuthVO roleAuthVO = this.getRequestBody(RoleAuthVO.class);
        Long userId = roleAuthVO.getUserId();
        List<Long> roleIdList = roleAuthVO.getRoleIds();
        try {
            log.info(": /paas/user/roleAuth ==> param: roleAuthVO: " + JSONObject.toJSONString(roleAuthVO));
            // The delete is issued before the insert, so a failing insert is reported after the
            // delete has already run.
            deleteUsrRoleByUserId(userId);
            Long res = userRoleInsert(tenantId, userId, roleIdList);
            log.info(": /paas/user/roleAuth ==> result: " + res);
            this.responseOutWithJson(new UserResponseDTO<>(res));
        } catch (Exception e) {
            log.log(Level.SEVERE, "role auth error!", e);
            throw new ServletException("服务器异常");
        }
    }
}
