package com.privevik.cloud.paascommon.vo;

import lombok.Getter;
import lombok.Setter;

/**
 * One backend_service row as the match rule API answers it. The names match BackendServiceDTO, so
 * the answer parses back into that class.
 */
@Getter
@Setter
public class BackendServiceVO {

    private Long serviceId;
    private String appCode;
    private String versionNo;
    private String resourceCode;
    private String matchPath;
    private String method;
}
