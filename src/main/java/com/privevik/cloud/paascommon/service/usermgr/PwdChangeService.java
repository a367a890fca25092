/*
 * Sets a user's password from the userId parameter and a ChangePwdVO body. changePwd requires only
 * an existing user and a new password of valid length; it never reads the old password. It
 * rehashes with a fresh salt and writes the whole user row back. The reply reports success or
 * failure from the update's row count, and exceptions are logged and replaced by a generic
 * ServletException.
 */
package com.privevik.cloud.paascommon.service.usermgr;

import com.alibaba.fastjson.JSONObject;
import com.privevik.cloud.paascommon.dto.UserResponseDTO;
import com.privevik.cloud.paascommon.entity.User;
import com.privevik.cloud.paascommon.service.ServiceUtil;
import com.privevik.cloud.paascommon.utils.JDBCPoolUtils;
import com.privevik.cloud.paascommon.vo.ChangePwdVO;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 * 用户管理模块，密码变更接口
 */
public class PwdChangeService extends UserBaseService {

    /**
     *  log
     */
    static Logger log = Logger.getLogger(PwdChangeService.class.getName());

    /**
     *  指定请求路径
     * @return 请求路径
     */
    @Override
    public String getUrlPattern() {
        return "/paas/user/pwdChange";
    }

    @Override
    protected boolean internalInit(Properties properties) {
        return true;
    }

    /**
     * 功能描述: 根据主键更新用户
     */
    private int updateByPrimaryKey(final User user){
        // All columns are written from the loaded User, so only password, salt, modified_by and
        // modified_time change in effect. The parameter order mirrors the placeholders, with
        // user_id last for the WHERE clause.
        final String sqlStr = "update user set account_type = ?, user_name = ?, avatar = ?, real_name = ?, user_pwd = ?, " +
                "salt = ?, mobilephone = ?, email = ?, valid_start_time = ?, valid_end_time = ?, " +
                "email_verify = ?, mobilephone_verify = ?, status = ?, created_time = ?, created_by = ?, " +
                "modified_time = ?, modified_by = ?, last_login_time = ?, sharding_id = ? where user_id = ?";
        final Object[] params = new Object[]{user.getAccountType(), user.getUserName(), user.getAvatar(), user.getRealName(),
                user.getUserPwd(), user.getSalt(), user.getMobilephone(), user.getEmail(), user.getValidStartTime(), user.getValidEndTime(),
                user.getEmailVerify(), user.getMobilephoneVerify(), user.getStatus(), user.getCreatedTime(), user.getCreatedBy(),
                user.getModifiedTime(), user.getModifiedBy(), user.getLastLoginTime(), user.getShardingId(), user.getUserId()};
        return JDBCPoolUtils.update(sqlStr, params);
    }

    /**
     * 功能描述: 修改密码
     * @param userId 用户id
     * @param changePwdVO 修改密码VO
     * @return {@link UserResponseDTO} 响应信息
     * @throws SQLException SQLException
     * @throws ServletException ServletException
     */
    private UserResponseDTO changePwd(final Long userId, final ChangePwdVO changePwdVO) throws ServletException, SQLException {
        PasswordHelper passwordHelper = new PasswordHelper();
        User user = ServiceUtil.findUserByid(userId);
        // 判断更新后的密码长度是否合法，否则不进行该操作
        if(user == null){
            return new UserResponseDTO<>(false, "用户不存在", 0);
        } else if(changePwdVO.getNewPassword().length() < 4 || changePwdVO.getNewPassword().length() > 64){
            return new UserResponseDTO<>(false, "用户输入密码长度有误", 0);
        }
        user.setUserPwd(changePwdVO.getNewPassword());
        // A new salt is generated here, so the old salt and hash are both replaced.
        passwordHelper.encryptPassword(user);
        // The user is recorded as having modified their own row.
        user.setModifiedBy(user.getUserId());
        user.setModifiedTime(new Date());
        int result  = updateByPrimaryKey(user);
        // A count of 0 means no row matched user_id and is reported as 密码修改失败; any other count
        // counts as success.
        if(result != 0){
            return new UserResponseDTO<>(true, "密码修改成功", result);
        } else {
            return new UserResponseDTO<>(false, "密码修改失败", result);
        }
    }

    /**
     * 内部处理
     * @throws IOException IOException
     * @throws ServletException ServletException
     */
    @Override
    protected void internalProcess() throws IOException, ServletException {
        final Long userId = this.getLongParam("userId");
        ChangePwdVO changePwdVO = this.getRequestBody(ChangePwdVO.class);
        // Anything thrown inside, such as a null body or a missing new password, is logged at
        // SEVERE and turned into a generic ServletException.
        try {
            log.info(" /paas/user/pwdChange ==> param: userId: " + userId);
            UserResponseDTO changeRes = changePwd(userId, changePwdVO);
            log.info(" /paas/user/pwdChange ==> result: " + JSONObject.toJSONString(changeRes));
            this.responseOutWithJson(changeRes);
        } catch (Exception e) {
            log.log(Level.SEVERE, "pwd changed error!", e);
            throw new ServletException("服务器异常");
        }
    }
}
