package com.privevik.cloud.paascommon.dto;

import com.privevik.cloud.paascommon.entity.AppVersion;

/**
 * One app_version row, as the queries that join sso_app answer it.
 */
public class SsoAppVersion extends AppVersion {

    private static final long serialVersionUID = 1L;
}
