/*
 * Serializable Lombok bean for one role row; roleCode and appCode are the values RolePermission
 * uses to point at a role.
 */
package com.privevik.cloud.paascommon.entity;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

/**
 * 角色, 对应表 role
 */
@Getter
@Setter
public class Role implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long roleId;

    private String roleName;

    // 角色编码
    private String roleCode;

    // 角色所属应用编码
    private String appCode;

    // 所属租户Id, 0 表示公共角色
    private Long tenantId;

    // 状态, 1 表示有效
    private Byte status;
}
