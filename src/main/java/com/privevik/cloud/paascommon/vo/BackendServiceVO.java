package com.privevik.cloud.paascommon.vo;

import com.privevik.cloud.paascommon.dto.BackendServiceDTO;

/**
 * One backend_service row as the match rule API answers it. It has BackendServiceDTO's fields, so
 * the answer parses back into that class.
 */
public class BackendServiceVO extends BackendServiceDTO {
}
