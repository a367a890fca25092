/*
 * Extends Role with an app name, an app code and an authorisation count, adding accessors for the
 * name and the count.
 */
package com.privevik.cloud.paascommon.dto;

import com.privevik.cloud.paascommon.entity.Role;

import java.io.Serializable;

public class RoleDTO extends Role implements Serializable {

    private Long roleId;
    private String roleName;
    private String roleCode;
    //角色所属应用名称
    private String appName;
    private String appCode;
    //角色已有授权数量
    private Long authCount;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Long getAuthCount() {
        return authCount;
    }

    public void setAuthCount(Long authCount) {
        this.authCount = authCount;
    }

    /**
     * Overrides Role's getter, so even through a Role reference, dynamic dispatch returns this
     * class's appCode field, which is set only through the override below.
     */
    @Override
    public String getAppCode() {
        return appCode;
    }

    @Override
    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }
}
