/*
 * Models one resource node plus its display and linkage data. The children and resourceItems lists
 * hold further ResourceDTO objects, so a single instance can root a tree, and
 * backendServiceDTOList attaches BackendServiceDTO entries to it. Every accessor reads or writes
 * its field directly, with no copying or validation, so a caller gets back the live lists stored
 * here. Because the class is Serializable, serializing one instance also serializes everything
 * reachable through these lists.
 */
package com.privevik.cloud.paascommon.dto;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;

public class ResourceDTO implements Serializable {

    private Long resourceId;
    private Long appId;
    /**
     * This is a Boolean wrapper, so its accessors are named getIsCurrentApp and setIsCurrentApp.
     * JavaBeans introspection therefore reports the property as isCurrentApp, not currentApp, and
     * the value may be null.
     */
    private Boolean isCurrentApp;
    private Long createdBy;
    private String htmlTagId;
    private String resourceCode;
    private Byte status;
    /**
     * java.sql.Timestamp keeps nanoseconds. Like Date, it is mutable and is shared by reference
     * through its getter and setter.
     */
    private Timestamp createdTime;
    private Long modifiedBy;
    /**
     * Integer rather than int, so an unset order is null, and any code that unboxes it throws
     * NullPointerException on such entries.
     */
    private Integer listOrder;
    private String url;
    private String target;
    private Byte hidden;
    private Byte resourceType;
    /**
     * parentId, parentIds and parentCode are set independently, and no code here keeps them
     * consistent with each other or with the children lists.
     */
    private Long parentId;
    private String parentIds;
    private Timestamp modifiedTime;
    private String resourcePath;
    private String description;
    private String icon;
    private String resourceName;

    /**
     * Default Java serialization walks these lists recursively, so a very deep tree can exhaust
     * the stack during serialization, and every list implementation used must itself be
     * serializable.
     */
    private List<ResourceDTO> children;
    private List<ResourceDTO> resourceItems;

    private String parentName;
    private String appName;
    private String appCode;

    /**
     * BackendServiceDTO also implements Serializable, so entries in this list do not stop an
     * instance from being serialized.
     */
    private List<BackendServiceDTO> backendServiceDTOList;

    private String parentCode;

    private String versionNo;

    public Long getResourceId() {
        return resourceId;
    }

    public Long getAppId() {
        return appId;
    }

    public Boolean getIsCurrentApp() {
        return isCurrentApp;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public String getHtmlTagId() {
        return htmlTagId;
    }

    public String getResourceCode() {
        return resourceCode;
    }

    public Byte getStatus() {
        return status;
    }

    public Timestamp getCreatedTime() {
        return createdTime;
    }

    public Long getModifiedBy() {
        return modifiedBy;
    }

    public Integer getListOrder() {
        return listOrder;
    }

    public String getUrl() {
        return url;
    }

    public String getTarget() {
        return target;
    }

    public Byte getHidden() {
        return hidden;
    }

    public Byte getResourceType() {
        return resourceType;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getParentIds() {
        return parentIds;
    }

    public Timestamp getModifiedTime() {
        return modifiedTime;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public String getResourceName() {
        return resourceName;
    }

    /**
     * Returns the stored list itself, so adding to it changes this node's children; it is null
     * until setChildren is called.
     */
    public List<ResourceDTO> getChildren() {
        return children;
    }

    public List<ResourceDTO> getResourceItems() {
        return resourceItems;
    }

    public String getParentName() {
        return parentName;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppCode() {
        return appCode;
    }

    public List<BackendServiceDTO> getBackendServiceDTOList() {
        return backendServiceDTOList;
    }

    public String getParentCode() {
        return parentCode;
    }

    public String getVersionNo() {
        return versionNo;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public void setIsCurrentApp(Boolean isCurrentApp) {
        this.isCurrentApp = isCurrentApp;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public void setHtmlTagId(String htmlTagId) {
        this.htmlTagId = htmlTagId;
    }

    public void setResourceCode(String resourceCode) {
        this.resourceCode = resourceCode;
    }

    public void setStatus(Byte status) {
        this.status = status;
    }

    public void setCreatedTime(Timestamp createdTime) {
        this.createdTime = createdTime;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public void setListOrder(Integer listOrder) {
        this.listOrder = listOrder;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setHidden(Byte hidden) {
        this.hidden = hidden;
    }

    public void setResourceType(Byte resourceType) {
        this.resourceType = resourceType;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public void setParentIds(String parentIds) {
        this.parentIds = parentIds;
    }

    public void setModifiedTime(Timestamp modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    /**
     * Stores the caller's list reference, so later changes made through that list show up here.
     */
    public void setChildren(List<ResourceDTO> children) {
        this.children = children;
    }

    public void setResourceItems(List<ResourceDTO> resourceItems) {
        this.resourceItems = resourceItems;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public void setBackendServiceDTOList(List<BackendServiceDTO> backendServiceDTOList) {
        this.backendServiceDTOList = backendServiceDTOList;
    }

    public void setParentCode(String parentCode) {
        this.parentCode = parentCode;
    }

    public void setVersionNo(String versionNo) {
        this.versionNo = versionNo;
    }
}
