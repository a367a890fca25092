/*
 * Serializable Lombok bean linking a role, by roleCode and appCode, to one resource of an app
 * version by versionNo and resourceCode.
 */
package com.privevik.cloud.paascommon.entity;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

/**
 * 角色的资源权限, 对应表 role_permission
 */
@Getter
@Setter
public class RolePermission implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long roleResourceId;

    private String roleCode;

    private String appCode;

    private String versionNo;

    private String resourceCode;
}
