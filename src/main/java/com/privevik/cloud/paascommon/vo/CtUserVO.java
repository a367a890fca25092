package com.privevik.cloud.paascommon.vo;

import lombok.Getter;
import lombok.Setter;

/**
 * Answer of the Ctyun user sync: the local user and tenant of a Ctyun account. Either may be null.
 */
@Getter
@Setter
public class CtUserVO {

    private Long userId;
    private Long tenantId;
}
