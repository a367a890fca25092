/*
 * Tests the /paas/user endpoints end to end: Jetty on port 18090 maps UserMgrFilter onto every
 * path, and each test sends HTTP requests through a Client and then checks the rows left in
 * MariaDB with TestSupport. Before every test the database is emptied and reseeded with fixed
 * rows: two applications with one inactive, one tenant, three roles with one inactive, three
 * resources in a small tree, and three role-to-resource grants. The ids and counts the assertions
 * expect follow from exactly these rows. Users are created through the userAdd endpoint rather
 * than by SQL, so their hashes, memberships and role rows come from the service under test.
 */
package com.privevik.cloud.paascommon;

import static com.privevik.cloud.paascommon.TestSupport.count;
import static com.privevik.cloud.paascommon.TestSupport.sql;
import static com.privevik.cloud.paascommon.TestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.privevik.cloud.paascommon.TestSupport.Answer;
import com.privevik.cloud.paascommon.TestSupport.Client;
import com.privevik.cloud.paascommon.filter.UserMgrFilter;
import com.privevik.cloud.paascommon.service.usermgr.PasswordHelper;
import com.privevik.cloud.paascommon.service.usermgr.UserSaveService;

import java.util.EnumSet;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /paas/user/... through UserMgrFilter, run by Jetty over HTTP against MariaDB.
 */
public class UserMgrFilterTest {

    /**
     * Started once for the class and stopped after its last test.
     */
    private static Server server;
    /**
     * JUnit 4 builds a new test instance for each test method, so every test starts with a client
     * that has no session cookie.
     */
    private final Client client = new Client("http://localhost:18090");

    @BeforeClass
    public static void startServer() throws Exception {
        server = new Server(18090);
        // The SESSIONS option gives the context HttpSession support, which makes the client's
        // stored cookie meaningful.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // No servlet is registered, so the answers these tests check come from the filter on plain
        // REQUEST dispatches.
        context.addFilter(UserMgrFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        server.setHandler(context);
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void fillDatabase() throws Exception {
        // Emptying every table first lets the seed rows below use fixed ids without clashing with
        // an earlier test.
        TestSupport.resetDatabase();
        // App 'old' has status 0, which is why appCodes lists only 'demo'.
        sql("INSERT INTO application (app_id, app_code, app_name, app_type, status) VALUES (1, 'demo', 'Demo', 0, 1), (2, 'old', 'Old', 0, 0)");
        // Tenant 1 is where the assertions below expect each added user's membership and roles.
        sql("INSERT INTO tenant (tenant_id, tenant_name, tenant_type, status) VALUES (1, 'main', 1, 1)");
        // Role 12 has status 0, so roleList for demo answers 2 roles, not 3.
        sql("INSERT INTO role (role_id, role_code, role_name, app_code, tenant_id, status) VALUES "
                + "(10, 'admin', 'Admin', 'demo', 0, 1), (11, 'viewer', 'Viewer', 'demo', 0, 1), (12, 'gone', 'Gone', 'demo', 0, 0)");
        // 'home' and 'logs' share parent 1 and form the top level. 'users' has parent 100, so it
        // appears under 'home' in the resource tree.
        sql("INSERT INTO resource (resource_id, resource_code, resource_name, app_code, parent_id, parent_ids, status, list_order) VALUES "
                + "(100, 'home', 'Home', 'demo', 1, '1', 1, 1), (101, 'users', 'Users', 'demo', 100, '1,100', 1, 2), "
                + "(102, 'logs', 'Logs', 'demo', 1, '1', 1, 3)");
        // Admin (role 10) gets home and users (100 and 101), and viewer (role 11) gets logs (102).
        sql("INSERT INTO role_permission (role_code, app_code, resource_code) VALUES ('admin', 'demo', 'home'), "
                + "('admin', 'demo', 'users'), ('viewer', 'demo', 'logs')");
    }

    /**
     * The JSON is built by concatenation, so name and password must not contain quotes or
     * backslashes, and roles must already be a JSON array literal such as "[10,11]". The method
     * asserts success and returns the "data" field as the new user id.
     */
    private long addUser(String name, String password, String roles) throws Exception {
        Answer answer = client.postJson("/paas/user/userAdd",
                "{\"userName\":\"" + name + "\",\"realName\":\"R " + name + "\",\"userPwd\":\"" + password + "\",\"roleIdList\":" + roles + "}");
        assertEquals(200, answer.status);
        JSONObject result = JSON.parseObject(answer.body);
        assertTrue(answer.body, result.getBooleanValue("success"));
        return result.getLongValue("data");
    }

    @Test
    public void userAddCreatesUserMembershipAndRolesAndRefusesATakenName() throws Exception {
        // 64 characters, the longest password the password-change services accept too
        String password = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        // Collects the raw message text of every record sent to UserSaveService's logger while the
        // handler is attached.
        StringBuilder logged = new StringBuilder();
        Handler handler = new Handler() {
            public void publish(LogRecord record) { logged.append(record.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        Logger.getLogger(UserSaveService.class.getName()).addHandler(handler);
        long userId = addUser("alice", password, "[10,11]");
        // The handler comes off right after the call so that later tests do not write into this
        // builder.
        Logger.getLogger(UserSaveService.class.getName()).removeHandler(handler);
        // Passes only when the log names the user and never contains the 64-character password.
        assertTrue(logged.toString(), logged.toString().contains("alice") && !logged.toString().contains(password));

        // The hash is recomputed from the stored salt with PasswordHelper. Matching it together
        // with status = 1 shows the password was stored hashed and the user is active.
        String salt = (String) value("SELECT salt FROM user WHERE user_id = ?", userId);
        assertEquals(PasswordHelper.getEncryptPassword("alice", password, salt),
                value("SELECT user_pwd FROM user WHERE user_id = ? AND status = 1", userId));
        assertEquals(1, count("SELECT COUNT(*) FROM tenant_member WHERE user_id = ? AND tenant_id = 1", userId));
        assertEquals(2, count("SELECT COUNT(*) FROM user_role WHERE user_id = ? AND tenant_id = 1 AND role_id IN (10, 11)", userId));

        // A second add with the same name must fail and leave exactly one 'alice' row.
        JSONObject taken = JSON.parseObject(client.postJson("/paas/user/userAdd",
                "{\"userName\":\"alice\",\"userPwd\":\"other12\",\"roleIdList\":[10]}").body);
        assertFalse(taken.getBooleanValue("success"));
        assertEquals(1, count("SELECT COUNT(*) FROM user WHERE user_name = 'alice'"));
    }

    @Test
    public void failingTransactionalServiceLeavesNothingWrittenAndAnswers500() throws Exception {
        // An empty role list makes the user_role insert fail after the user and membership rows were written.
        assertEquals(500, client.postJson("/paas/user/userAdd", "{\"userName\":\"bob\",\"userPwd\":\"secret1\",\"roleIdList\":[]}").status);

        // Zero users and zero memberships show that the rows written before the failing insert
        // were rolled back. The locking read behind count waits until that transaction has ended.
        assertEquals(0, count("SELECT COUNT(*) FROM user"));
        assertEquals(0, count("SELECT COUNT(*) FROM tenant_member"));
    }

    @Test
    public void userDelLogicMarksTheUserDeletedAndDropsItsRoles() throws Exception {
        long userId = addUser("carol", "secret1", "[10]");

        // The id is sent as a form field, not as JSON.
        JSONObject result = JSON.parseObject(client.postForm("/paas/user/userDelLogic", "userId=" + userId).body);

        assertEquals(1, result.getIntValue("data"));
        // The row stays but carries status 2, while its role rows are removed.
        assertEquals(2, ((Number) value("SELECT status FROM user WHERE user_id = ?", userId)).intValue());
        assertEquals(0, count("SELECT COUNT(*) FROM user_role WHERE user_id = ?", userId));
    }

    @Test
    public void queryPagesAndFiltersByName() throws Exception {
        addUser("dave", "secret1", "[10]");
        addUser("erin", "secret1", "[11]");
        addUser("dana", "secret1", "[11]");

        // With three users and two per page, page 2 holds 3 − 2 = 1 row, and total still counts
        // all 3.
        JSONObject page = JSON.parseObject(client.get("/paas/user/query?pageNow=2&pageSize=2").body).getJSONObject("data");
        assertEquals(3, page.getIntValue("total"));
        assertEquals(1, page.getJSONArray("list").size());

        // "da" matches dave and dana but not erin. The first entry's first role is admin, so dave
        // (role 10) is listed before dana (role 11).
        JSONObject filtered = JSON.parseObject(client.get("/paas/user/query?userName=da").body).getJSONObject("data");
        assertEquals(2, filtered.getIntValue("total"));
        JSONArray list = filtered.getJSONArray("list");
        assertEquals(2, list.size());
        assertEquals("admin", list.getJSONObject(0).getJSONArray("roles").getJSONObject(0).getString("roleCode"));
    }

    @Test
    public void pwdChangeStoresAHashThatVerifiesAndRefusesAShortPassword() throws Exception {
        long userId = addUser("frank", "secret1", "[10]");

        // The user id travels in the query string and the new password in the JSON body.
        JSONObject result = JSON.parseObject(client.postJson("/paas/user/pwdChange?userId=" + userId, "{\"newPassword\":\"newpass1\"}").body);
        assertTrue(result.getBooleanValue("success"));
        String salt = (String) value("SELECT salt FROM user WHERE user_id = ?", userId);
        assertEquals(PasswordHelper.getEncryptPassword("frank", "newpass1", salt), value("SELECT user_pwd FROM user WHERE user_id = ?", userId));

        // "secret1" and "newpass1" are accepted but three characters are refused. The unchanged
        // salt shows nothing was rewritten.
        JSONObject shortOne = JSON.parseObject(client.postJson("/paas/user/pwdChange?userId=" + userId, "{\"newPassword\":\"abc\"}").body);
        assertFalse(shortOne.getBooleanValue("success"));
        assertEquals(salt, value("SELECT salt FROM user WHERE user_id = ?", userId));
    }

    @Test
    public void roleAuthReplacesTheUsersRoles() throws Exception {
        long userId = addUser("gina", "secret1", "[10]");

        // The answer itself is not checked; the rows below show that role 10 was replaced by role
        // 11.
        client.postJson("/paas/user/roleAuth", "{\"userId\":" + userId + ",\"roleIds\":[11]}");

        assertEquals(11L, ((Number) value("SELECT role_id FROM user_role WHERE user_id = ?", userId)).longValue());
        assertEquals(1, count("SELECT COUNT(*) FROM user_role WHERE user_id = ?", userId));
    }

    @Test
    public void appCodesListsTheActiveApplications() throws Exception {
        // Only 'demo' is returned because 'old' has status 0.
        JSONArray apps = JSON.parseObject(client.get("/paas/user/appCodes").body).getJSONArray("data");

        assertEquals(1, apps.size());
        assertEquals("demo", apps.getJSONObject(0).getString("appCode"));
    }

    @Test
    public void roleListAnswersTheActiveRolesOfTheAppAndNoneForAnUnknownApp() throws Exception {
        JSONArray roles = JSON.parseObject(client.get("/paas/user/roleList?appCode=demo").body).getJSONArray("data");

        // These are admin and viewer; the inactive 'gone' is left out. Each entry carries the
        // application's name.
        assertEquals(2, roles.size());
        assertEquals("Demo", roles.getJSONObject(0).getString("appName"));
        // An unknown app gives an empty array, not a failure.
        assertEquals("[]", JSON.parseObject(client.get("/paas/user/roleList?appCode=nope").body).getString("data"));
    }

    @Test
    public void roleResIdsListAnswersTheResourcesOfNoneOneOrSeveralRoles() throws Exception {
        // An empty role list gives an empty array. Role 11 alone gives only 'logs' (102), and
        // roles 10 and 11 together give 100, 101 and 102.
        assertEquals("[]", JSON.parseObject(client.postJson("/paas/user/roleResIdsList", "{\"roleIds\":[]}").body).getString("data"));

        JSONArray one = JSON.parseObject(client.postJson("/paas/user/roleResIdsList", "{\"roleIds\":[11]}").body).getJSONArray("data");
        assertEquals("[102]", one.toJSONString());

        JSONArray both = JSON.parseObject(client.postJson("/paas/user/roleResIdsList", "{\"roleIds\":[10,11]}").body).getJSONArray("data");
        assertEquals(3, both.size());
    }

    @Test
    public void roleResListAnswersTheResourceTreeAndFailsForAnUnknownApp() throws Exception {
        JSONArray tree = JSON.parseObject(client.get("/paas/user/roleResList?appCode=demo").body).getJSONArray("data");

        // The two top-level nodes are home and logs, with users nested under home. Unlike
        // roleList, an unknown app here answers 500.
        assertEquals(2, tree.size());
        assertEquals("users", tree.getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("resourceCode"));
        assertEquals(500, client.get("/paas/user/roleResList?appCode=nope").status);
    }
}
