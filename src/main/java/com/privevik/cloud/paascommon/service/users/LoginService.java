/*
 * Handles form login for the username and password parameters and answers every outcome with a 302
 * redirect. An unknown user, a user without a salt and a wrong password each send the browser back
 * to the login page, each with its own query string taken from configuration. A match loads the
 * user's details, stores them in the session and redirects to the success page.
 */
package com.privevik.cloud.paascommon.service.users;

import com.privevik.cloud.paascommon.common.PropertyConstant;
import com.privevik.cloud.paascommon.dependencies.StringUtils;
import com.privevik.cloud.paascommon.entity.User;
import com.privevik.cloud.paascommon.service.usermgr.PasswordHelper;
import com.privevik.cloud.paascommon.utils.LoginUtils;
import com.privevik.cloud.paascommon.utils.PropertiesUtils;
import com.privevik.cloud.paascommon.vo.SimpleUser;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * 处理用户登录
 * 
 *
 */
public class LoginService extends BaseUserService {

	@Override
	public String getUrlPattern() {
		return "/paas/login";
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
		// All redirect targets come from these properties. A failure target is built as
		// SERVICE_URL plus LOGIN_URI, a question mark, and the query string configured for that
		// case.
		Properties properties = PropertiesUtils.getProperties();
		String username = getStringParam("username");
		String password = getStringParam("password");

		User user = findUserByName(username);
		if (user == null) {
			this.getResponse().setStatus(HttpServletResponse.SC_FOUND);
			this.getResponse().setHeader("location", properties.getProperty(PropertyConstant.SERVICE_URL)
					+ properties.getProperty(PropertyConstant.LOGIN_URI) + "?"
					+ properties.getProperty(PropertyConstant.LOGIN_USER_NOT_EXIST));
			return;
		}
		// The stored salt is needed to rebuild the encrypted password, so a user without one
		// cannot be checked and gets a separate redirect.
		if (StringUtils.isEmpty(user.getSalt())) {
			this.getResponse().setStatus(HttpServletResponse.SC_FOUND);
			this.getResponse().setHeader("location", properties.getProperty(PropertyConstant.SERVICE_URL)
					+ properties.getProperty(PropertyConstant.LOGIN_URI) + "?"
					+ properties.getProperty(PropertyConstant.LOGIN_USER_SALT_NOT_EXIST));
			return;
		}

		// The supplied password is encrypted with the user name and the stored salt, and the
		// result is compared with the stored value, so the comparison is always between two
		// encrypted forms.
		String encPassword = PasswordHelper.getEncryptPassword(username, password, user.getSalt());

		if (user.getUserPwd().equals(encPassword)) {
			// The session is filled only after the password has matched, and then gets a new id.
			SimpleUser simpleUser = LoginUtils.getUserInfoFromServer(username, null);
			LoginUtils.saveUserSession(this.getRequest().getSession(), simpleUser);
			this.getRequest().changeSessionId();

			this.getResponse().setStatus(HttpServletResponse.SC_FOUND);
			this.getResponse().setHeader("location", properties.getProperty(PropertyConstant.SUCCESS_LOGIN_URI));
		} else {
			this.getResponse().setStatus(HttpServletResponse.SC_FOUND);
			this
					.getResponse()
					.setHeader(
							"location",
							properties.getProperty(PropertyConstant.SERVICE_URL)
									+ properties.getProperty(PropertyConstant.LOGIN_URI)
									+ "?"
									+ properties.getProperty(PropertyConstant.LOGIN_PASSWORD_ERROR));
		}
	}

}
