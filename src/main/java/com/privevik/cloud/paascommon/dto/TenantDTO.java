/*
 * Represents a tenant with identity, type, invitation and audit fields, ownership data and a
 * parentId. Its children list of TenantDTO objects lets one instance hold a tree of tenants. Every
 * accessor reads or writes its field directly, so the lists and Dates it returns are the live
 * objects stored here.
 */
package com.privevik.cloud.paascommon.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class TenantDTO implements Serializable {

    /**
     * The fixed serialVersionUID lets older streams still deserialize after compatible field
     * changes; changing the number makes those streams fail with InvalidClassException.
     */
    private static final long serialVersionUID = -6401751834343095794L;

    private Long tenantId;
    private String tenantName;
    private String description;
    private Byte tenantType;
    private String divisionCode;
    private String invitationCode;
    private Long createdBy;
    private Date createdTime;
    private Long modifiedBy;
    private Date modifiedTime;
    /**
     * The Byte wrappers for status and tenantType admit null as well as values from -128 to 127.
     */
    private Byte status;

    private Long shardingId;

    private String owner;

    /**
     * This is a Boolean wrapper, so the accessors are getIsOwner and setIsOwner, and JavaBeans
     * introspection sees a property named isOwner, separate from the owner string.
     */
    private Boolean isOwner;

    private String tenantCode;

    private Long parentId;

    /**
     * Serializing a tenant also serializes this whole subtree recursively, which needs a
     * serializable List implementation. The field may be null.
     */
    private List<TenantDTO> children;

    public Long getTenantId() {
        return tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }

    public String getDescription() {
        return description;
    }

    public Byte getTenantType() {
        return tenantType;
    }

    public String getDivisionCode() {
        return divisionCode;
    }

    public String getInvitationCode() {
        return invitationCode;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public Long getModifiedBy() {
        return modifiedBy;
    }

    public Date getModifiedTime() {
        return modifiedTime;
    }

    public Byte getStatus() {
        return status;
    }

    public Long getShardingId() {
        return shardingId;
    }

    public String getOwner() {
        return owner;
    }

    public Boolean getIsOwner() {
        return isOwner;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public Long getParentId() {
        return parentId;
    }

    /**
     * Returns the stored list, not a copy, so edits through it change this tenant's children.
     */
    public List<TenantDTO> getChildren() {
        return children;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTenantType(Byte tenantType) {
        this.tenantType = tenantType;
    }

    public void setDivisionCode(String divisionCode) {
        this.divisionCode = divisionCode;
    }

    public void setInvitationCode(String invitationCode) {
        this.invitationCode = invitationCode;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setStatus(Byte status) {
        this.status = status;
    }

    public void setShardingId(Long shardingId) {
        this.shardingId = shardingId;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setIsOwner(Boolean isOwner) {
        this.isOwner = isOwner;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public void setChildren(List<TenantDTO> children) {
        this.children = children;
    }
}
