package com.privevik.cloud.paascommon.vo;

import lombok.Getter;
import lombok.Setter;

/**
 * The identifying fields of a RoleDTO, filled by copying properties by name.
 */
@Getter
@Setter
public class SimpleRole {

    private Long roleId;
    private String roleCode;
    private String roleName;
    private String appCode;
}
