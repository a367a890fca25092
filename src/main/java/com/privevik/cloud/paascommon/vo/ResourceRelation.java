package com.privevik.cloud.paascommon.vo;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Only the ids and the parent links of a resource tree, kept in the HTTP session. Null children
 * mean none were given; the array is stored by reference.
 */
@Getter
@Setter
public class ResourceRelation implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long resourceId;
    private Long parentId;
    private String parentIds;
    private ResourceRelation[] children;
}
