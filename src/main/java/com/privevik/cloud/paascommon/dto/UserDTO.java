package com.privevik.cloud.paascommon.dto;

import com.privevik.cloud.paascommon.entity.User;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * A user row plus what the user queries attach to it. Every extra field may be null, meaning it
 * was not queried.
 */
@Getter
@Setter
public class UserDTO extends User implements Serializable {

    /**
     * The getter is getIsOwner, so bean introspection and JSON use the name isOwner.
     */
    private Boolean isOwner;

    private Long currentTenantId;
    private String currentTenantName;
    private String currentTenantCode;

    private List<TenantDTO> tenants;
    private List<RoleDTO> roles;
    private List<ResourceDTO> resources;
    //登录应用的权限编码
    private Set<String> permissions;

    //key: 应用编码
    private Map<String, List<RoleDTO>> appRoles;
    //key: 应用编码+版本号, value: 权限编码
    private Map<String, Set<String>> appPermissions;
}
