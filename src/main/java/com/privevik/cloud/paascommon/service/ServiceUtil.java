/*
 * Static lookups against the sso_app view and the user table through JDBCPoolUtils, so they join
 * any transaction open on the calling thread.
 */
package com.privevik.cloud.paascommon.service;

import com.privevik.cloud.paascommon.entity.SsoApp;
import com.privevik.cloud.paascommon.entity.User;
import com.privevik.cloud.paascommon.utils.JDBCPoolUtils;

import java.util.List;

/**
 * 服务共用的应用和用户查询. 状态为 2 的用户已删除, 不会返回
 */
public class ServiceUtil {

    /**
     * With several active apps under one code the first row wins, and the query has no ORDER BY,
     * so the database decides the order.
     */
    public static SsoApp findAppByAppCode(String appCode) {
        List<SsoApp> apps = findByAppCode(appCode);
        return apps.isEmpty() ? null : apps.get(0);
    }

    public static List<SsoApp> findByAppCode(String appCode) {
        String sql = "SELECT * FROM sso_app WHERE app_code = ? AND status = ?";
        return JDBCPoolUtils.queryForList(sql, new Object[]{appCode, (byte) 1}, SsoApp.class);
    }

    /**
     * queryForObject keeps only the first row, so a user name stored twice yields one of the
     * matches; none gives null.
     */
    public static User findUserByName(String userName) {
        String sql = "SELECT * FROM user WHERE user_name = ? AND status != ?";
        return JDBCPoolUtils.queryForObject(sql, new Object[]{userName, (byte) 2}, User.class);
    }

    public static User findUserByid(Long userId) {
        String sql = "SELECT * FROM user WHERE user_id = ? AND status != ?";
        return JDBCPoolUtils.queryForObject(sql, new Object[]{userId, (byte) 2}, User.class);
    }
}
