package com.privevik.cloud.paascommon.vo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The menu fields of a ResourceDTO, filled by copying properties by name. Each type equals the
 * ResourceDTO one. children is rebuilt by the callers as SimpleResource nodes; a null list means no
 * children.
 */
@Getter
@Setter
public class SimpleResource {

    private Long resourceId;
    private String resourceName;
    private String resourceCode;
    private String htmlTagId;
    private String url;
    private String icon;
    private String target;
    private Byte resourceType;
    private Byte hidden;
    private Integer listOrder;
    private Long parentId;
    private String parentIds;
    private String appCode;
    private List<SimpleResource> children;
}
