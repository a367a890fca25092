/*
 * Serializable Lombok bean for one tenant row; parentId links a tenant to a parent tenant, and
 * createdBy, createdTime, modifiedBy and modifiedTime record who created or last changed the row
 * and when.
 */
package com.privevik.cloud.paascommon.entity;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.Date;

/**
 * 租户, 对应表 tenant
 */
@Getter
@Setter
public class Tenant implements Serializable {

    private static final long serialVersionUID = 1L;

    // 租户Id
    private Long tenantId;

    // 租户名称
    private String tenantName;

    // 租户代码
    private String tenantCode;

    private String description;

    // 租户类型
    private Byte tenantType;

    private String divisionCode;

    // 邀请码
    private String invitationCode;

    // 上级租户Id
    private Long parentId;

    private Long createdBy;

    private Date createdTime;

    private Long modifiedBy;

    private Date modifiedTime;

    // 状态, 1 表示有效
    private Byte status;

    private Long shardingId;
}
