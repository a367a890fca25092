/*
 * Shared data-access helpers for the user-management services. Each helper builds a parameterized
 * SQL string and a matching parameter list, then passes both to JDBCPoolUtils. The selective
 * insert and update methods walk an entity's getters in a fixed column order. They add a column
 * and a placeholder only for non-null values, so fields left null are left out of the statement.
 * The phone and email lookups can exclude one user id. The remaining methods insert user-role
 * links in one multi-row statement or delete every row for a user from a link table. The class
 * keeps no state of its own; subclasses call these helpers from their request handling.
 */
package com.privevik.cloud.paascommon.service.usermgr;

import com.privevik.cloud.paascommon.entity.Tenant;
import com.privevik.cloud.paascommon.entity.TenantMember;
import com.privevik.cloud.paascommon.entity.TenantOrderApp;
import com.privevik.cloud.paascommon.entity.User;
import com.privevik.cloud.paascommon.service.BaseService;
import com.privevik.cloud.paascommon.utils.JDBCPoolUtils;
import com.privevik.cloud.paascommon.utils.SecurityUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class UserBaseService extends BaseService {

    //查找mobilephone
    protected List<User> getUserByMobilephone(Long userId, String userMobilephone) {
        List<Object> params = new ArrayList<>();
        // Rows are selected whole and mapped onto User by queryForList.
        StringBuilder sqlStr = new StringBuilder("select * from user where mobilephone = ?");
        params.add(userMobilephone);
        // When userId is non-null, a second condition leaves that user's own row out of the match.
        // Its value is added after the phone so the two placeholders bind in order. A null userId
        // matches every user with that number.
        if (userId != null) {
            sqlStr.append("and user_id != ?");
            params.add(userId);
        }
        // The list from queryForList is returned as is.
        return JDBCPoolUtils.queryForList(sqlStr.toString(), params.toArray(), User.class);
    }

    //查找email
    protected List<User> getUserByEmail(Long userId, String userEmail) {
        List<Object> params = new ArrayList<>();
        StringBuilder sqlStr = new StringBuilder("select * from user where email = ?");
        params.add(userEmail);
        // Same exclusion rule as the phone lookup: userId is bound second, after the email.
        if (userId != null) {
            sqlStr.append("and user_id != ?");
            params.add(userId);
        }
        return JDBCPoolUtils.queryForList(sqlStr.toString(), params.toArray(), User.class);
    }

    /**
     * Builds an INSERT for the user table from the non-null fields only. The column list, the
     * placeholder list and params grow in step, so the n-th column always pairs with the n-th ?
     * and the n-th value.
     */
    protected Long insertSelective_userDao(User user) {
        // Both builders start empty; the order of the checks below fixes the order of columns and
        // values in the statement.
        StringBuilder sqlKey = new StringBuilder("");
        StringBuilder sqlValue = new StringBuilder("");
        List<Object> params = new ArrayList<>();
        if (user.getUserId() != null) {
            sqlKey.append("user_id,");
            sqlValue.append("?,");
            params.add(user.getUserId());
        }
        if (user.getAccountType() != null) {
            sqlKey.append("account_type,");
            sqlValue.append("?,");
            params.add(user.getAccountType());
        }
        if (user.getUserName() != null) {
            sqlKey.append("user_name,");
            sqlValue.append("?,");
            params.add(user.getUserName());
        }
        if (user.getAvatar() != null) {
            sqlKey.append("avatar,");
            sqlValue.append("?,");
            params.add(user.getAvatar());
        }
        if (user.getRealName() != null) {
            sqlKey.append("real_name,");
            sqlValue.append("?,");
            params.add(user.getRealName());
        }
        if (user.getUserPwd() != null) {
            sqlKey.append("user_pwd,");
            sqlValue.append("?,");
            params.add(user.getUserPwd());
        }
        if (user.getSalt() != null) {
            sqlKey.append("salt,");
            sqlValue.append("?,");
            params.add(user.getSalt());
        }
        if (user.getMobilephone() != null) {
            sqlKey.append("mobilephone,");
            sqlValue.append("?,");
            params.add(user.getMobilephone());
        }
        if (user.getEmail() != null) {
            sqlKey.append("email,");
            sqlValue.append("?,");
            params.add(user.getEmail());
        }
        if (user.getValidStartTime() != null) {
            sqlKey.append("valid_start_time,");
            sqlValue.append("?,");
            params.add(user.getValidStartTime());
        }
        if (user.getValidEndTime() != null) {
            sqlKey.append("valid_end_time,");
            sqlValue.append("?,");
            params.add(user.getValidEndTime());
        }
        if (user.getEmailVerify() != null) {
            sqlKey.append("email_verify,");
            sqlValue.append("?,");
            params.add(user.getEmailVerify());
        }
        if (user.getMobilephoneVerify() != null) {
            sqlKey.append("mobilephone_verify,");
            sqlValue.append("?,");
            params.add(user.getMobilephoneVerify());
        }
        if (user.getStatus() != null) {
            sqlKey.append("status,");
            sqlValue.append("?,");
            params.add(user.getStatus());
        }
        if (user.getCreatedTime() != null) {
            sqlKey.append("created_time,");
            sqlValue.append("?,");
            params.add(user.getCreatedTime());
        }
        if (user.getCreatedBy() != null) {
            sqlKey.append("created_by,");
            sqlValue.append("?,");
            params.add(user.getCreatedBy());
        }
        if (user.getModifiedTime() != null) {
            sqlKey.append("modified_time,");
            sqlValue.append("?,");
            params.add(user.getModifiedTime());
        }
        if (user.getModifiedBy() != null) {
            sqlKey.append("modified_by,");
            sqlValue.append("?,");
            params.add(user.getModifiedBy());
        }
        if (user.getLastLoginTime() != null) {
            sqlKey.append("last_login_time,");
            sqlValue.append("?,");
            params.add(user.getLastLoginTime());
        }
        // sharding_id is the last candidate column and is appended without a trailing comma, so it
        // closes both lists. When it is absent, both lists end in a comma that the else branch
        // strips.
        if (user.getShardingId() != null) {
            sqlKey.append("sharding_id");
            sqlValue.append("?");
            params.add(user.getShardingId());
        } else if (params.size() > 0) {
            // Example: with only userName and email set, "user_name,email," and "?,?," become
            // "user_name,email" and "?,?" before the statement is assembled.
            sqlKey = new StringBuilder(sqlKey.substring(0, sqlKey.length() - 1));
            sqlValue = new StringBuilder(sqlValue.substring(0, sqlValue.length() - 1));
        }
        // With sharding_id also set, the lists end in "...,sharding_id" and "...,?" and need no
        // trimming.
        StringBuilder sqlStr = new StringBuilder("insert into user (" + sqlKey + ") values (" + sqlValue + ")");

        Long result = JDBCPoolUtils.insert(sqlStr.toString(), params.toArray());
        // A null from insert becomes 0L, so callers never get null back.
        return result!=null? result:0L;
    }

    /**
     * Builds UPDATE user SET ... WHERE user_id = ? from the non-null fields and returns the int
     * from JDBCPoolUtils.update. userId itself never appears in the SET list; it is used only as
     * the key.
     */
    protected int updateByPrimaryKeySelective(User user) {
        StringBuilder sqlKeys = new StringBuilder("");
        List<Object> params = new ArrayList<>();
        // Each SET fragment carries its own placeholder and comma, and its value is added to
        // params in the same step, so the two stay aligned.
        if (user.getAccountType() != null) {
            sqlKeys.append("account_type = ?,");
            params.add(user.getAccountType());
        }
        if (user.getUserName() != null) {
            sqlKeys.append("user_name = ?,");
            params.add(user.getUserName());
        }
        if (user.getAvatar() != null) {
            sqlKeys.append("avatar = ?,");
            params.add(user.getAvatar());
        }
        if (user.getRealName() != null) {
            sqlKeys.append("real_name = ?,");
            params.add(user.getRealName());
        }
        if (user.getUserPwd() != null) {
            sqlKeys.append("user_pwd = ?,");
            params.add(user.getUserPwd());
        }
        if (user.getSalt() != null) {
            sqlKeys.append("salt = ?,");
            params.add(user.getSalt());
        }
        if (user.getMobilephone() != null) {
            sqlKeys.append("mobilephone = ?,");
            params.add(user.getMobilephone());
        }
        if (user.getEmail() != null) {
            sqlKeys.append("email = ?,");
            params.add(user.getEmail());
        }
        if (user.getValidStartTime() != null) {
            sqlKeys.append("valid_start_time = ?,");
            params.add(user.getValidStartTime());
        }
        if (user.getValidEndTime() != null) {
            sqlKeys.append("valid_end_time = ?,");
            params.add(user.getValidEndTime());
        }
        if (user.getEmailVerify() != null) {
            sqlKeys.append("email_verify = ?,");
            params.add(user.getEmailVerify());
        }
        if (user.getMobilephoneVerify() != null) {
            sqlKeys.append("mobilephone_verify = ?,");
            params.add(user.getMobilephoneVerify());
        }
        if (user.getStatus() != null) {
            sqlKeys.append("status = ?,");
            params.add(user.getStatus());
        }
        if (user.getCreatedTime() != null) {
            sqlKeys.append("created_time = ?,");
            params.add(user.getCreatedTime());
        }
        if (user.getCreatedBy() != null) {
            sqlKeys.append("created_by = ?,");
            params.add(user.getCreatedBy());
        }
        if (user.getModifiedTime() != null) {
            sqlKeys.append("modified_time = ?,");
            params.add(user.getModifiedTime());
        }
        if (user.getModifiedBy() != null) {
            sqlKeys.append("modified_by = ?,");
            params.add(user.getModifiedBy());
        }
        if (user.getLastLoginTime() != null) {
            sqlKeys.append("last_login_time = ?,");
            params.add(user.getLastLoginTime());
        }
        if (user.getShardingId() != null) {
            sqlKeys.append("sharding_id = ?");
            params.add(user.getShardingId());
        } else if (params.size() > 0) {
            sqlKeys = new StringBuilder(sqlKeys.substring(0, sqlKeys.length() - 1));
        }

        StringBuilder sqlStr = new StringBuilder("update user set ");
        sqlStr.append(sqlKeys);
        sqlStr.append(" where user_id = ?");
        // The key value is added after all SET values because its placeholder comes last in the
        // statement. For example, setting status and modifiedBy gives params [status, modifiedBy,
        // userId].
        params.add(user.getUserId());
        return JDBCPoolUtils.update(sqlStr.toString(), params.toArray());
    }

    /**
     * Same selective-insert pattern for the tenant table. Columns follow the order tenant_id,
     * tenant_name, description, tenant_type, created_by, created_time, modified_time, status,
     * sharding_id.
     */
    protected int insertSelective_tenantDao(Tenant tenant) {
        StringBuilder sqlKey = new StringBuilder("");
        StringBuilder sqlValue = new StringBuilder("");
        List<Object> params = new ArrayList<>();
        if (tenant.getTenantId() != null) {
            sqlKey.append("tenant_id,");
            sqlValue.append("?,");
            params.add(tenant.getTenantId());
        }
        if (tenant.getTenantName() != null) {
            sqlKey.append("tenant_name,");
            sqlValue.append("?,");
            params.add(tenant.getTenantName());
        }
        if (tenant.getDescription() != null) {
            sqlKey.append("description,");
            sqlValue.append("?,");
            params.add(tenant.getDescription());
        }
        if (tenant.getTenantType() != null) {
            sqlKey.append("tenant_type,");
            sqlValue.append("?,");
            params.add(tenant.getTenantType());
        }
        if (tenant.getCreatedBy() != null) {
            sqlKey.append("created_by,");
            sqlValue.append("?,");
            params.add(tenant.getCreatedBy());
        }
        if (tenant.getCreatedTime() != null) {
            sqlKey.append("created_time,");
            sqlValue.append("?,");
            params.add(tenant.getCreatedTime());
        }
        if (tenant.getModifiedTime() != null) {
            sqlKey.append("modified_time,");
            sqlValue.append("?,");
            params.add(tenant.getModifiedTime());
        }
        if (tenant.getStatus() != null) {
            sqlKey.append("status,");
            sqlValue.append("?,");
            params.add(tenant.getStatus());
        }
        if (tenant.getShardingId() != null) {
            sqlKey.append("sharding_id");
            sqlValue.append("?");
            params.add(tenant.getShardingId());
        } else if (params.size() > 0) {
            sqlKey = new StringBuilder(sqlKey.substring(0, sqlKey.length() - 1));
            sqlValue = new StringBuilder(sqlValue.substring(0, sqlValue.length() - 1));
        }

        StringBuilder sqlStr = new StringBuilder("insert into tenant (" + sqlKey + ") values (" + sqlValue + ")");
        Long result = JDBCPoolUtils.insert(sqlStr.toString(), params.toArray());
        // The Long from insert is narrowed through its decimal string; a value outside int range
        // makes parseInt throw NumberFormatException.
        return Integer.parseInt(result.toString());
    }

    /**
     * Same selective-insert pattern for tenant_member; is_owner and join_type are written only
     * when set.
     */
    protected int insertSelective_tenantMemberDao(TenantMember tenantMember) {
        StringBuilder sqlKey = new StringBuilder("");
        StringBuilder sqlValue = new StringBuilder("");
        List<Object> params = new ArrayList<>();
        if (tenantMember.getMemberId() != null) {
            sqlKey.append("member_id,");
            sqlValue.append("?,");
            params.add(tenantMember.getMemberId());
        }
        if (tenantMember.getOrgId() != null) {
            sqlKey.append("org_id,");
            sqlValue.append("?,");
            params.add(tenantMember.getOrgId());
        }
        if (tenantMember.getTenantId() != null) {
            sqlKey.append("tenant_id,");
            sqlValue.append("?,");
            params.add(tenantMember.getTenantId());
        }
        if (tenantMember.getUserId() != null) {
            sqlKey.append("user_id,");
            sqlValue.append("?,");
            params.add(tenantMember.getUserId());
        }
        if (tenantMember.getRemarkName() != null) {
            sqlKey.append("remark_name,");
            sqlValue.append("?,");
            params.add(tenantMember.getRemarkName());
        }
        if (tenantMember.getIsOwner() != null) {
            sqlKey.append("is_owner,");
            sqlValue.append("?,");
            params.add(tenantMember.getIsOwner());
        }
        if (tenantMember.getJoinType() != null) {
            sqlKey.append("join_type,");
            sqlValue.append("?,");
            params.add(tenantMember.getJoinType());
        }
        if (tenantMember.getCreatedTime() != null) {
            sqlKey.append("created_time,");
            sqlValue.append("?,");
            params.add(tenantMember.getCreatedTime());
        }
        if (tenantMember.getModifiedTime() != null) {
            sqlKey.append("modified_time,");
            sqlValue.append("?,");
            params.add(tenantMember.getModifiedTime());
        }
        if (tenantMember.getStatus() != null) {
            sqlKey.append("status,");
            sqlValue.append("?,");
            params.add(tenantMember.getStatus());
        }
        if (tenantMember.getShardingId() != null) {
            sqlKey.append("sharding_id");
            sqlValue.append("?");
            params.add(tenantMember.getShardingId());
        } else if (params.size() > 0) {
            sqlKey = new StringBuilder(sqlKey.substring(0, sqlKey.length() - 1));
            sqlValue = new StringBuilder(sqlValue.substring(0, sqlValue.length() - 1));
        }

        StringBuilder sqlStr = new StringBuilder("insert into tenant_member (" + sqlKey + ") values (" + sqlValue + ")");
        Long result = JDBCPoolUtils.insert(sqlStr.toString(), params.toArray());
        // Same narrowing as the tenant insert; a result beyond int range throws
        // NumberFormatException.
        return Integer.parseInt(result.toString());
    }

    /**
     * Same selective-insert pattern for tenant_order_app, ending with the same sharding_id rule.
     */
    protected int insertSelective_tenantOrderAppDao(TenantOrderApp tenantOrderApp) {
        StringBuilder sqlKey = new StringBuilder("");
        StringBuilder sqlValue = new StringBuilder("");
        List<Object> params = new ArrayList<>();
        if (tenantOrderApp.getTeamAppId() != null) {
            sqlKey.append("team_app_id,");
            sqlValue.append("?,");
            params.add(tenantOrderApp.getTeamAppId());
        }
        if (tenantOrderApp.getAppId() != null) {
            sqlKey.append("app_id,");
            sqlValue.append("?,");
            params.add(tenantOrderApp.getAppId());
        }
        if (tenantOrderApp.getTenantId() != null) {
            sqlKey.append("tenant_id,");
            sqlValue.append("?,");
            params.add(tenantOrderApp.getTenantId());
        }
        if (tenantOrderApp.getVersionId() != null) {
            sqlKey.append("version_id,");
            sqlValue.append("?,");
            params.add(tenantOrderApp.getVersionId());
        }
        if (tenantOrderApp.getCreatedBy() != null) {
            sqlKey.append("created_by,");
            sqlValue.append("?,");
            params.add(tenantOrderApp.getCreatedBy());
        }
        if (tenantOrderApp.getCreatedTime() != null) {
            sqlKey.append("created_time,");
            sqlValue.append("?,");
            params.add(tenantOrderApp.getCreatedTime());
        }
        if (tenantOrderApp.getShardingId() != null) {
            sqlKey.append("sharding_id");
            sqlValue.append("?");
            params.add(tenantOrderApp.getShardingId());
        } else if (params.size() > 0) {
            sqlKey = new StringBuilder(sqlKey.substring(0, sqlKey.length() - 1));
            sqlValue = new StringBuilder(sqlValue.substring(0, sqlValue.length() - 1));
        }
        StringBuilder sqlStr = new StringBuilder("insert into tenant_order_app (" + sqlKey + ") values (" + sqlValue + ")");
        Long result = JDBCPoolUtils.insert(sqlStr.toString(), params.toArray());
        // Same Long-to-int narrowing through parseInt as the other non-user inserts.
        return Integer.parseInt(result.toString());
    }


    /**
     * 以下方法皆是对多个表进行的原生Sql工具类操作
     */
    protected Long userRoleInsert(Long tenantId, Long userId, List<Long> roleIdList) {
        // Builds one multi-row INSERT. Each role id adds a (?,?,?,?,?) group and five params in
        // column order, so roles [5, 7] give SQL ending in "(?,?,?,?,?), (?,?,?,?,?)" and ten
        // values in params.
        List<Object> params = new ArrayList<>();
        StringBuilder sqlStr = new StringBuilder("insert into user_role (tenant_id, user_id, role_id, created_by, created_time) values ");
        for (int i = 0; i < roleIdList.size(); i++) {
            Long roleId = roleIdList.get(i);
            // The separator goes after every group except the last, so the statement does not end
            // in a comma.
            if (i != (roleIdList.size() - 1)) {
                sqlStr.append("(?,?,?,?,?), ");
            } else {
                sqlStr.append("(?,?,?,?,?)");
            }
            params.add(tenantId);
            params.add(userId);
            params.add(roleId);
            // created_by is the current user from SecurityUtils and created_time is a fresh Date,
            // both taken once per row; all rows share tenantId and userId.
            params.add(SecurityUtils.getUserId());
            params.add(new Date());
        }

        // Returns insert's value directly, without the null-to-zero mapping used for users.
        return JDBCPoolUtils.insert(sqlStr.toString(), params.toArray());
    }

    /**
     * @param userId 用户ID
     * @return void
     * @function 逻辑删除用户时。要先删除用户 和 角色的相关绑定关系。物理删除user_role表相关的用户ID
     */
    protected void deleteUsrRoleByUserId(Long userId) {
        List<Object> params = new ArrayList<>();
        String sqlStr = "delete from user_role where user_id = ?";
        params.add(userId);
        JDBCPoolUtils.update(sqlStr, params.toArray());
    }

    /**
     * Removes every user_current_tenant row for the user; like the other deletes here, it discards
     * the affected-row count.
     */
    protected void deleteUsrCurTenantByUserId(Long userId) {
        List<Object> params = new ArrayList<>();
        String sqlStr = "delete from user_current_tenant where user_id = ?";
        params.add(userId);
        JDBCPoolUtils.update(sqlStr, params.toArray());
    }

    /**
     * Removes every user_reference row for the user.
     */
    protected void deleteUsrReferenceByUserId(Long userId) {
        List<Object> params = new ArrayList<>();
        String sqlStr = "delete from user_reference where user_id = ?";
        params.add(userId);
        JDBCPoolUtils.update(sqlStr, params.toArray());
    }

    /**
     * Removes every user_data_permission row for the user.
     */
    protected void deleteUsrDataPermissionByUserId(Long userId) {
        List<Object> params = new ArrayList<>();
        String sqlStr = "delete from user_data_permission where user_id = ?";
        params.add(userId);
        JDBCPoolUtils.update(sqlStr, params.toArray());
    }


}
