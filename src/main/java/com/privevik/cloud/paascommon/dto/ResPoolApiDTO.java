/*
 * Describes a resource pool with id, code, name, type, status, audit fields and a service URL,
 * each exposed by a plain getter and setter. It is not Serializable and defines no equals or
 * hashCode, so instances compare by identity.
 */
package com.privevik.cloud.paascommon.dto;

import java.util.Date;

public class ResPoolApiDTO {

    private Long resPoolId;

    private String resPoolCode;

    private String resPoolName;

    /**
     * Type and status use the Byte wrapper, so null can mean unset, and any set value lies in -128
     * to 127.
     */
    private Byte resPoolType;

    private Byte status;

    /**
     * Date is mutable and the accessors pass the same instance in and out, so changing a Date
     * after setCreatedTime, or after getCreatedTime, also changes this object's value.
     */
    private Date createdTime;

    private Long createdBy;

    private Date modifiedTime;

    private Long modifiedBy;
    private String serviceUrl;

    public Long getResPoolId() {
        return resPoolId;
    }


    public String getResPoolCode() {
        return resPoolCode;
    }

    public String getResPoolName() {
        return resPoolName;
    }

    public Byte getResPoolType() {
        return resPoolType;
    }

    public Byte getStatus() {
        return status;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public Date getModifiedTime() {
        return modifiedTime;
    }

    public Long getModifiedBy() {
        return modifiedBy;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setResPoolId(Long resPoolId) {
        this.resPoolId = resPoolId;
    }

    public void setResPoolCode(String resPoolCode) {
        this.resPoolCode = resPoolCode;
    }

    public void setResPoolName(String resPoolName) {
        this.resPoolName = resPoolName;
    }

    public void setResPoolType(Byte resPoolType) {
        this.resPoolType = resPoolType;
    }

    public void setStatus(Byte status) {
        this.status = status;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }
}
