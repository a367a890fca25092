/*
 * Gathers string keys as public static final constants. Because they are compile-time constants,
 * javac inlines each value into the classes that use it, so an edited value takes effect only
 * after those classes are recompiled.
 */
package com.privevik.cloud.paascommon.common;

public class PropertyConstant {

    /**
     * Each value is the constant's name in lower camel case, except the two whitelist keys, whose
     * values spell 'whitelist' as one lowercase word.
     */
    public static final String LOGIN_URI = "loginUri";
    public static final String LOGIN_PASSWORD_ERROR = "loginPasswordError";
    public static final String LOGIN_USER_NOT_EXIST = "loginUserNotExist";
    public static final String LOGIN_USER_SALT_NOT_EXIST = "loginUserSaltNotExist";
    public static final String SUCCESS_LOGIN_URI = "successLoginUri";
    public static final String APP_CODE = "appCode";
    public static final String REQUEST_STATIC_RES_PATH = "requestStaticResPath";
    public static final String STATIC_RES_PATH = "staticResPath";
    public static final String SERVICE_URL = "serviceUrl";
    public static final String INNER_SERVICE_URL = "innerServiceUrl";
    public static final String ADMIT_IP = "admitIp";
    public static final String TENANT_ID = "tenantId";
    public static final String FRONT_LOGIN_MODE = "frontLoginMode";
    public static final String FORNT_PERMISSION_MODE = "forntPermissionMode";
    public static final String ACCESS_FORBIDDEN_URL = "accessForbiddenUrl";
    public static final String WEB_CONTEXT = "webContext";

    public static final String WHITE_LIST = "whitelist";

    public static final String IS_WHITE_LIST = "isWhitelist";

}
