package com.privevik.cloud.paascommon.vo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * JSON body of a role grant: the user and the ids of the roles given to it.
 */
@Getter
@Setter
public class RoleAuthVO {

    private Long userId;
    private List<Long> roleIds;
}
