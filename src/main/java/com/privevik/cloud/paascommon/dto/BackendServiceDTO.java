/*
 * Carries six nullable fields describing a backend service entry, with one plain getter and setter
 * each and no validation, equality or toString logic.
 */
package com.privevik.cloud.paascommon.dto;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java serialization derives one from the class structure, and
 * adding, removing or retyping a field makes older serialized forms fail to deserialize.
 */
public class BackendServiceDTO implements Serializable {

    private Long serviceId;

    private String appCode;

    private String versionNo;

    private String resourceCode;

    private String matchPath;

    private String method;

    public Long getServiceId() {
        return serviceId;
    }

    public String getAppCode() {
        return appCode;
    }

    public String getVersionNo() {
        return versionNo;
    }

    public String getResourceCode() {
        return resourceCode;
    }

    public String getMatchPath() {
        return matchPath;
    }

    public String getMethod() {
        return method;
    }

    /**
     * Setters store whatever they get, null included.
     */
    public void setServiceId(Long serviceId) {
        this.serviceId = serviceId;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public void setVersionNo(String versionNo) {
        this.versionNo = versionNo;
    }

    public void setResourceCode(String resourceCode) {
        this.resourceCode = resourceCode;
    }

    public void setMatchPath(String matchPath) {
        this.matchPath = matchPath;
    }

    public void setMethod(String method) {
        this.method = method;
    }
}
