package com.privevik.cloud.paascommon.vo;

import lombok.Getter;
import lombok.Setter;

/**
 * JSON body of the Ctyun user sync request.
 */
@Getter
@Setter
public class CtyunOpenVO {

    private String appCode;
    //天翼云用户ID
    private String ctUserId;
}
