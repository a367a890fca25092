package com.privevik.cloud.paascommon.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * One user_current_tenant row: the tenant a user last worked in. A null tenantId means none.
 */
@Getter
@Setter
public class UserCurrentTenant {

    private Long userId;
    private Long tenantId;
}
