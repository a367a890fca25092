-- Tables read and written by the SQL in paas-common (MariaDB 10.11)

-- 用户
CREATE TABLE user (
    user_id BIGINT NOT NULL AUTO_INCREMENT,
    account_type TINYINT NOT NULL DEFAULT 0,
    user_name VARCHAR(255) NULL,
    avatar VARCHAR(1024) NULL,
    real_name VARCHAR(255) NULL,
    user_pwd VARCHAR(255) NULL,
    salt VARCHAR(255) NULL,
    mobilephone VARCHAR(255) NULL,
    email VARCHAR(255) NULL,
    valid_start_time DATETIME NULL,
    valid_end_time DATETIME NULL,
    email_verify TINYINT NULL,
    mobilephone_verify TINYINT NULL,
    status TINYINT NOT NULL DEFAULT 1,
    created_time DATETIME NULL,
    created_by BIGINT NULL,
    modified_time DATETIME NULL,
    modified_by BIGINT NULL,
    last_login_time DATETIME NULL,
    sharding_id BIGINT NULL,
    PRIMARY KEY (user_id),
    KEY idx_user_user_name (user_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 租户
CREATE TABLE tenant (
    tenant_id BIGINT NOT NULL AUTO_INCREMENT,
    tenant_name VARCHAR(255) NULL,
    tenant_code VARCHAR(255) NULL,
    description VARCHAR(1024) NULL,
    tenant_type TINYINT NULL,
    division_code VARCHAR(255) NULL,
    invitation_code VARCHAR(255) NULL,
    parent_id BIGINT NULL,
    created_by BIGINT NULL,
    created_time DATETIME NULL,
    modified_by BIGINT NULL,
    modified_time DATETIME NULL,
    status TINYINT NOT NULL DEFAULT 1,
    sharding_id BIGINT NULL,
    PRIMARY KEY (tenant_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 租户成员
CREATE TABLE tenant_member (
    member_id BIGINT NOT NULL AUTO_INCREMENT,
    org_id BIGINT NULL,
    tenant_id BIGINT NULL,
    user_id BIGINT NULL,
    remark_name VARCHAR(255) NULL,
    is_owner TINYINT NOT NULL DEFAULT 0,
    join_type TINYINT NULL,
    created_time DATETIME NULL,
    modified_time DATETIME NULL,
    status TINYINT NOT NULL DEFAULT 1,
    sharding_id BIGINT NULL,
    PRIMARY KEY (member_id),
    KEY idx_tenant_member_tenant_user (tenant_id, user_id),
    KEY idx_tenant_member_user (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 用户当前租户, 每个用户一行, tenant_id 为空表示没有当前租户
CREATE TABLE user_current_tenant (
    user_id BIGINT NOT NULL,
    tenant_id BIGINT NULL,
    PRIMARY KEY (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 角色, tenant_id 为 0 表示公共角色
CREATE TABLE role (
    role_id BIGINT NOT NULL AUTO_INCREMENT,
    role_name VARCHAR(255) NULL,
    role_code VARCHAR(255) NULL,
    app_code VARCHAR(255) NULL,
    tenant_id BIGINT NOT NULL DEFAULT 0,
    status TINYINT NOT NULL DEFAULT 1,
    PRIMARY KEY (role_id),
    KEY idx_role_app_role_code (app_code, role_code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 用户角色关系
CREATE TABLE user_role (
    user_role_id BIGINT NOT NULL AUTO_INCREMENT,
    tenant_id BIGINT NULL,
    user_id BIGINT NULL,
    role_id BIGINT NULL,
    created_by BIGINT NULL,
    created_time DATETIME NULL,
    PRIMARY KEY (user_role_id),
    KEY idx_user_role_user (user_id),
    KEY idx_user_role_role (role_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 角色的资源权限
CREATE TABLE role_permission (
    role_resource_id BIGINT NOT NULL AUTO_INCREMENT,
    role_code VARCHAR(255) NULL,
    app_code VARCHAR(255) NULL,
    version_no VARCHAR(255) NULL,
    resource_code VARCHAR(255) NULL,
    PRIMARY KEY (role_resource_id),
    KEY idx_role_permission_role (app_code, role_code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 资源(菜单), auth_required 为 0 表示无需授权
CREATE TABLE resource (
    resource_id BIGINT NOT NULL AUTO_INCREMENT,
    app_code VARCHAR(255) NULL,
    version_no VARCHAR(255) NULL,
    resource_code VARCHAR(255) NULL,
    resource_name VARCHAR(255) NULL,
    resource_type TINYINT NULL,
    parent_id BIGINT NULL,
    parent_ids VARCHAR(1024) NULL,
    parent_code VARCHAR(255) NULL,
    resource_path VARCHAR(1024) NULL,
    url VARCHAR(1024) NULL,
    target VARCHAR(255) NULL,
    icon VARCHAR(1024) NULL,
    hidden TINYINT NULL,
    auth_required TINYINT NOT NULL DEFAULT 1,
    status TINYINT NOT NULL DEFAULT 1,
    list_order INT NULL,
    description VARCHAR(1024) NULL,
    created_by BIGINT NULL,
    created_time DATETIME NULL,
    modified_by BIGINT NULL,
    modified_time DATETIME NULL,
    PRIMARY KEY (resource_id),
    KEY idx_resource_app_code (app_code, resource_code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 应用
CREATE TABLE application (
    app_id BIGINT NOT NULL AUTO_INCREMENT,
    app_code VARCHAR(255) NULL,
    app_name VARCHAR(255) NULL,
    app_type TINYINT NULL,
    app_url VARCHAR(1024) NULL,
    status TINYINT NOT NULL DEFAULT 1,
    PRIMARY KEY (app_id),
    KEY idx_application_app_code (app_code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 单点登录应用, 与 application 的行相同
CREATE VIEW sso_app AS SELECT * FROM application;

-- 应用版本
CREATE TABLE app_version (
    app_ver_id BIGINT NOT NULL AUTO_INCREMENT,
    version_id BIGINT NULL,
    app_id BIGINT NULL,
    app_code VARCHAR(255) NULL,
    version_no VARCHAR(255) NULL,
    app_url VARCHAR(1024) NULL,
    resource_id BIGINT NULL,
    is_default TINYINT NOT NULL DEFAULT 0,
    status TINYINT NOT NULL DEFAULT 1,
    PRIMARY KEY (app_ver_id),
    KEY idx_app_version_app_code (app_code, version_no)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 租户开通的应用
CREATE TABLE tenant_order_app (
    team_app_id BIGINT NOT NULL AUTO_INCREMENT,
    app_id BIGINT NULL,
    tenant_id BIGINT NULL,
    version_id BIGINT NULL,
    created_by BIGINT NULL,
    created_time DATETIME NULL,
    sharding_id BIGINT NULL,
    PRIMARY KEY (team_app_id),
    KEY idx_tenant_order_app_tenant (tenant_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 后端服务规则
CREATE TABLE backend_service (
    service_id BIGINT NOT NULL AUTO_INCREMENT,
    app_code VARCHAR(255) NULL,
    version_no VARCHAR(255) NULL,
    resource_code VARCHAR(255) NULL,
    match_path VARCHAR(1024) NULL,
    method VARCHAR(255) NULL,
    permission VARCHAR(255) NULL,
    PRIMARY KEY (service_id),
    KEY idx_backend_service_app_code (app_code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 访问控制匹配规则
CREATE TABLE match_rule (
    rule_id BIGINT NOT NULL AUTO_INCREMENT,
    app_code VARCHAR(255) NULL,
    permission VARCHAR(255) NULL,
    match_path VARCHAR(1024) NULL,
    match_type TINYINT NULL,
    method VARCHAR(255) NULL,
    PRIMARY KEY (rule_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 资源池
CREATE TABLE res_pool (
    res_pool_id BIGINT NOT NULL AUTO_INCREMENT,
    res_pool_code VARCHAR(255) NULL,
    res_pool_name VARCHAR(255) NULL,
    res_pool_type TINYINT NULL,
    status TINYINT NOT NULL DEFAULT 1,
    created_time DATETIME NULL,
    created_by BIGINT NULL,
    modified_time DATETIME NULL,
    modified_by BIGINT NULL,
    service_url VARCHAR(1024) NULL,
    PRIMARY KEY (res_pool_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 资源池中的应用版本
CREATE TABLE pool_app_ver (
    pool_app_ver_id BIGINT NOT NULL AUTO_INCREMENT,
    pool_code VARCHAR(255) NULL,
    app_code VARCHAR(255) NULL,
    version_no VARCHAR(255) NULL,
    service_url VARCHAR(1024) NULL,
    PRIMARY KEY (pool_app_ver_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 数据资源
CREATE TABLE data_resource (
    resource_id BIGINT NOT NULL AUTO_INCREMENT,
    tenant_id BIGINT NULL,
    app_id BIGINT NULL,
    resource_code VARCHAR(255) NULL,
    resource_type VARCHAR(255) NULL,
    resource_name VARCHAR(255) NULL,
    parent_id BIGINT NULL,
    list_order INT NULL,
    description VARCHAR(1024) NULL,
    created_by BIGINT NULL,
    created_time DATETIME NULL,
    sharding_id BIGINT NULL,
    PRIMARY KEY (resource_id),
    KEY idx_data_resource_code (resource_code, app_id, tenant_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 用户数据权限
CREATE TABLE user_data_permission (
    rela_id BIGINT NOT NULL AUTO_INCREMENT,
    user_id BIGINT NULL,
    resource_id BIGINT NULL,
    created_by BIGINT NULL,
    created_time DATETIME NULL,
    sharding_id BIGINT NULL,
    PRIMARY KEY (rela_id),
    KEY idx_user_data_permission_user (user_id),
    KEY idx_user_data_permission_resource (resource_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 开发者账号操作权限
CREATE TABLE dev_account_permission (
    permission_id BIGINT NOT NULL AUTO_INCREMENT,
    resource_id BIGINT NULL,
    PRIMARY KEY (permission_id),
    KEY idx_dev_account_permission_resource (resource_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 用户引用
CREATE TABLE user_reference (
    reference_id BIGINT NOT NULL AUTO_INCREMENT,
    user_id BIGINT NULL,
    PRIMARY KEY (reference_id),
    KEY idx_user_reference_user (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
