/*
 * Groups two lists of TenantDTO, one for created and one for joined enterprises, behind plain
 * getters and setters.
 */
package com.privevik.cloud.paascommon.dto;

import java.util.List;

public class UserEnterpriseDTO {

    /**
     * These fields have no access modifier, so classes in the same package can read and assign
     * them without going through the accessors.
     */
    List<TenantDTO> createdEnterprises;

    List<TenantDTO> joinedEnterprises;

    public List<TenantDTO> getCreatedEnterprises() {
        return createdEnterprises;
    }

    public void setCreatedEnterprises(List<TenantDTO> createdEnterprises) {
        this.createdEnterprises = createdEnterprises;
    }

    public List<TenantDTO> getJoinedEnterprises() {
        return joinedEnterprises;
    }

    public void setJoinedEnterprises(List<TenantDTO> joinedEnterprises) {
        this.joinedEnterprises = joinedEnterprises;
    }
}
