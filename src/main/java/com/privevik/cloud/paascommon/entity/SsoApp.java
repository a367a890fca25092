package com.privevik.cloud.paascommon.entity;

/**
 * 单点登录应用, 对应视图 sso_app (与表 application 的行相同)
 */
public class SsoApp extends Application {

    private static final long serialVersionUID = 1L;
}
