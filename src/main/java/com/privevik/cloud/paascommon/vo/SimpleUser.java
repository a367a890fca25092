package com.privevik.cloud.paascommon.vo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * The logged-in user as the HTTP session keeps it. Its scalar fields are filled by copying a
 * UserDTO's properties by name, so they have the UserDTO types. It has no roles, resources or
 * permissions property: those names hold other types in UserDTO.
 */
@Getter
@Setter
public class SimpleUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private String userName;
    private String realName;
    private Byte accountType;

    private Long currentTenantId;
    private String currentTenantName;
    private String currentTenantCode;
    /**
     * The getter is getIsOwner, so bean introspection and JSON use the name isOwner.
     */
    private Boolean isOwner;

    //业务用户ID
    private Long busiUserId;

    private List<SimpleTenant> tenants;

    //key: 应用编码+版本号, value: 权限编码
    private Map<String, Set<String>> permissionsMap;

    /**
     * key: 应用编码, value: 该应用被授权的资源关系树. Never null; it has no setter, so copying
     * properties leaves it alone.
     */
    @Setter(lombok.AccessLevel.NONE)
    private Map<String, ResourceRelation> appResources = new HashMap<>();

    /**
     * Stores the tree of one application, replacing any tree stored before under that code.
     */
    public void putAppResources(String appCode, ResourceRelation resourceRelation) {
        appResources.put(appCode, resourceRelation);
    }

    /**
     * Returns null when nothing is stored under the code.
     */
    public ResourceRelation getAppResources(String appCode) {
        return appResources.get(appCode);
    }
}
