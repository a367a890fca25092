package com.privevik.cloud.paascommon.vo;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The fields of a TenantDTO that the session keeps, filled by copying properties by name. Each
 * type equals the TenantDTO one.
 */
@Getter
@Setter
public class SimpleTenant implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long tenantId;
    private String tenantName;
    private String tenantCode;
    private Byte tenantType;
    /**
     * The getter is getIsOwner, so bean introspection and JSON use the name isOwner.
     */
    private Boolean isOwner;
}
