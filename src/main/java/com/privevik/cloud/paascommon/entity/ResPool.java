package com.privevik.cloud.paascommon.entity;

import com.privevik.cloud.paascommon.dto.ResPoolApiDTO;

import java.io.Serializable;

/**
 * 资源池, 对应表 res_pool. 字段同 ResPoolApiDTO, IamService.getRegionRouteInfo 按该类读回
 */
public class ResPool extends ResPoolApiDTO implements Serializable {

    private static final long serialVersionUID = 1L;
}
