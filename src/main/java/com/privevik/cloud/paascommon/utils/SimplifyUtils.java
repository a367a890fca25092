/*
 * Converts IAM DTOs into smaller in-memory objects by property copying, recursing through resource
 * children. extractRelation keeps only the ids and parent links of a resource tree, and
 * simplify(UserDTO) stores a user's resources in that relation form, keyed by app code, for
 * ResourceUtils.construct to expand later against its cached resources.
 */
package com.privevik.cloud.paascommon.utils;

import com.privevik.cloud.paascommon.dto.ResourceDTO;
import com.privevik.cloud.paascommon.dto.RoleDTO;
import com.privevik.cloud.paascommon.dto.TenantDTO;
import com.privevik.cloud.paascommon.dto.UserDTO;
import com.privevik.cloud.paascommon.vo.ResourceRelation;
import com.privevik.cloud.paascommon.vo.SimpleResource;
import com.privevik.cloud.paascommon.vo.SimpleRole;
import com.privevik.cloud.paascommon.vo.SimpleTenant;
import com.privevik.cloud.paascommon.vo.SimpleUser;

import java.util.ArrayList;
import java.util.List;

/**
 * 将DTO对象转换成内存中使用的简单对象，避免在内存中放太多的数据；同时提供关键操作的方法，包括资源的转换等
 */
public class SimplifyUtils {
    
    /**
     * Passed to toArray so the result has the ResourceRelation element type; for an empty list
     * this shared array itself is returned.
     */
    private static final ResourceRelation[] RESOURCE_RELATION_EMPTY_ARRAY = new ResourceRelation[0];
    
    public static SimpleTenant simplify(TenantDTO tenantDTO) {
        SimpleTenant simpleTenant = new SimpleTenant();
        BeanUtils.copyProperties(tenantDTO, simpleTenant);
        return simpleTenant;
    }
    
    public static SimpleRole simplify(RoleDTO roleDTO) {
        SimpleRole simpleRole = new SimpleRole();
        BeanUtils.copyProperties(roleDTO, simpleRole);
        return simpleRole;
    }
    
    public static SimpleResource simplify(ResourceDTO resourceDTO) {
        SimpleResource simpleResource = new SimpleResource();
        // children and resourceItems are named as extra arguments to the copy; children is then
        // rebuilt here as SimpleResource objects, and resourceItems is not set.
        BeanUtils.copyProperties(resourceDTO, simpleResource, "children", "resourceItems");
        // Null children leave the field unset, while an empty list gives an empty children list.
        if (resourceDTO.getChildren() != null) {
            List<SimpleResource> children = new ArrayList<>();
            simpleResource.setChildren(children);
            for (ResourceDTO child : resourceDTO.getChildren()) {
                children.add(simplify(child));
            }
        }
        return simpleResource;
    }
    
    /**
     * 提取资源关系，只保留ID及父子关系
     *
     * @param resourceDTO 资源对象
     * @return 资源关系
     */
    public static ResourceRelation extractRelation(ResourceDTO resourceDTO) {
        ResourceRelation resourceRelation = new ResourceRelation();
        resourceRelation.setResourceId(resourceDTO.getResourceId());
        resourceRelation.setParentId(resourceDTO.getParentId());
        resourceRelation.setParentIds(resourceDTO.getParentIds());
        // Children are converted depth first; a node with null children keeps no children array.
        if (resourceDTO.getChildren() != null) {
            List<ResourceRelation> children = new ArrayList<>();
            for (ResourceDTO child : resourceDTO.getChildren()) {
                children.add(extractRelation(child));
            }
            resourceRelation.setChildren(children.toArray(RESOURCE_RELATION_EMPTY_ARRAY));
        }
        return resourceRelation;
    }
    
    public static SimpleUser simplify(UserDTO userDTO) {
        SimpleUser simpleUser = new SimpleUser();
        // tenants is rebuilt below as SimpleTenant objects, and appPermissions is set separately
        // through setPermissionsMap.
        BeanUtils.copyProperties(userDTO, simpleUser, "tenants", "appRoles", "appPermissions");
        if (userDTO.getTenants() != null) {
            List<SimpleTenant> tenants = new ArrayList<>();
            simpleUser.setTenants(tenants);
            for (TenantDTO tenantDTO : userDTO.getTenants()) {
                tenants.add(simplify(tenantDTO));
            }
        }
        if (userDTO.getAppPermissions() != null) {
            // The DTO's permission map is handed over as it is, not converted.
            simpleUser.setPermissionsMap(userDTO.getAppPermissions());
        }
        if (userDTO.getResources() != null) {
            for (ResourceDTO resourceDTO : userDTO.getResources()) {
                // Each top-level resource is reduced to its relation tree and filed under its own
                // app code.
                simpleUser.putAppResources(resourceDTO.getAppCode(), extractRelation(resourceDTO));
            }
        }
        return simpleUser;
    }
}
