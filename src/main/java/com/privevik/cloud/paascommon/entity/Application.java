/*
 * Serializable Lombok bean for one application row; SsoApp extends it, and ServiceUtil fills
 * SsoApp objects from the sso_app view.
 */
package com.privevik.cloud.paascommon.entity;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

/**
 * 应用, 对应表 application
 */
@Getter
@Setter
public class Application implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long appId;

    // 应用编码
    private String appCode;

    private String appName;

    // 应用类型
    private Byte appType;

    // 应用访问地址
    private String appUrl;

    // 状态, 1 表示有效
    private Byte status;
}
