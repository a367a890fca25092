/*
 * Serializable Lombok bean for one app_version row; SsoAppVersion extends it, and every field is a
 * nullable wrapper, so a column that is never set stays null.
 */
package com.privevik.cloud.paascommon.entity;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

/**
 * 应用版本, 对应表 app_version
 */
@Getter
@Setter
public class AppVersion implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long appVerId;

    // 租户开通应用时记录的版本Id
    private Long versionId;

    private Long appId;

    private String appCode;

    // 版本号
    private String versionNo;

    // 该版本的访问地址
    private String appUrl;

    // 该版本的根资源Id
    private Long resourceId;

    // 是否默认版本, 1 表示是
    private Byte isDefault;

    // 状态, 1 表示启用
    private Byte status;
}
