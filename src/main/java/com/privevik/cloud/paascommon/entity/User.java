/*
 * Serializable Lombok bean for one user row, holding login data, contact details with their
 * verification flags, a validity window and audit fields. UserDTO extends it with tenants, roles
 * and permissions, and ServiceUtil fills it while skipping rows whose status is 2.
 */
package com.privevik.cloud.paascommon.entity;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.Date;

/**
 * 用户, 对应表 user
 */
@Getter
@Setter
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    // 用户Id
    private Long userId;

    // 账号类型
    private Byte accountType;

    // 用户名
    private String userName;

    // 头像
    private String avatar;

    // 真实姓名
    private String realName;

    // 加密后的密码
    private String userPwd;

    // 密码盐
    private String salt;

    // 手机号
    private String mobilephone;

    // 邮箱
    private String email;

    // 有效期开始时间
    private Date validStartTime;

    // 有效期结束时间
    private Date validEndTime;

    // 邮箱是否已验证
    private Byte emailVerify;

    // 手机号是否已验证
    private Byte mobilephoneVerify;

    // 状态, 2 表示已删除
    private Byte status;

    private Date createdTime;

    private Long createdBy;

    private Date modifiedTime;

    private Long modifiedBy;

    // 最后登录时间
    private Date lastLoginTime;

    private Long shardingId;
}
