/*
 * Holds an id-indexed map of resources, loaded from IamService with app type "0" when the class is
 * initialized, and turns a relation tree that carries only ids and parent links into a full
 * SimpleResource tree. construct looks up each node by id, copies it, applies the relation's
 * parent fields and recurses into the children. load builds a new map and swaps the volatile
 * reference, so reloadData can run while construct is reading.
 */
package com.privevik.cloud.paascommon.utils;

import com.privevik.cloud.paascommon.dto.ResourceDTO;
import com.privevik.cloud.paascommon.service.remote.IamService;
import com.privevik.cloud.paascommon.vo.ResourceRelation;
import com.privevik.cloud.paascommon.vo.SimpleResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 维护一份内存中的资源数据，用于根据资源关系填充完整的资源信息。
 */
public class ResourceUtils {
    
    private Byte appType;
    
    private static volatile Map<Long, SimpleResource> resourceMap;
    
    static {
        reloadData();
    }
    
    public static void load(List<ResourceDTO> resources) {
        Map<Long, SimpleResource> newResourceMap = new HashMap<>();
        // A null list leaves an empty map, so construct then returns null for every id.
        if (resources != null) {
            for (ResourceDTO resourceDTO : resources) {
                // If an id appears twice, the later resource wins; simplify also carries over each
                // resource's nested children.
                newResourceMap.put(resourceDTO.getResourceId(), SimplifyUtils.simplify(resourceDTO));
            }
        }
        resourceMap = newResourceMap;
    }

    public static void reloadData() {
        List<ResourceDTO> dataList = IamService.getAppTypeResources("0");
        load(dataList);
    }
    
    private static SimpleResource clone(SimpleResource orig) {
        SimpleResource simpleResource = new SimpleResource();
        // The copy takes the per-relation parent fields and children, so the cached entry stays
        // unchanged across calls.
        BeanUtils.copyProperties(orig, simpleResource);
        return simpleResource;
    }

    /**
     * 构造简化的资源树。传入的资源树只包含资源关系
     * （对应type为ResourceRelation的参数），需要通过该方法自动填充资源信息。
     *
     * @param resourceRelation 用户被授权的资源关系
     * @return 完整的简化的资源树
     */
    public static SimpleResource construct(ResourceRelation resourceRelation) {
        if (resourceMap == null || resourceRelation == null) {
            return null;
        }
        SimpleResource orig = resourceMap.get(resourceRelation.getResourceId());
        if (orig == null) {
            // An unknown id yields null, and the parent's loop skips it, so that node's whole
            // subtree is dropped.
            return null;
        }
        SimpleResource simpleResource = clone(orig);
        simpleResource.setParentId(resourceRelation.getParentId());
        simpleResource.setParentIds(resourceRelation.getParentIds());
        // Children are replaced only when the relation lists them; otherwise whatever the copy
        // carried over stays.
        if (resourceRelation.getChildren() != null) {
            List<SimpleResource> children = new ArrayList<>();
            simpleResource.setChildren(children);
            for (ResourceRelation childRelation : resourceRelation.getChildren()) {
                SimpleResource child = construct(childRelation);
                if (child != null) {
                    children.add(child);
                }
            }
        }
        return simpleResource;
    }
    
}
