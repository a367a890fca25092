package com.privevik.cloud.paascommon.entity;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.Date;

/**
 * 资源池, 对应表 res_pool
 */
@Getter
@Setter
public class ResPool implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long resPoolId;

    // 资源池编码
    private String resPoolCode;

    private String resPoolName;

    private Byte resPoolType;

    // 状态, 1 表示有效
    private Byte status;

    private Date createdTime;

    private Long createdBy;

    private Date modifiedTime;

    private Long modifiedBy;

    // 资源池服务地址
    private String serviceUrl;
}
