/*
 * Starts a second web app from the debug descriptor on port 18081 under /demo-console. The
 * webContext property is set before the start and put back to empty afterwards, because it is a
 * process-wide setting. Each test resets the database and inserts users 7 and 9 and tenants 1 to
 * 3. User 7 is the owner of tenant 1 and a plain member of tenant 2. The tests read the current
 * user through the session whose cookie the client keeps between calls.
 */
package com.privevik.cloud.paascommon;

import static com.privevik.cloud.paascommon.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.privevik.cloud.paascommon.TestSupport.Client;
import com.privevik.cloud.paascommon.service.remote.IamService;
import com.privevik.cloud.paascommon.utils.PropertiesUtils;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GatewayFilter in debug mode (src/test/resources/debug-web.xml) under the webContext /demo-console:
 * the debug sign-in and the workspace switch.
 */
public class GatewayDebugModeTest {

    private static Server server;
    private final Client client = new Client("http://localhost:18081/demo-console");

    @BeforeClass
    public static void startServer() throws Exception {
        PropertiesUtils.getProperties().setProperty("webContext", "/demo-console");
        server = TestSupport.startWebApp("src/test/resources/debug-web.xml", "/demo-console", 18081);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
        PropertiesUtils.getProperties().setProperty("webContext", "");
        // Puts the IAM address back to TestSupport.BASE_URL for the test classes that run after
        // this one.
        IamService.setIamUrl(TestSupport.BASE_URL);
    }

    @Before
    public void fillDatabase() throws Exception {
        TestSupport.resetDatabase();
        sql("INSERT INTO application (app_id, app_code, app_name, app_type, status) VALUES (1, 'demo', 'Demo', 0, 1)");
        sql("INSERT INTO tenant (tenant_id, tenant_name, tenant_type, status) VALUES (1, 'main', 1, 1), (2, 'team', 2, 1), (3, 'other', 2, 1)");
        sql("INSERT INTO user (user_id, user_name, account_type, status) VALUES (7, 'alice', 0, 1), (9, 'ct-42', 0, 1)");
        sql("INSERT INTO tenant_member (tenant_id, user_id, is_owner) VALUES (1, 7, 1), (2, 7, 0)");
    }

    private JSONObject currentUser() throws Exception {
        return JSON.parseObject(client.get("/iam/users/current").body);
    }

    @Test
    public void firstRequestLoadsTheConfiguredUserFromIam() throws Exception {
        // No sign-in happens here: the debug filter gives the first request the configured user,
        // user 7, current in tenant 1, which it owns.
        JSONObject user = currentUser();

        assertEquals(7L, user.getLongValue("userId"));
        assertEquals("alice", user.getString("userName"));
        assertEquals(1L, user.getLongValue("currentTenantId"));
        assertEquals(true, user.getBoolean("isOwner"));
    }

    @Test
    public void switchingToATenantOfTheUsersChangesTheCurrentTenantAndAnotherDoesNot() throws Exception {
        // User 7 has no tenant_member row for tenant 3, so this switch is ignored and tenant 1
        // stays current.
        client.get("/iam/users/current/tenants/3?tenantName=other");
        assertEquals(1L, currentUser().getLongValue("currentTenantId"));

        client.get("/iam/users/current/tenants/2?tenantName=team");
        JSONObject user = currentUser();
        assertEquals(2L, user.getLongValue("currentTenantId"));
        assertEquals("team", user.getString("currentTenantName"));
    }

    @Test
    public void switchingWithoutATenantNameSyncsTheUserThroughIam() throws Exception {
        // The user is loaded first, so the switch below acts on a session that already holds a
        // user.
        currentUser();

        // With no tenantName the segment ct-42 goes to the user sync instead of a tenant switch.
        // The sync resolves it to user 9, who belongs to no tenant, so currentTenantId ends up
        // null.
        client.get("/iam/users/current/tenants/ct-42");

        JSONObject user = currentUser();
        assertEquals(9L, user.getLongValue("busiUserId"));
        assertNull(user.get("currentTenantId"));
    }
}
