/*
 * Returns one user as JSON, looked up by the userId request parameter and run without a
 * transaction; a row whose status is 2 is excluded by the query, so such a user is not returned by
 * this endpoint.
 */
package com.privevik.cloud.paascommon.service.users;

import com.privevik.cloud.paascommon.dto.UserDTO;
import com.privevik.cloud.paascommon.utils.JDBCPoolUtils;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;

/**
 * 获取用户信息
 * 
 *
 */
public class GetUserInfoByIdService extends BaseUserService {

	@Override
	public String getUrlPattern() {
		return "/openapi/v1/users/byid";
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
		Long userId = getLongParam("userId");
		UserDTO userDTO = this.getUsersById(userId);
		this.responseOutWithJson(userDTO);
	}

	public UserDTO getUsersById(Long userId) {
		String sql = "SELECT * FROM user WHERE status != ? AND user_id = ?";
		// status 2: 已删除
		Object[] param = new Object[] { (byte) 2, userId };
		return JDBCPoolUtils.queryForObject(sql, param, UserDTO.class);
	}
}
