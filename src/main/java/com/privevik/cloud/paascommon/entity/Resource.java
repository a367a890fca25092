/*
 * Serializable Lombok bean for one resource (menu) row, tied to an app version by appCode and
 * versionNo and placed in a tree by parentId, parentIds and parentCode.
 */
package com.privevik.cloud.paascommon.entity;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.Date;

/**
 * 资源(菜单), 对应表 resource
 */
@Getter
@Setter
public class Resource implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long resourceId;

    private String appCode;

    private String versionNo;

    // 资源编码
    private String resourceCode;

    private String resourceName;

    private Byte resourceType;

    /**
     * The direct parent only; parentIds holds the whole ancestor chain.
     */
    private Long parentId;

    // 祖先Id列表, 以逗号分隔
    private String parentIds;

    private String parentCode;

    private String resourcePath;

    private String url;

    private String target;

    private String icon;

    private Byte hidden;

    // 是否需要授权, 0 表示无需授权
    private Byte authRequired;

    private Byte status;

    private Integer listOrder;

    private String description;

    private Long createdBy;

    private Date createdTime;

    private Long modifiedBy;

    private Date modifiedTime;
}
