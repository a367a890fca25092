package com.privevik.cloud.paascommon.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * One app_version row. appId and resourceId are Long so that equals() against ResourceDTO's Long
 * ids compares values.
 */
@Getter
@Setter
public class SsoAppVersion {

    private Long appVerId;
    private Long versionId;
    private Long appId;
    private String appCode;
    private String versionNo;
    //该版本的应用访问地址
    private String appUrl;
    //该版本的根资源ID
    private Long resourceId;
    private Byte status;
    //是否默认版本
    private Byte isDefault;
}
