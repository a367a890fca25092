/*
 * Serializable Lombok bean for one data_resource row, scoped by tenantId and appId and linked to
 * another resource through parentId.
 */
package com.privevik.cloud.paascommon.entity;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.Date;

/**
 * 数据资源, 对应表 data_resource
 */
@Getter
@Setter
public class DataResource implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long resourceId;

    private Long tenantId;

    private Long appId;

    private String resourceCode;

    // 资源类型, 以字符串传入
    private String resourceType;

    private String resourceName;

    private Long parentId;

    private Integer listOrder;

    private String description;

    private Long createdBy;

    private Date createdTime;

    private Long shardingId;
}
