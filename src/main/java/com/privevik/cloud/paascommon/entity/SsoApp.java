package com.privevik.cloud.paascommon.entity;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

/**
 * 单点登录应用, 对应视图 sso_app (与表 application 的行相同)
 */
@Getter
@Setter
public class SsoApp implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long appId;

    // 应用编码
    private String appCode;

    private String appName;

    // 应用类型, 与账号类型比较
    private Byte appType;

    // 应用访问地址
    private String appUrl;

    // 状态, 1 表示有效
    private Byte status;
}
