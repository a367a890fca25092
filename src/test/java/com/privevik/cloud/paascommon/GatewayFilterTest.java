/*
 * Each test starts the main web app, refills the database and signs in user 7 through the login
 * form, so the client holds a signed-in session. User 7 is a member of tenants 1 and 2, with role
 * admin in tenant 1 and role viewer in tenant 2. The role_permission rows give admin the users
 * resource and viewer the logs resource of app demo, version 1.0. Which permissions and menus a
 * call sees therefore depends on the tenant the user is loaded in.
 */
package com.privevik.cloud.paascommon;

import static com.privevik.cloud.paascommon.TestSupport.sql;
import static com.privevik.cloud.paascommon.TestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.privevik.cloud.paascommon.TestSupport.Client;
import com.privevik.cloud.paascommon.service.usermgr.PasswordHelper;
import com.privevik.cloud.paascommon.utils.ResourceUtils;

import org.junit.Before;
import org.junit.Test;

/**
 * The signed-in jobs under /iam/... and /paas/user/pwdattr, through the filters as web.xml joins them.
 */
public class GatewayFilterTest {

    private final Client client = new Client();

    @Before
    public void signIn() throws Exception {
        TestSupport.startMainWebApp();
        TestSupport.resetDatabase();
        sql("INSERT INTO application (app_id, app_code, app_name, app_type, status) VALUES (1, 'demo', 'Demo', 0, 1)");
        sql("INSERT INTO app_version (app_id, app_code, version_no, status, is_default) VALUES (1, 'demo', '1.0', 1, 1)");
        sql("INSERT INTO tenant (tenant_id, tenant_name, tenant_type, status) VALUES (1, 'main', 1, 1), (2, 'team', 2, 1), (3, 'other', 2, 1)");
        // User 7's password is stored as PasswordHelper's hash of name, plain password and salt,
        // so signing in with secret1 succeeds. User 8's stored value 'x' is checked later to stay
        // untouched.
        sql("INSERT INTO user (user_id, user_name, user_pwd, salt, account_type, status) VALUES (7, 'alice', ?, 'salt1', 0, 1), (8, 'bob', 'x', 's', 0, 1)",
                PasswordHelper.getEncryptPassword("alice", "secret1", "salt1"));
        sql("INSERT INTO tenant_member (tenant_id, user_id, is_owner) VALUES (1, 7, 0), (2, 7, 0)");
        sql("INSERT INTO role (role_id, role_code, role_name, app_code, tenant_id, status) VALUES (10, 'admin', 'Admin', 'demo', 0, 1), (11, 'viewer', 'Viewer', 'demo', 0, 1)");
        sql("INSERT INTO user_role (tenant_id, user_id, role_id) VALUES (1, 7, 10), (2, 7, 11)");
        sql("INSERT INTO resource (resource_id, resource_code, resource_name, app_code, version_no, parent_code, parent_id, parent_ids, status, list_order) VALUES "
                + "(100, 'home', 'Home', 'demo', '1.0', NULL, 1, '1', 1, 1), (101, 'users', 'Users', 'demo', '1.0', 'home', 100, '1,100', 1, 2), "
                + "(102, 'logs', 'Logs', 'demo', '1.0', NULL, 1, '1', 1, 3)");
        sql("INSERT INTO role_permission (role_code, app_code, version_no, resource_code) VALUES ('admin', 'demo', '1.0', 'users'), ('viewer', 'demo', '1.0', 'logs')");
        client.postForm("/paas/login", "username=alice&password=secret1");
    }

    @Test
    public void currentUserIsTheSessionUserAndAnotherTenantReloadsItFromIam() throws Exception {
        JSONObject user = JSON.parseObject(client.get("/iam/users/current").body);
        assertEquals("alice", user.getString("userName"));
        assertEquals(1L, user.getLongValue("currentTenantId"));
        assertEquals(2, user.getJSONArray("tenants").size());
        // permissionsMap keys join the app code and the version, so demo with 1.0 gives demo1.0.
        // In tenant 1 the admin role grants only users.
        assertEquals("[\"users\"]", user.getJSONObject("permissionsMap").getJSONArray("demo1.0").toJSONString());

        // The /demo prefix with tenantId=2 loads the user again through IAM in tenant 2. There the
        // viewer role grants logs instead.
        JSONObject reloaded = JSON.parseObject(client.get("/demo/iam/users/current?tenantId=2").body);
        assertEquals("[\"logs\"]", reloaded.getJSONObject("permissionsMap").getJSONArray("demo1.0").toJSONString());
    }

    @Test
    public void currentResourcesAnswerTheMenuTreeOfTheApp() throws Exception {
        // Reloaded so that the resource rows inserted in signIn are the ones the menu is built
        // from.
        ResourceUtils.reloadData();

        JSONArray menu = JSON.parseArray(client.get("/iam/users/current/resources?appCode=demo").body);

        // In tenant 1 only users (101) is granted. Its parent Home (100) is the single root with
        // Users as its child; Logs (102) is not granted.
        assertEquals(1, menu.size());
        JSONObject home = menu.getJSONObject(0);
        assertEquals("Home", home.getString("resourceName"));
        assertEquals(1, home.getJSONArray("children").size());
        assertEquals("Users", home.getJSONArray("children").getJSONObject(0).getString("resourceName"));
    }

    @Test
    public void tenantsAnswerTheTeamTenantsFromIam() throws Exception {
        // Of the tenant names main, team and other, only team contains te.
        JSONArray tenants = JSON.parseObject(client.get("/demo/iam/tenants?tenantName=te").body).getJSONArray("list");

        assertEquals(1, tenants.size());
        assertEquals(2L, tenants.getJSONObject(0).getLongValue("tenantId"));
    }

    @Test
    public void pwdattrChangesOnlyTheSignedInUsersPasswordAfterCheckingTheOldOne() throws Exception {
        // Two requests are refused: one with a wrong old password, and one with a userId other
        // than the signed-in user's. User 8's password stays 'x' even though its old password was
        // given right.
        JSONObject wrongOld = JSON.parseObject(client.postJson("/paas/user/pwdattr?userId=7", "{\"oldPassword\":\"nope\",\"newPassword\":\"newpass1\"}").body);
        assertFalse(wrongOld.getBooleanValue("success"));
        JSONObject other = JSON.parseObject(client.postJson("/paas/user/pwdattr?userId=8", "{\"oldPassword\":\"x\",\"newPassword\":\"newpass1\"}").body);
        assertFalse(other.getBooleanValue("success"));
        assertEquals("x", value("SELECT user_pwd FROM user WHERE user_id = 8"));

        JSONObject own = JSON.parseObject(client.postJson("/paas/user/pwdattr?userId=7", "{\"oldPassword\":\"secret1\",\"newPassword\":\"newpass1\"}").body);
        assertTrue(own.getBooleanValue("success"));
        // The salt is read back rather than assumed to be salt1, so the check holds whether or not
        // the change writes a new salt.
        String salt = (String) value("SELECT salt FROM user WHERE user_id = 7");
        assertEquals(PasswordHelper.getEncryptPassword("alice", "newpass1", salt), value("SELECT user_pwd FROM user WHERE user_id = 7"));
    }
}
