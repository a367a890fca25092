/*
 * Keeps the current user's UserInfo in an InheritableThreadLocal, so code on the same thread, and
 * threads it starts after the value is set, can read it. Each getter returns one field of that
 * object, or null when no user is set on the thread.
 */
package com.privevik.cloud.paascommon.utils;

import com.privevik.cloud.paascommon.entity.UserInfo;

/**
 * @Description 安全工具类
 */
public class SecurityUtils {


    /**
     * A child thread receives the parent's reference at creation time; a value set later on either
     * thread is not shared. On a reused pool thread the value stays until removeUserInfo is
     * called.
     */
    private static InheritableThreadLocal<UserInfo> threadLocalUser = new InheritableThreadLocal<>();

    public static UserInfo getUserInfo() {
        return threadLocalUser.get();
    }

    public static void setUserInfo(UserInfo userInfo) {
        threadLocalUser.set(userInfo);
    }

    public static void removeUserInfo() {
        // Clears only the calling thread's value; threads that already inherited it keep their
        // copy.
        threadLocalUser.remove();
    }

    public static Long getUserId() {
        // Both calls read the same thread's value, so the null check covers the field access.
        return getUserInfo() == null ? null : getUserInfo().getUserId();
    }

    public static Long getCurrentTenantId() {
        return getUserInfo() == null ? null : getUserInfo().getTenantId();
    }

    public static String getUserName() {
        return getUserInfo() == null ? null : getUserInfo().getUserName();
    }

    public static Long getBusiUserId() {
        return getUserInfo() == null ? null : getUserInfo().getBusiUserId();
    }

    public static Long getBusiTenantId() {
        return getUserInfo() == null ? null : getUserInfo().getBusiTenantId();
    }

    public static String getBusiTenantName() {
        return getUserInfo() == null ? null : getUserInfo().getBusiTenantName();
    }

    public static String getTenantName() {
        return getUserInfo() == null ? null : getUserInfo().getTenantName();
    }

    public static Byte getAccountType() {
        return getUserInfo() == null ? null : getUserInfo().getAccountType();
    }

    /**
     * Boolean, so null means either no user or an unset flag.
     */
    public static Boolean getIsOwner() {
        return getUserInfo() == null ? null : getUserInfo().getIsOwner();
    }

    public static String getRealName() {
        return getUserInfo() == null ? null : getUserInfo().getRealName();
    }

    public static String getTenantCode() {
        return getUserInfo() == null ? null : getUserInfo().getTenantCode();
    }

    public static String getReqSource() {
        return getUserInfo() == null ? null : getUserInfo().getReqSource();
    }
}
