/*
 * Tests the calls a host makes directly rather than over HTTP: AccessControlUtils rule checks,
 * RefreshCacheUtils region and service-URL lookups, PropertiesUtils placeholder expansion,
 * BeanUtils.copyProperties and the Feign JWT interceptor. Before each test the database gets two
 * apps, two pools, pool entries for demo versions 1 and 2, and three backend_service rows. The
 * refresh calls then load these rows into RefreshCacheUtils, which accessControl.init and
 * getServiceURL read.
 */
package com.privevik.cloud.paascommon;

import static com.privevik.cloud.paascommon.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.privevik.cloud.paascommon.dto.ResourceDTO;
import com.privevik.cloud.paascommon.entity.UserInfo;
import com.privevik.cloud.paascommon.exception.VisibleException;
import com.privevik.cloud.paascommon.interceptor.JwtRequestInterceptor;
import com.privevik.cloud.paascommon.utils.AccessControlUtils;
import com.privevik.cloud.paascommon.utils.BeanUtils;
import com.privevik.cloud.paascommon.utils.PropertiesUtils;
import com.privevik.cloud.paascommon.utils.RefreshCacheUtils;
import com.privevik.cloud.paascommon.utils.SecurityUtils;
import com.privevik.cloud.paascommon.vo.MatchRuleVO;
import com.privevik.cloud.paascommon.vo.SimpleResource;

import feign.Client;
import feign.Feign;
import feign.Request;
import feign.RequestLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * The calls a host makes itself, against the library started as the README starts it.
 */
public class HostUtilsTest {

    /**
     * JUnit makes a new instance for each test, so rules loaded in one test do not reach the next.
     */
    private final AccessControlUtils accessControl = new AccessControlUtils();

    @Before
    public void fillDatabase() throws Exception {
        TestSupport.startMainWebApp();
        TestSupport.resetDatabase();
        sql("INSERT INTO application (app_id, app_code, app_name, app_type, status) VALUES (1, 'demo', 'Demo', 0, 1), (2, 'cloudmgr', 'Mgr', 1, 1)");
        sql("INSERT INTO app_version (app_id, app_code, version_no, status, is_default) VALUES (2, 'cloudmgr', '5', 1, 1)");
        sql("INSERT INTO res_pool (res_pool_code, res_pool_name, status, service_url) VALUES ('east', 'East', 1, 'http://east'), ('west', 'West', 1, 'http://west')");
        sql("INSERT INTO pool_app_ver (pool_code, app_code, version_no, service_url) VALUES ('east', 'demo', '1', 'http://east/demo'), ('west', 'demo', '2', NULL)");
        sql("INSERT INTO backend_service (app_code, version_no, resource_code, match_path, method) VALUES "
                + "('demo', '1', 'v1-users', '/api/users/**', 'GET'), ('demo', '2', 'v2-users', '/api/users/**', NULL), "
                + "('cloudmgr', '5', 'mgr-hosts', '/hosts/*', 'GET')");
        // Both refreshes must follow the inserts, since they read the rows just written.
        RefreshCacheUtils refreshCache = new RefreshCacheUtils();
        refreshCache.refreshAppPoolVersionMap();
        refreshCache.refreshRegionRoute();
    }

    /**
     * Builds a rule of app demo. Per MatchRuleVO, type 0 is a left match, 1 a regular expression
     * and 2 an exact path. A null method stands for any method.
     */
    private static MatchRuleVO rule(int type, String path, String method, String permission) {
        MatchRuleVO rule = new MatchRuleVO();
        rule.setAppCode("demo");
        rule.setMatchType((byte) type);
        rule.setMatchPath(path);
        rule.setMethod(method);
        rule.setPermission(permission);
        return rule;
    }

    /**
     * Held permissions are written as app:permission, and the callback answers whether the pair
     * the checker asks about is among them.
     */
    private boolean check(String uri, String method, String... held) {
        Set<String> permissions = new HashSet<>(Arrays.asList(held));
        return accessControl.check(uri, method, (appCode, permission) -> permissions.contains(appCode + ":" + permission));
    }

    @Test
    public void loadedRulesCheckLeftRegexAndCompletePathsPerAppAndMethod() {
        accessControl.load(Arrays.asList(rule(0, "/api/", "GET", "read"), rule(0, "/api/admin", null, "admin"),
                rule(1, "/report/\\d+", "GET", "report"), rule(2, "/exact", "POST", "exact")));

        // The first path segment picks the app. For example, /demo/api/list leaves /api/list,
        // which starts with /api/ and hits the GET rule needing read.
        assertTrue(check("/demo/api/list", "GET", "demo:read"));
        // /api/admin/x also starts with /api/, and only admin is held, yet the call passes.
        assertTrue(check("/demo/api/admin/x", "GET", "demo:admin"));
        assertTrue(check("/demo/report/42", "GET", "demo:report"));
        assertTrue(check("/demo/exact", "POST", "demo:exact"));
        // No rule is hit: another app, another method, a path no rule names.
        assertTrue(check("/other/api/list", "GET"));
        assertTrue(check("/demo/exact", "GET"));
        assertTrue(check("/demo/report/x", "GET"));
    }

    @Test
    public void aHitRuleWithoutItsPermissionIsDeniedInEachMode() {
        accessControl.load(Arrays.asList(rule(0, "/api/", "GET", "read"), rule(1, "/report/\\d+", "GET", "report"),
                rule(2, "/exact", "POST", "exact")));

        // Each URI hits one rule, but the only permission held belongs to another rule or to
        // another app.
        assertFalse(check("/demo/api/list", "GET", "demo:report"));
        assertFalse(check("/demo/report/42", "GET", "demo:read"));
        assertFalse(check("/demo/exact", "POST", "other:exact"));
    }

    @Test
    public void initLoadsTheBackendRulesAndTheRegionsAppVersionPicksThem() {
        // Loads the backend_service rows as rules. Each rule's version is picked by the region's
        // app version.
        accessControl.init();
        Map<String, Set<String>> permissions = new HashMap<>();
        // Keys join app code and version. Pool east serves demo version 1 and pool west serves
        // version 2.
        permissions.put("demo1", Collections.singleton("v1-users"));
        permissions.put("cloudmgr5", Collections.singleton("mgr-hosts"));

        // In east, demo is version 1, whose GET rule needs v1-users, which is held. In west, demo
        // is version 2, whose rule, with any method, needs v2-users, which is not held.
        // /demo/other hits no rule in either version.
        assertTrue(accessControl.check("/demo/api/users/7", "east", "GET", permissions));
        assertFalse(accessControl.check("/demo/api/users/7", "west", "GET", permissions));
        assertTrue(accessControl.check("/demo/other", "west", "GET", permissions));
        // cloudmgr ignores the region: its version comes from the entry without a pool.
        assertTrue(accessControl.check("/cloudmgr/hosts/1", "east", "GET", permissions));
        // With no permissions, the hit cloudmgr rule is denied.
        assertFalse(accessControl.check("/cloudmgr/hosts/1", "east", "GET", new HashMap<>()));
    }

    @Test
    public void serviceUrlIsTheAppsOwnThenTheRegionsAndUnknownOnesFail() {
        // East has its own demo entry with a URL. West's demo entry has a null URL, so the pool's
        // own service_url is answered.
        assertEquals("http://east/demo", RefreshCacheUtils.getServiceURL("east", "demo"));
        assertEquals("http://west", RefreshCacheUtils.getServiceURL("west", "demo"));
        // Only membership is checked, so either pool may be the default.
        assertTrue(Arrays.asList("east", "west").contains(RefreshCacheUtils.getDefaultRegion()));
        // Both an unknown pool and an unknown app throw VisibleException.
        for (String[] unknown : new String[][]{{"north", "demo"}, {"east", "nope"}}) {
            try {
                RefreshCacheUtils.getServiceURL(unknown[0], unknown[1]);
                fail("no VisibleException for " + Arrays.toString(unknown));
            } catch (VisibleException expected) {
                // refused
            }
        }
    }

    @Test
    public void aPlaceholderNamingNoKeyExpandsToEmpty() {
        Properties settings = new Properties();
        settings.setProperty("serviceUrl", "http://x");
        settings.setProperty("loginUrl", "${serviceUrl}${loginUri}");
        // ${loginUri} names no key in settings, so it expands to nothing and only the serviceUrl
        // value remains.
        assertEquals("http://x", PropertiesUtils.getPropertyValue(settings, "loginUrl", new HashSet<>()));
    }

    @Test
    public void copyPropertiesLeavesTheIgnoredPropertiesOfTheTarget() {
        ResourceDTO from = new ResourceDTO();
        from.setResourceName("Home");
        from.setUrl("/new");
        SimpleResource to = new SimpleResource();
        to.setUrl("/kept");
        // url is listed as ignored, so the target keeps /kept while resourceName is copied.
        BeanUtils.copyProperties(from, to, "url");
        assertEquals("Home", to.getResourceName());
        assertEquals("/kept", to.getUrl());
    }

    /**
     * One GET to the pools endpoint, answered as the raw body text.
     */
    interface Pools {
        @RequestLine("GET /openapi/v1/resourcepools")
        String pools();
    }

    @Test
    public void feignRequestsCarryAJwtFromPaasWithTheCurrentUserExpiringAfterTtl() throws Exception {
        UserInfo user = new UserInfo();
        user.setUserName("alice");
        // The interceptor reads the user from SecurityUtils, so it is set before the calls and
        // removed once they are done.
        SecurityUtils.setUserInfo(user);
        List<Request> sent = new ArrayList<>();
        Client http = new Client.Default(null, null);
        JwtRequestInterceptor interceptor = new JwtRequestInterceptor();
        interceptor.setTtlMillis(5000L);
        // The wrapper records each request after the interceptor has run on it, then sends it
        // through Feign's default HTTP client.
        Pools pools = Feign.builder().requestInterceptor(interceptor)
                .client((request, options) -> {
                    sent.add(request);
                    return http.execute(request, options);
                })
                .target(Pools.class, TestSupport.BASE_URL);

        // The real endpoint answers, so the JWT header did not stop the request.
        assertTrue(pools.pools().contains("\"resPoolCode\":\"east\""));
        pools.pools();
        SecurityUtils.removeUserInfo();

        // Each of the two calls is checked, so every request carries its own token.
        assertEquals(2, sent.size());
        for (Request request : sent) {
            String token = request.headers().get("jwt").iterator().next();
            // The token must verify with HMAC256 and issuer paas. Its expiry minus its issue time
            // must equal the 5000 ms ttl, and its userInfo claim holds the user as JSON.
            DecodedJWT jwt = JWT.require(Algorithm.HMAC256("<jwt-secret>")).withIssuer("paas").build().verify(token);
            assertEquals(5000L, jwt.getExpiresAt().getTime() - jwt.getIssuedAt().getTime());
            assertEquals("alice", JSON.parseObject(jwt.getClaim("userInfo").asString()).getString("userName"));
        }
    }
}
