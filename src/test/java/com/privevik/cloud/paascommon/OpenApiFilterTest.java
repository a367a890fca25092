/*
 * Calls the open API endpoints under /openapi/v1 through the main web app, some also under the
 * /aep-ecloud-iamserver prefix. fillDatabase gives every test the same rows. Apps demo (type 0)
 * and ops (type 1) are active and old is not, and demo's version 2.0 is inactive. Pool pool-a is
 * active and pool-z is not. The database also gets two backend_service rows, resources of demo 1.0
 * plus an inactive 0.9 one, active tenants 1, 2 and 4 with tenant 3 closed, users 7 and 8 with
 * user 9 at status 2, and roles, grants and data resources. Assertions compare "a|b" rows built
 * from chosen fields, sorted where the answer order is not fixed.
 */
package com.privevik.cloud.paascommon;

import static com.privevik.cloud.paascommon.TestSupport.count;
import static com.privevik.cloud.paascommon.TestSupport.sql;
import static com.privevik.cloud.paascommon.TestSupport.value;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.privevik.cloud.paascommon.TestSupport.Answer;
import com.privevik.cloud.paascommon.TestSupport.Client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The open API under /openapi/v1/... through OpenApiFilter, as web.xml joins it, against rows the test inserts.
 */
public class OpenApiFilterTest {

    private final Client client = new Client();

    @Before
    public void fillDatabase() throws Exception {
        TestSupport.startMainWebApp();
        TestSupport.resetDatabase();
        sql("INSERT INTO application (app_id, app_code, app_name, app_type, app_url, status) VALUES "
                + "(1, 'demo', 'Demo', 0, 'http://demo', 1), (2, 'ops', 'Ops', 1, 'http://ops', 1), (3, 'old', 'Old', 0, 'http://old', 0)");
        // Demo's default version 1.0 is active and 2.0 is not. Old has an active version, but the
        // app itself has status 0.
        sql("INSERT INTO app_version (app_id, app_code, version_no, app_url, is_default, status) VALUES (1, 'demo', '1.0', 'http://demo/v1', 1, 1), "
                + "(1, 'demo', '2.0', 'http://demo/v2', 0, 0), (2, 'ops', '3.0', 'http://ops/v3', 1, 1), (3, 'old', '1.0', 'http://old/v1', 1, 1)");
        // Only demo 1.0 has a pool entry, and its URL differs from pool-a's own service_url.
        sql("INSERT INTO pool_app_ver (pool_code, app_code, version_no, service_url) VALUES ('pool-a', 'demo', '1.0', 'http://pool-a/demo')");
        sql("INSERT INTO res_pool (res_pool_id, res_pool_code, res_pool_name, status, service_url) VALUES "
                + "(1, 'pool-a', 'Pool A', 1, 'http://pool-a'), (2, 'pool-z', 'Pool Z', 0, 'http://pool-z')");
        sql("INSERT INTO backend_service (service_id, app_code, version_no, resource_code, match_path, method) VALUES "
                + "(1, 'demo', '1.0', 'users', '/api/users/**', 'GET'), (2, 'ops', '3.0', 'ops-home', '/ops/**', 'POST')");
        // Resource 101 is a child of 100. Resource 103 belongs to version 0.9 and has status 0.
        // Resource 200 belongs to ops.
        sql("INSERT INTO resource (resource_id, app_code, version_no, resource_code, resource_name, parent_id, parent_ids, parent_code, status, list_order) VALUES "
                + "(100, 'demo', '1.0', 'home', 'Home', 0, '0', NULL, 1, 1), (101, 'demo', '1.0', 'users', 'Users', 100, '0,100', 'home', 1, 2), "
                + "(102, 'demo', '1.0', 'logs', 'Logs', 0, '0', NULL, 1, 3), (103, 'demo', '0.9', 'legacy', 'Legacy', 0, '0', NULL, 0, 4), "
                + "(200, 'ops', '3.0', 'ops-home', 'Ops', 0, '0', NULL, 1, 1)");
        sql("INSERT INTO tenant (tenant_id, tenant_name, tenant_code, tenant_type, status, created_time) VALUES (1, 'main', 'T1', 2, 1, '2024-01-01'), "
                + "(2, 'second', 'T2', 2, 1, '2024-02-01'), (3, 'closed', 'T3', 2, 0, '2024-03-01'), (4, 'personal', 'T4', 1, 1, '2024-04-01')");
        sql("INSERT INTO user (user_id, user_name, real_name, user_pwd, salt, account_type, status) VALUES "
                + "(7, 'alice', 'Alice', 'pw', 'salt', 0, 1), (8, 'bob', 'Bob', 'pw', 'salt', 0, 1), (9, 'gone', 'Gone', 'pw', 'salt', 0, 2)");
        // alice owns tenant 1 and is a plain member of 2 and of the closed 3; her current tenant is 2
        sql("INSERT INTO tenant_member (tenant_id, user_id, is_owner) VALUES (1, 7, 1), (2, 7, 0), (3, 7, 0), (1, 8, 0), (1, 9, 0)");
        sql("INSERT INTO user_current_tenant (user_id, tenant_id) VALUES (7, 2)");
        // Role 11 has tenant_id 0, and tenantRoles lists it only when asked for common roles. Role
        // 12 belongs to app ops in tenant 2.
        sql("INSERT INTO role (role_id, role_code, role_name, app_code, tenant_id, status) VALUES "
                + "(10, 'admin', 'Admin', 'demo', 1, 1), (11, 'viewer', 'Viewer', 'demo', 0, 1), (12, 'operator', 'Operator', 'ops', 2, 1)");
        // In tenant 1, user 7 holds admin and viewer and user 8 holds viewer. In tenant 2, user 7
        // holds only the ops role.
        sql("INSERT INTO user_role (tenant_id, user_id, role_id) VALUES (1, 7, 10), (1, 7, 11), (2, 7, 12), (1, 8, 11)");
        // Admin grants home and users, and viewer grants users.
        sql("INSERT INTO role_permission (role_code, app_code, version_no, resource_code) VALUES "
                + "('admin', 'demo', '1.0', 'home'), ('admin', 'demo', '1.0', 'users'), ('viewer', 'demo', '1.0', 'users')");
        // Resource 500 is in tenant 1, app 1. Resource 501 is in tenant 2, app 1. Resource 502 is
        // in tenant 1, app 2.
        sql("INSERT INTO data_resource (resource_id, tenant_id, app_id, resource_code, resource_type, resource_name) VALUES "
                + "(500, 1, 1, 'dr-a', 'project', 'A'), (501, 2, 1, 'dr-b', 'project', 'B'), (502, 1, 2, 'dr-c', 'project', 'C')");
        sql("INSERT INTO user_data_permission (user_id, resource_id) VALUES (7, 500), (7, 501), (7, 502)");
    }

    private String body(String path) throws Exception {
        Answer answer = client.get(path);
        // The path and the body form the failure message, so a non-200 answer shows what came
        // back.
        assertEquals(path + " " + answer.body, 200, answer.status);
        return answer.body;
    }

    private JSONObject object(String path) throws Exception {
        return JSON.parseObject(body(path));
    }

    private JSONArray array(String path) throws Exception {
        return JSON.parseArray(body(path));
    }

    /** One "a|b|c" line per element of the array, in the answer's order. */
    private static List<String> rows(JSONArray array, String... fields) {
        List<String> rows = new ArrayList<>();
        // A null array gives an empty list instead of throwing.
        for (int i = 0; array != null && i < array.size(); i++) {
            List<String> values = new ArrayList<>();
            for (String field : fields) {
                // getString gives null for a missing field, and String.join writes it as "null".
                values.add(array.getJSONObject(i).getString(field));
            }
            rows.add(String.join("|", values));
        }
        return rows;
    }

    private static List<String> sorted(List<String> rows) {
        // The list is sorted in place and the same list is returned.
        Collections.sort(rows);
        return rows;
    }

    @Test
    public void appTypeResourcesAnswersTheActiveResourcesOfAppsOfThatType() throws Exception {
        // Resource 103 has status 0, and resource 200 belongs to the type-1 app ops.
        assertEquals(asList("100", "101", "102"), sorted(rows(array("/openapi/v1/resources/appTypeResources?appType=0"), "resourceId")));
    }

    @Test
    public void matchRulesAnswersEveryBackendServiceRow() throws Exception {
        // Every field comes back as stored, serviceId included.
        assertEquals(asList("1|demo|1.0|users|/api/users/**|GET", "2|ops|3.0|ops-home|/ops/**|POST"), sorted(rows(
                array("/openapi/v1/matchrules"), "serviceId", "appCode", "versionNo", "resourceCode", "matchPath", "method")));
    }

    @Test
    public void resourcePoolsAnswersTheActivePoolsOnBothPaths() throws Exception {
        for (String path : asList("/openapi/v1/resourcepools", "/aep-ecloud-iamserver/openapi/v1/resourcepools")) {
            // pool-z has status 0, so only pool-a is listed, under both prefixes.
            assertEquals(asList("1|pool-a|http://pool-a"), rows(array(path), "resPoolId", "resPoolCode", "serviceUrl"));
        }
    }

    @Test
    public void poolAppsAnswersThePoolEntriesAndTheDefaultVersionOfOtherActiveAppsOnBothPaths() throws Exception {
        for (String path : asList("/openapi/v1/apps/pool", "/aep-ecloud-iamserver/openapi/v1/apps/pool")) {
            // Demo comes from its pool-a entry with the entry's URL. Ops has no pool entry, so its
            // default version 3.0 is answered with null pool and URL. Old is inactive and absent.
            assertEquals(asList("demo|1.0|pool-a|http://pool-a/demo", "ops|3.0|null|null"),
                    sorted(rows(array(path), "appCode", "versionNo", "poolCode", "serviceUrl")));
        }
    }

    @Test
    public void configsAnswersTheLoginAddressAndTheUrlOfTheActiveVersion() throws Exception {
        JSONObject config = object("/openapi/v1/configs?appCode=demo&version=1.0");
        // The login address comes from the configuration. The client prefix is the app_url of the
        // active version 1.0.
        assertEquals("http://localhost:18080/login.html", config.getString("shiro.cas.server-url-prefix"));
        assertEquals("http://demo/v1", config.getString("shiro.cas.client-url-prefix"));

        // version 2.0 has status 0, so the application's own URL stays
        assertEquals("http://demo", object("/openapi/v1/configs?appCode=demo&version=2.0").getString("shiro.cas.client-url-prefix"));
    }

    @Test
    public void dataResourcePostAddsTheResourceWithItsPermissionAndDeleteDeletesByCode() throws Exception {
        // no appId: the row takes the id of the app that appCode names
        String form = "tenantId=1&appCode=demo&resourceCode=dr-new&resourceType=project&resourceName=New&createdBy=8";
        // The body is the new resource id. The row gets parent_id 0, and the createdBy user 8 gets
        // a user_data_permission row for it.
        long id = Long.parseLong(client.postForm("/openapi/v1/data-resource", form).body);
        assertEquals(1, count("SELECT COUNT(*) FROM data_resource WHERE resource_id = ? AND tenant_id = 1 AND app_id = 1 AND resource_code = 'dr-new' AND parent_id = 0", id));
        assertEquals(1, count("SELECT COUNT(*) FROM user_data_permission WHERE user_id = 8 AND resource_id = ?", id));
        // Posting the same fields again answers -1.
        assertEquals("-1", client.postForm("/openapi/v1/data-resource", form).body);

        // GET on this path answers 405 and deletes nothing.
        assertEquals(405, client.get("/openapi/v1/data-resource?resourceCode=dr-a&appCode=demo&tenantName=main").status);
        assertEquals(1, count("SELECT COUNT(*) FROM data_resource WHERE resource_id = 500"));
        // DELETE by resourceCode, appCode and tenantName removes resource 500 and its permission
        // rows, and answers 1.
        assertEquals("1", client.delete("/openapi/v1/data-resource?resourceCode=dr-a&appCode=demo&tenantName=main").body);
        assertEquals(0, count("SELECT COUNT(*) FROM data_resource WHERE resource_id = 500"));
        assertEquals(0, count("SELECT COUNT(*) FROM user_data_permission WHERE resource_id = 500"));
        // Three rows at the start, plus dr-new, minus 500, leaves three.
        assertEquals(3, count("SELECT COUNT(*) FROM data_resource"));
    }

    @Test
    public void dataResourceWithAnIdDeletesThatResourceOnDelete() throws Exception {
        // GET with an id answers 405 as well.
        assertEquals(405, client.get("/openapi/v1/data-resource/501").status);
        assertEquals("1", client.delete("/openapi/v1/data-resource/501").body);
        assertEquals(0, count("SELECT COUNT(*) FROM data_resource WHERE resource_id = 501"));
        // Of the three starting rows, only 501 goes.
        assertEquals(2, count("SELECT COUNT(*) FROM data_resource"));
    }

    @Test
    public void dataResourceUserIsServedByTheQueryAndAnswersTheUsersResourcesOfTenantAndApp() throws Exception {
        // The segment user is not taken as an id. Of user 7's three resources, only 500 is in both
        // tenant 1 and app 1, demo. Resource 501 is in tenant 2 and 502 in app 2.
        assertEquals(asList("500|dr-a"), rows(array("/openapi/v1/data-resource/user?userId=7&tenantId=1&appCode=demo"), "resourceId", "resourceCode"));
    }

    @Test
    public void usersByIdWinsOverTheWildcardAndLeavesOutDeletedUsers() throws Exception {
        // The literal byid path is chosen over the /users/{name} pattern.
        JSONObject user = object("/openapi/v1/users/byid?userId=7");
        assertEquals("alice", user.getString("userName"));
        assertEquals("Alice", user.getString("realName"));
        // User 9 has status 2, so the body is the JSON literal null.
        assertEquals("null", body("/openapi/v1/users/byid?userId=9"));
    }

    @Test
    public void userInfoAnswersTheCurrentTenantTheRolesOfTheGivenTenantAndTheirPermissions() throws Exception {
        // The current tenant comes from user_current_tenant, tenant 2, not from the tenantId=1
        // query. User 7 is not the owner of tenant 2.
        JSONObject user = object("/openapi/v1/users/alice/userinfo?tenantId=1&appCode=demo&queryRole=true");
        assertEquals(7L, user.getLongValue("userId"));
        assertEquals(2L, user.getLongValue("currentTenantId"));
        assertEquals("second", user.getString("currentTenantName"));
        assertFalse(user.getBooleanValue("isOwner"));
        // Closed tenant 3 is left out of the list.
        assertEquals(asList("1", "2"), sorted(rows(user.getJSONArray("tenants"), "tenantId")));
        // The roles are those of tenant 1 for demo, under the key ALL. Their grants are listed
        // under demo1.0.
        assertEquals(asList("admin", "viewer"), sorted(rows(user.getJSONObject("appRoles").getJSONArray("ALL"), "roleCode")));
        assertEquals(asList("home", "users"), sorted(new ArrayList<>(user.getJSONObject("appPermissions").getJSONArray("demo1.0").toJavaList(String.class))));
        assertNull(user.getString("userPwd"));
    }

    @Test
    public void userByNameAnswersTheMemberOfTheTenantWithItsRolesAndTenants() throws Exception {
        JSONObject user = object("/openapi/v1/users/alice?tenantId=1&appCode=demo&queryRole=true&queryTenant=true");
        assertEquals(7L, user.getLongValue("userId"));
        // Here isOwner refers to tenant 1, the tenant asked for, which user 7 owns.
        assertTrue(user.getBooleanValue("isOwner"));
        assertEquals(asList("admin", "viewer"), sorted(rows(user.getJSONArray("roles"), "roleCode")));
        assertEquals(asList("1", "2"), sorted(rows(user.getJSONArray("tenants"), "tenantId")));
        assertNull(user.getString("userPwd"));
    }

    @Test
    public void tenantsOfUserAnswersActiveTenantsAndWithAnAppCodeOwnedOrRoleHoldingTenants() throws Exception {
        // Closed tenant 3 is left out. With appCode demo only tenant 1 remains: user 7's role in
        // tenant 2 belongs to ops.
        assertEquals(asList("1|main", "2|second"), sorted(rows(array("/openapi/v1/users/alice/tenants"), "tenantId", "tenantName")));
        assertEquals(asList("1|main"), rows(array("/openapi/v1/users/alice/tenants?appCode=demo"), "tenantId", "tenantName"));
    }

    @Test
    public void usersAnswersTheLiveMembersOfTheTenantWithTheirRoles() throws Exception {
        JSONObject page = object("/openapi/v1/users?tenantId=1&queryRole=true&appCode=demo");
        // Tenant 1 has members 7, 8 and 9, but user 9 has status 2, so the total is 2.
        assertEquals(2, page.getIntValue("total"));
        JSONArray users = page.getJSONArray("list");
        assertEquals(asList("alice|true|null", "bob|false|null"), sorted(rows(users, "userName", "isOwner", "userPwd")));
        List<String> roles = new ArrayList<>();
        for (int i = 0; i < users.size(); i++) {
            roles.add(users.getJSONObject(i).getString("userName") + ":" + sorted(rows(users.getJSONObject(i).getJSONArray("roles"), "roleCode")));
        }
        assertEquals(asList("alice:[admin, viewer]", "bob:[viewer]"), sorted(roles));
        // Two users at one per page make two pages.
        assertEquals(2, object("/openapi/v1/users?tenantId=1&pageSize=1").getIntValue("pages"));
    }

    @Test
    public void resourcesOfTenantOwnerAreTheWholeTreeOfTheDefaultVersion() throws Exception {
        // User 7 owns tenant 1, so the whole active tree of default version 1.0 is answered. That
        // is roots 100 and 102 with 101 under 100. Resource 103 of version 0.9 is absent.
        JSONArray tree = array("/openapi/v1/users/7/resources?tenantId=1&appCode=demo");
        assertEquals(asList("100|home", "102|logs"), rows(tree, "resourceId", "resourceCode"));
        assertEquals(asList("101|users"), rows(tree.getJSONObject(0).getJSONArray("children"), "resourceId", "resourceCode"));
    }

    @Test
    public void resourcesOfMemberAreTheGrantedResourcesOfItsTenantRolesWithTheirParents() throws Exception {
        // User 8 holds only viewer in tenant 1, which grants users. Its parent home comes along,
        // and logs is not granted.
        JSONArray tree = array("/openapi/v1/users/8/resources?tenantId=1&appCode=demo");
        assertEquals(asList("100|home"), rows(tree, "resourceId", "resourceCode"));
        assertEquals(asList("101|users"), rows(tree.getJSONObject(0).getJSONArray("children"), "resourceId", "resourceCode"));
    }

    @Test
    public void resourcesOnTheIamServerPathAnswerAsOnTheOpenApiPath() throws Exception {
        // The whole bodies must be equal under both prefixes.
        assertEquals(body("/openapi/v1/users/8/resources?tenantId=1&appCode=demo"),
                body("/aep-ecloud-iamserver/openapi/v1/users/8/resources?tenantId=1&appCode=demo"));
    }

    @Test
    public void setCurrentTenantStoresItAndAnswersTheUserInThatTenant() throws Exception {
        JSONObject user = object("/openapi/v1/users/alice/tenants/1");
        assertEquals(7L, user.getLongValue("userId"));
        assertTrue(user.getBooleanValue("isOwner"));
        // The current tenant row of user 7 now holds tenant 1.
        assertEquals(1L, ((Number) value("SELECT tenant_id FROM user_current_tenant WHERE user_id = 7")).longValue());
    }

    @Test
    public void ctyunSyncAnswersTheUserIdAndRefusesADeletedUser() throws Exception {
        Answer bob = client.postJson("/openapi/v1/users/ctyun/sync", "{\"appCode\":\"demo\",\"ctUserId\":\"bob\"}");
        assertEquals(8L, JSON.parseObject(bob.body).getLongValue("userId"));
        // This request names user 9, who has status 2, and it carries no appCode. It is answered
        // 500.
        assertEquals(500, client.postJson("/openapi/v1/users/ctyun/sync", "{\"ctUserId\":\"gone\"}").status);
    }

    @Test
    public void tenantByIdAndByNameAnswerActiveTenantsOnly() throws Exception {
        assertEquals("main", object("/openapi/v1/tenants/byid?tenantId=1").getString("tenantName"));
        // Tenant 3 has status 0, so the body is the JSON literal null; the same holds for the name
        // lookup below.
        assertEquals("null", body("/openapi/v1/tenants/byid?tenantId=3"));
        assertEquals(2L, object("/openapi/v1/tenants/byname?tenantName=second").getLongValue("tenantId"));
        assertEquals("null", body("/openapi/v1/tenants/byname?tenantName=closed"));
    }

    @Test
    public void tenantByIdWithoutTenantIdIsRefused() throws Exception {
        Answer answer = client.get("/openapi/v1/tenants/byid");
        assertEquals(500, answer.status);
        // The missing tenantId fails as a ServletException whose text names the parameter.
        assertTrue(answer.body, answer.body.contains("javax.servlet.ServletException") && answer.body.contains("tenantId"));
    }

    @Test
    public void tenantsAnswersActiveType2TenantsNewestFirstWithTheirOwner() throws Exception {
        // Only active type-2 tenants are listed, so tenant 4 (type 1) and closed tenant 3 are out.
        // Order is by created_time, later first. Owner is the real name of the owning member, and
        // tenant 2 has no owning member.
        assertEquals(asList("2|second|null", "1|main|Alice"), rows(object("/openapi/v1/tenants").getJSONArray("list"), "tenantId", "tenantName", "owner"));
        assertEquals(asList("1|main"), rows(object("/openapi/v1/tenants?tenantName=mai").getJSONArray("list"), "tenantId", "tenantName"));
    }

    @Test
    public void tenantRolesAnswersTheTenantsRolesOfTheAppWithTheirAuthCountAndOnRequestTheCommonOnes() throws Exception {
        // authCount matches the role's role_permission rows: two for admin (home and users), one
        // for viewer (users).
        assertEquals(asList("10|admin|2", "11|viewer|1"), sorted(rows(
                object("/openapi/v1/roles/tenantRoles?tenantId=1&appCode=demo&common=true").getJSONArray("list"), "roleId", "roleCode", "authCount")));
        // Without common=true, only the role of tenant 1 itself is listed.
        assertEquals(asList("10|admin|2"), rows(object("/openapi/v1/roles/tenantRoles?tenantId=1&appCode=demo").getJSONArray("list"), "roleId", "roleCode", "authCount"));
    }

    @Test
    public void tenantUserRolesAnswersTheUsersRolesInTheTenantIncludingCommonOnes() throws Exception {
        JSONObject page = object("/openapi/v1/roles/tenantUserRoles?tenantId=1&userName=alice&appCode=demo");
        assertEquals(2, page.getIntValue("total"));
        // The common role 11 is included, and appName comes from the demo application row.
        assertEquals(asList("10|admin|Demo", "11|viewer|Demo"), sorted(rows(page.getJSONArray("list"), "roleId", "roleCode", "appName")));
    }
}
