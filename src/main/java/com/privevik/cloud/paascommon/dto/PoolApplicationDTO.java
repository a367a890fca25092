/*
 * Holds a pool code, app code, version and service URL as strings, filled through setters and read
 * back through getters with no checks.
 */
package com.privevik.cloud.paascommon.dto;

/**
 * It does not implement Serializable, so Java serialization of an object graph that contains one
 * fails with NotSerializableException.
 */
public class PoolApplicationDTO {

    /** 资源池ID */
    private String poolCode;
    /** 应用ID */
    private String appCode;
    /**应用版本 */
    private String versionNo;
    /** 应用访问地址 */
    private String serviceUrl;

    public void setPoolCode(String poolCode) {
        this.poolCode = poolCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public void setVersionNo(String versionNo) {
        this.versionNo = versionNo;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getPoolCode() {
        return poolCode;
    }

    public String getAppCode() {
        return appCode;
    }

    public String getVersionNo() {
        return versionNo;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }
}
