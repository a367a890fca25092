/*
 * Serializable Lombok bean for one tenant_member row, tying a userId to a tenantId and an orgId,
 * with the member's remark name, join type and owner flag.
 */
package com.privevik.cloud.paascommon.entity;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.Date;

/**
 * 租户成员, 对应表 tenant_member
 */
@Getter
@Setter
public class TenantMember implements Serializable {

    private static final long serialVersionUID = 1L;

    // 成员Id
    private Long memberId;

    // 组织Id
    private Long orgId;

    private Long tenantId;

    private Long userId;

    // 备注名
    private String remarkName;

    // 是否租户创建者, 1 表示是
    private Byte isOwner;

    // 加入方式
    private Byte joinType;

    private Date createdTime;

    private Date modifiedTime;

    private Byte status;

    private Long shardingId;
}
