/*
 * Serializable Lombok bean for one tenant_order_app row: an application a tenant has opened, with
 * the version opened and who created the row and when.
 */
package com.privevik.cloud.paascommon.entity;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.Date;

/**
 * 租户开通的应用, 对应表 tenant_order_app
 */
@Getter
@Setter
public class TenantOrderApp implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long teamAppId;

    private Long appId;

    private Long tenantId;

    // 开通的应用版本
    private Long versionId;

    private Long createdBy;

    private Date createdTime;

    private Long shardingId;
}
