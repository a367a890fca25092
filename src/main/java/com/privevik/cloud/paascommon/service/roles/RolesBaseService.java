package com.privevik.cloud.paascommon.service.roles;

import com.privevik.cloud.paascommon.service.BaseService;

/**
 * 角色管理
 */
public abstract class RolesBaseService extends BaseService {
}
