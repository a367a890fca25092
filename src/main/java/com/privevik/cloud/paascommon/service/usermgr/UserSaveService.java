/*
 * Handles the user-add request. internalProcess reads a UserVO from the request body and the
 * tenant id from configuration, and saveUser turns the VO into a stored user. saveUser copies the
 * VO into a User entity and rejects a duplicate user name, mobile phone or email with a failure
 * result. It then checks and encrypts the password, inserts the user, adds a non-owner membership
 * in the configured tenant and links the requested roles. Validation failures are returned as
 * normal JSON with success false; only exceptions reach the servlet layer, as a generic server
 * error.
 */
package com.privevik.cloud.paascommon.service.usermgr;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.privevik.cloud.paascommon.common.PropertyConstant;
import com.privevik.cloud.paascommon.dependencies.StringUtils;
import com.privevik.cloud.paascommon.dto.UserResponseDTO;
import com.privevik.cloud.paascommon.entity.TenantMember;
import com.privevik.cloud.paascommon.entity.User;
import com.privevik.cloud.paascommon.service.ServiceUtil;
import com.privevik.cloud.paascommon.utils.SecurityUtils;
import com.privevik.cloud.paascommon.vo.UserVO;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.apache.commons.beanutils.BeanUtils;

/**
 * 创建用户
 * 
 *
 */
public class UserSaveService extends UserBaseService {
	static Logger log = Logger.getLogger(UserSaveService.class.getName());

	@Override
	public String getUrlPattern() {
		return "/paas/user/userAdd";
	}

	@Override
	protected boolean internalInit(Properties properties) {
		return true;
	}

	/**
	 * Every check runs before any insert, so each early return leaves the database untouched. The
	 * first conflict found decides the message, in the order user name, mobile phone, then email.
	 */
	private UserResponseDTO saveUser(Long tenantId, UserVO userVo) throws ServletException, SQLException {
		PasswordHelper passwordHelper = new PasswordHelper();
		User user = new User();
		try {
			// BeanUtils copies the VO's properties onto the User by matching property names; any
			// failure surfaces as a ServletException that carries only the original message.
			BeanUtils.copyProperties(user, userVo);
		} catch (Exception e) {
			throw new ServletException(e.getMessage());
		}
		// A new account gets account type 0 here and status 1 just before the insert.
		user.setAccountType((byte) 0);
		// 获取当前登录用户id
		user.setCreatedBy(SecurityUtils.getUserId());
		// 查询user_name 和 手机号是否存在
		User dbUser = ServiceUtil.findUserByName(user.getUserName());
		if (dbUser != null) {
			return new UserResponseDTO<>(false, "用户名参数已存在", 0);
		}
		if (!StringUtils.isEmpty(user.getMobilephone())) {
			List<User> users = getUserByMobilephone(null, user.getMobilephone());
			if (users != null && users.size() > 0) {
				return new UserResponseDTO<>(false, "电话号码参数已存在", 0);
			}
		}
		// 查询邮箱地址是否存在
		if (!StringUtils.isEmpty(user.getEmail())) {
			List<User> users = getUserByEmail(null, user.getEmail());
			if (users != null && users.size() > 0) {
				return new UserResponseDTO<>(false, "邮箱地址参数已存在", 0);
			}
		}
		user.setCreatedTime(new Date());
		if (!StringUtils.isEmpty(user.getUserPwd())) {
			// Accepted password length is 4 to 64 characters, as in the password-change services. An
			// empty password skips both this check and encryption.
			if (user.getUserPwd().length() < 4 || user.getUserPwd().length() > 64) {
				return new UserResponseDTO<>(false, "用户输入密码长度有误", 0);
			}
			passwordHelper.encryptPassword(user);
		}
		user.setStatus((byte) 1);
		Long result = insertSelective_userDao(user);
		// The value returned by the insert is used as the new user id for the membership row, the
		// role links and the response; without one nothing more is written.
		if (result > 0) {
			// The membership uses the tenant id read again from the same property that
			// internalProcess parses for the tenantId argument, which is later used for the role
			// links; the same value also serves as the sharding id.
			String tenantIdStr = getProperty(PropertyConstant.TENANT_ID);
			Long configuredTenantId = Long.parseLong(tenantIdStr);
			TenantMember tenantMember = new TenantMember();
			// The new user joins as a non-owner with join type 0 and status 1, and the member's
			// remark name is set to the user name.
			tenantMember.setIsOwner((byte) 0);
			tenantMember.setJoinType((byte) 0);
			tenantMember.setStatus((byte) 1);
			tenantMember.setTenantId(configuredTenantId);
			tenantMember.setUserId(result);
			tenantMember.setRemarkName(user.getUserName());
			tenantMember.setShardingId(configuredTenantId);
			tenantMember.setCreatedTime(new Date());
			insertSelective_tenantMemberDao(tenantMember);
		} else {
			return new UserResponseDTO<>(false, "用户创建失败", 0);
		}
		// 新增角色用户关系表
		userRoleInsert(tenantId, result, userVo.getRoleIdList());
		return new UserResponseDTO<>(true, "用户创建成功", result);
	}

	@Override
	protected void internalProcess() throws IOException, ServletException {
		UserVO userVo = getRequestBody(UserVO.class);
		String tenantIdStr = getProperty(PropertyConstant.TENANT_ID);
		Long tenantId = Long.parseLong(tenantIdStr);
		try {
			// The lambda filter drops the userPwd property from the logged JSON, so the password
			// supplied in the body is left out of the log line.
			log.info(" " + getUrlPattern() + " ==> param: userVo: " + JSONObject.toJSONString(userVo, (PropertyFilter) (object, name, value) -> !"userPwd".equals(name)));
			UserResponseDTO resultDTO = saveUser(tenantId, userVo);
			log.info(" " + getUrlPattern() + " ==> result: " + JSONObject.toJSONString(resultDTO));
			this.responseOutWithJson(resultDTO);
		} catch (Exception e) {
			log.log(Level.SEVERE, "add user error!", e);
			throw new ServletException("服务器异常");
		}
	}
}
