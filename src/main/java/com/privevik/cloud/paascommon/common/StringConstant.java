/*
 * Holds shared string literals, among them a JSON content type, the IPv4 loopback address, mode
 * names, URL scheme prefixes and a health-check path.
 */
package com.privevik.cloud.paascommon.common;

public class StringConstant {

    /**
     * 前端session
     */
    public static final String SESSION_KEY_USERINFO = "itpaas_userInfo";

    public static final String APPLICATION_JSON_UTF8 = "application/json;charset=UTF-8";
    public static final String LOCAL_IP = "127.0.0.1";

    public static final String IS_DEBUG = "isDebug";

    public static final String MODE = "mode";
    public static final String MODE_JWT = "jwt";
    public static final String MODE_EMBED = "embed";


    public static final String IAM_URL = "iamUrl";

    public static final String HTTPS_PREFIX = "https:";

    public static final String HTTP_PREFIX = "http:";

    public static final String PARENT_CODE_IGNORE = "--ALL--";

    public static final String HEALTH_CHECK_PATH = "/healthcheck";

    public static final String DEFAULT_ALLOW_PLATFORM_VERSION_NO = "2.7.6";
}
