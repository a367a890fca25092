package com.privevik.cloud.paascommon.service.tenants;

import com.privevik.cloud.paascommon.service.BaseService;

/**
 * 租户管理的基类
 */
public abstract class TenantsBaseService extends BaseService {
}
