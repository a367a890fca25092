/*
 * Returns CAS client settings for one sub-application as JSON. It finds the application by
 * appCode, uses the URL of an active version instead of the application URL when a version is
 * given and found, and adds the server login address taken from the service's properties.
 */
package com.privevik.cloud.paascommon.service.config;

import com.privevik.cloud.paascommon.common.PropertyConstant;
import com.privevik.cloud.paascommon.dependencies.StringUtils;
import com.privevik.cloud.paascommon.dto.SsoAppVersion;
import com.privevik.cloud.paascommon.entity.SsoApp;
import com.privevik.cloud.paascommon.service.ServiceUtil;
import com.privevik.cloud.paascommon.utils.JDBCPoolUtils;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.ServletException;

/**
 * Get the configuration interface (the interface provided for framework access is different from the front end)
 */
public class QueryConfigService extends BaseConfigService {
	private static Logger log = Logger.getLogger(QueryConfigService.class.getName());

	@Override
	public String getUrlPattern() {
		return "/openapi/v1/configs";
	}

	@Override
	protected boolean internalInit(Properties properties) {
		return true;
	}

	/**
	 * Returning false makes the filter call process directly, with no startTransaction or commit
	 * around it.
	 */
	@Override
	public Boolean isNeedTransation() {
		return false;
	}

	@Override
	protected void internalProcess() throws IOException, ServletException {
		String appCode = getStringParam("appCode");
		String version = getStringParam("version");
		// A missing or empty appCode fails the request before any database lookup.
		if (StringUtils.isEmpty(appCode))
			throw new ServletException("输入参数未填，请填写appCode");

		SsoApp ssoApp = ServiceUtil.findAppByAppCode(appCode);
		if (ssoApp == null) {
			throw new ServletException("未找到子应用\"" + appCode + "\"");
		}

		String clientUrl = ssoApp.getAppUrl();
		// If a version is given but has no active row, clientUrl keeps the application's own URL.
		// For example, appCode=x&version=2 with no active version 2 still returns the URL of x.
		if (!StringUtils.isEmpty(version)) {
			// 查询版本配置信息
			SsoAppVersion appVersion = this.getAppVersion(ssoApp.getAppCode(), version);
			if (appVersion != null) {
				clientUrl = appVersion.getAppUrl();
			}
		}

		Properties properties = new Properties();
		String validationProtocol = "";
		// The two property values are joined directly, with no separator added between them.
		String loginAddr = getProperty(PropertyConstant.SERVICE_URL) + getProperty(PropertyConstant.LOGIN_URI);
		properties.put("shiro.cas.server-url-prefix", loginAddr);
		properties.put("shiro.cas.server-address", loginAddr);
		properties.put("shiro.cas.client-url-prefix", clientUrl);
		properties.put("shiro.cas.validation-protocol", validationProtocol);


		// Properties is a Map, so the four keys are written out as one JSON object.
		this.responseOutWithJson(properties);
	}

	private SsoAppVersion getAppVersion(String appCode, String version) {
		// LIMIT 1 keeps the result to at most one row, even when several active rows share the
		// same app code and version number.
		String sql = "SELECT * FROM app_version WHERE STATUS = 1 AND app_code = ? AND version_no = ? LIMIT 1";
		Object[] param = { appCode, version };
		return JDBCPoolUtils.queryForObject(sql, param, SsoAppVersion.class);

	}

}
