/*
 * Handles /paas/user/userDelLogic. It reads userId, marks that user row with status 2 and the
 * current user as modifier, then removes the user's rows from four link tables. The update count
 * is returned as JSON, and any failure is logged and rethrown as a ServletException.
 */
package com.privevik.cloud.paascommon.service.usermgr;

import com.alibaba.fastjson.JSONObject;
import com.privevik.cloud.paascommon.dto.UserResponseDTO;
import com.privevik.cloud.paascommon.entity.User;
import com.privevik.cloud.paascommon.utils.SecurityUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 * @Description 删除用户，逻辑删除
 * 删除用户
 */

public class UserDelLogicService extends UserBaseService {

    static Logger log = Logger.getLogger(UserDelLogicService.class.getName());

    @Override
    public String getUrlPattern() {
        return "/paas/user/userDelLogic";
    }

    @Override
    protected boolean internalInit(Properties properties) {
        return true;
    }

    /**
     * Only userId, status and modifiedBy are set, so the selective update changes just those two
     * columns. The link-table deletes run after the update.
     */
    private int disableUser(Long userId, Byte status) throws ServletException, SQLException {
        User user = new User();
        user.setUserId(userId);

        user.setStatus(status);
        user.setModifiedBy(SecurityUtils.getUserId());
        int result = updateByPrimaryKeySelective(user);
        deleteUsrRoleByUserId(userId);
        //删除用户的同时 应该把用户相关的 用户当前租户，用户引用，用户数据权限 相关的表也可以删除掉
        deleteUsrCurTenantByUserId(userId);
        deleteUsrReferenceByUserId(userId);
        deleteUsrDataPermissionByUserId(userId);
        return result;
    }

    /**
     * @Function 根据前端RESTful设计来传递参数
     */
    @Override
    protected void internalProcess() throws IOException, ServletException {
        //用户传过来的需要删除的userId应该是1个元素
        Long userId = getLongParam("userId");

        try {
            //状态2表示已删除
            int delResult = disableUser(userId, (byte) 2);
            //以下为控制台打印
            log.info(" /paas/user/userDelLogic ==> param: userId: " + userId);
            log.info( " /paas/user/userDelLogic ==> result: "+ JSONObject.toJSONString(delResult));

            // delResult is the number of user rows the status update reported.
            responseOutWithJson(new UserResponseDTO<Integer>(delResult));
        } catch (Exception e) {
            // Catches failures from the update, the deletes, logging and the response alike,
            // replacing the cause with a generic message after logging it.
            log.log(Level.WARNING,"delete user error!", e);
            throw new ServletException("服务器异常");
        }

    }
}
