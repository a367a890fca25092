/*
 * Carries the current caller's identity, login tenant and business tenant for later request
 * handling. Lombok generates a getter and setter per field, a no-argument constructor, an
 * all-field constructor and a builder. The builder goes through the all-field constructor, so it
 * can set versionNo, while the hand-written constructor cannot.
 */
package com.privevik.cloud.paascommon.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 操作前端用户信息
 */
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class UserInfo {

    /**
     * Every field is a boxed or reference type, so any value not supplied through a constructor,
     * the builder or a setter reads back as null.
     */
    @Setter
    @Getter
    // 用户Id
    private Long userId;

    @Setter
    @Getter
    // 当前登陆租户Id
    private Long tenantId;

    @Setter
    @Getter
    // 用户名
    private String userName;

    @Setter
    @Getter
    // 当前登陆租户名称
    private String tenantName;

    @Setter
    @Getter
    // 当前登陆租户代码
    private String tenantCode;

    @Setter
    @Getter
    // 业务用户Id
    private Long busiUserId;

    @Setter
    @Getter
    // 业务租户Id
    private Long busiTenantId;

    @Setter
    @Getter
    // 业务租户名称
    private String busiTenantName;

    @Setter
    @Getter
    // 账号类型
    private Byte accountType;

    @Setter
    @Getter
    // 是否租户创建者
    private Boolean isOwner;

    @Setter
    @Getter
    // 用户真实名称
    private String realName;

    @Setter
    @Getter
    // 请求来源
    private String reqSource;

    @Setter
    @Getter
    // 版本号
    private String versionNo;

    /**
     * Sets every field except versionNo, which stays null; use the builder or setVersionNo when a
     * version is needed.
     */
    public UserInfo(Long userId, Long tenantId, String userName, String tenantName, String tenantCode, Long busiUserId,
            Long busiTenantId, String busiTenantName, Byte accountType, Boolean isOwner, String realName,
            String reqSource) {
        this.userId = userId;
        this.tenantId = tenantId;
        this.userName = userName;
        this.tenantName = tenantName;
        this.tenantCode = tenantCode;
        this.busiUserId = busiUserId;
        this.busiTenantId = busiTenantId;
        this.busiTenantName = busiTenantName;
        this.accountType = accountType;
        this.isOwner = isOwner;
        this.realName = realName;
        this.reqSource = reqSource;
    }

}
