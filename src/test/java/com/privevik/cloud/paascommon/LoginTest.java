/*
 * Each test starts the main web app and resets the database. It then inserts user 7 with a salted
 * hash and membership of tenant 1, and user 8 with no salt. The tests post the login form and send
 * later requests with the session cookie the client keeps. They check the redirects, the session
 * id and the 401 answers of the signed-in check.
 */
package com.privevik.cloud.paascommon;

import static com.privevik.cloud.paascommon.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.privevik.cloud.paascommon.TestSupport.Answer;
import com.privevik.cloud.paascommon.TestSupport.Client;
import com.privevik.cloud.paascommon.service.usermgr.PasswordHelper;
import com.privevik.cloud.paascommon.utils.PropertiesUtils;

import org.junit.Before;
import org.junit.Test;

/**
 * Sign-in, sign-out and the signed-in check, through the filters as web.xml joins them.
 */
public class LoginTest {

    private final Client client = new Client();

    @Before
    public void start() throws Exception {
        TestSupport.startMainWebApp();
        TestSupport.resetDatabase();
        sql("INSERT INTO application (app_id, app_code, app_name, app_type, status) VALUES (1, 'demo', 'Demo', 0, 1)");
        sql("INSERT INTO tenant (tenant_id, tenant_name, tenant_type, status) VALUES (1, 'main', 1, 1)");
        sql("INSERT INTO user (user_id, user_name, real_name, user_pwd, salt, account_type, status) VALUES (7, 'alice', 'Alice', ?, 'salt1', 0, 1)",
                PasswordHelper.getEncryptPassword("alice", "secret1", "salt1"));
        sql("INSERT INTO user (user_id, user_name, user_pwd, account_type, status) VALUES (8, 'nosalt', 'x', 0, 1)");
        sql("INSERT INTO tenant_member (tenant_id, user_id, is_owner) VALUES (1, 7, 0)");
    }

    /**
     * The login page is serviceUrl plus loginUri. With a key, a '?' and the property value under
     * that key are appended, which is where a failed sign-in is sent.
     */
    private String loginPage(String key) {
        String p = PropertiesUtils.getProperties().getProperty("serviceUrl") + PropertiesUtils.getProperties().getProperty("loginUri");
        return key == null ? p : p + "?" + PropertiesUtils.getProperties().getProperty(key);
    }

    @Test
    public void rightPasswordSignsInWithTheUserLoadedThroughIam() throws Exception {
        // A successful sign-in answers 302 to successLoginUri.
        Answer answer = client.postForm("/paas/login", "username=alice&password=secret1");

        // The user is then loaded in tenant 1, the only tenant user 7 belongs to.
        assertEquals(302, answer.status);
        assertEquals(PropertiesUtils.getProperties().getProperty("successLoginUri"), answer.location);
        JSONObject user = JSON.parseObject(client.get("/iam/users/current").body);
        assertEquals(7L, user.getLongValue("userId"));
        assertEquals(1L, user.getLongValue("currentTenantId"));
        assertEquals("main", user.getString("currentTenantName"));
    }

    @Test
    public void signInGivesTheSessionANewIdAndLeavesTheOldOneSignedOut() throws Exception {
        // This first, unsigned request gets the client a session cookie. It is copied into a
        // second client so the old id can still be tried after sign-in.
        client.get("/reports/list");
        Client before = new Client();
        before.cookie = client.cookie;

        client.postForm("/paas/login", "username=alice&password=secret1");

        // The cookie is the failure message, so a failing run shows the id that was kept.
        assertTrue(client.cookie, !client.cookie.equals(before.cookie));
        assertEquals(200, client.get("/iam/users/current").status);
        // The session under the old id stays signed out.
        assertEquals(401, before.get("/iam/users/current").status);
    }

    @Test
    public void failedSignInsGoBackToTheLoginPageWithTheirMessage() throws Exception {
        // Each failure has its own message key: a wrong password, an unknown user, and user 8, who
        // has no salt.
        assertEquals(loginPage("loginPasswordError"), client.postForm("/paas/login", "username=alice&password=wrong").location);
        assertEquals(loginPage("loginUserNotExist"), client.postForm("/paas/login", "username=nobody&password=x").location);
        assertEquals(loginPage("loginUserSaltNotExist"), client.postForm("/paas/login", "username=nosalt&password=x").location);
        // None of the three failures signs the client in.
        assertEquals(401, client.get("/iam/users/current").status);
    }

    @Test
    public void signOutClearsTheSessionAndRedirects() throws Exception {
        client.postForm("/paas/login", "username=alice&password=secret1");

        Answer answer = client.get("/paas/logout");

        // Sign-out also redirects to the login page, but with no message appended.
        assertEquals(302, answer.status);
        assertEquals(loginPage(null), answer.location);
        assertEquals(401, client.get("/iam/users/current").status);
    }

    @Test
    public void signedInCheckRefusesProtectedAndPaasPathsButPassesTheWhitelist() throws Exception {
        // Unsigned requests to a protected path and to a /paas path get 401. /static is on the
        // whitelist, so it passes the filter and ends in 404 because no such file is served.
        assertEquals(401, client.get("/reports/list").status);
        assertEquals(401, client.get("/paas/user/query").status);
        assertEquals(404, client.get("/static/app.js").status);

        client.postForm("/paas/login", "username=alice&password=secret1");
        // After sign-in the same path passes the filter and reaches 404.
        assertEquals(404, client.get("/reports/list").status);
    }
}
