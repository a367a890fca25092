/*
 * Static client for a remote HTTP service, where every public method follows one pattern: build a
 * query map or request body, call HttpUtils against iamUrl plus a fixed path with the shared JSON
 * headers, and parse the response string with fastjson into a DTO or list. Required parameters go
 * through notNullValidate before any request is sent, so a missing value fails locally without a
 * network call. iamUrl and defaultHeaders are class-level state shared by all calls. The static
 * initializer fills both, and setIamUrl can later redirect every subsequent request.
 */
package com.privevik.cloud.paascommon.service.remote;

import com.alibaba.fastjson.JSON;
import com.privevik.cloud.paascommon.common.PropertyConstant;
import com.privevik.cloud.paascommon.common.StringConstant;
import com.privevik.cloud.paascommon.dependencies.PageInfo;
import com.privevik.cloud.paascommon.dto.BackendServiceDTO;
import com.privevik.cloud.paascommon.dto.PoolApplicationDTO;
import com.privevik.cloud.paascommon.dto.ResPoolApiDTO;
import com.privevik.cloud.paascommon.dto.ResourceDTO;
import com.privevik.cloud.paascommon.dto.UserDTO;
import com.privevik.cloud.paascommon.utils.HttpUtils;
import com.privevik.cloud.paascommon.utils.PropertiesUtils;
import com.privevik.cloud.paascommon.vo.CtUserVO;
import com.privevik.cloud.paascommon.vo.CtyunOpenVO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class IamService{

    /**
     * Base prefix for every request; each method reads it at call time, so a setIamUrl call
     * affects all requests made afterwards.
     */
    private static String iamUrl;

    /**
     * The {userName} placeholder is substituted with String.replace in getUserInfo, so the name
     * appears both in the path and as a query parameter.
     */
    private static final String GETUSERINFO_PATH = "/openapi/v1/users/{userName}/userinfo";
    private static final String SYNCCTYUNUSER_PATH = "/openapi/v1/users/ctyun/sync";
    private static final String QUERYTENANTS_PATH = "/openapi/v1/tenants";
    private static final String QUERYMATCHRULES_PATH = "/openapi/v1/matchrules";

    private static final String GETAPPTYPERESOURCES_PATH = "/openapi/v1/resources/appTypeResources";
    /**
     * {userId} is replaced with String.valueOf(userId) in getUserResource.
     */
    private static final String GETUSERRESOURCE_PATH = "/openapi/v1/users/{userId}/resources";

    private static final String QUERYPOOLAPPS_PATH = "/openapi/v1/apps/pool";

    //接口路径常量
    private static final String GETREGIONROUTEINFO_PATH = "/openapi/v1/resourcepools";

    /**
     * One map shared by every call and filled once in the static block; it is passed to HttpUtils
     * as-is on each request.
     */
    private static Map<String, String> defaultHeaders = new HashMap<>();

    static {
        defaultHeaders.put("Content-Type", StringConstant.APPLICATION_JSON_UTF8);
        Properties properties = PropertiesUtils.getProperties();
        // The two property values are joined with no separator, so values "A" and "/B" give "A/B";
        // a missing property contributes the text "null".
        iamUrl = properties.getProperty(PropertyConstant.INNER_SERVICE_URL) + properties.getProperty(PropertyConstant.WEB_CONTEXT);
    }

    /**
     * Replaces the base for the whole class, not per caller.
     */
    public static void setIamUrl(String urlAddress) {
        iamUrl = urlAddress;
    }

    //接口，用户信息查询
    public static UserDTO getUserInfo(Byte accountType, String userName, Byte userType, String appCode, Long tenantId,
                                Boolean queryRole, Boolean queryTenant) {
        Map<String, Object> params = new HashMap<>();
        params.put("accountType", accountType);
        params.put("userName", userName);
        params.put("userType", userType);
        params.put("appCode", appCode);
        // Only the four entries added so far are checked; optional values are added after this
        // call so that a null there does not throw.
        notNullValidate(params);

        // A null tenantId is left out of the map entirely rather than sent.
        if(tenantId != null) {
            params.put("tenantId", tenantId);
        }
        // queryRole and queryTenant are added after validation and may be null.
        params.put("queryRole", queryRole);
        params.put("queryTenant", queryTenant);
        String path = GETUSERINFO_PATH.replace("{userName}", userName);
        String respString = HttpUtils.get(iamUrl + path, params, defaultHeaders);
        return JSON.parseObject(respString, UserDTO.class);
    }


    //接口，同步天翼云用户
    public static CtUserVO syncCtyunUser(CtyunOpenVO openInfo) {
        String respString = HttpUtils.post(iamUrl + SYNCCTYUNUSER_PATH, openInfo, defaultHeaders);
        return JSON.parseObject(respString, CtUserVO.class);
    }


    //接口，租户列表查询
    public static PageInfo queryTenants(Integer pageNow, Integer pageSize, String tenantName) {
        Map<String, Object> params = new HashMap<>();
        params.put("pageNow", pageNow);
        params.put("pageSize", pageSize);
        params.put("tenantName", tenantName);

        String respString = HttpUtils.get(iamUrl + QUERYTENANTS_PATH, params, defaultHeaders);
        return JSON.parseObject(respString, PageInfo.class);
    }


    //获取后端服务规则信息
    public static List<BackendServiceDTO> getBackendServiceInfo() {
        // No query parameters; null is passed in place of a map.
        String respString = HttpUtils.get(iamUrl + QUERYMATCHRULES_PATH, null, defaultHeaders);
        return JSON.parseArray(respString, BackendServiceDTO.class);
    }

    //接口，应用类型的所有资源查询
    public static List<ResourceDTO> getAppTypeResources(String appType){
        Map<String, Object> params = new HashMap<>();
        params.put("appType", appType);
        // appType is the only parameter and is required.
        notNullValidate(params);
        String respString = HttpUtils.get(iamUrl + GETAPPTYPERESOURCES_PATH, params, defaultHeaders);
        return JSON.parseArray(respString, ResourceDTO.class);
    }


    //接口，用户资源查询
    public static List<ResourceDTO> getUserResource(Long userId, Long tenantId, String appCode, String versionNo){
        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        params.put("tenantId", tenantId);
        params.put("appCode", appCode);
        // versionNo is added after validation, so it is the one optional parameter here; userId
        // goes in the path as well as the query.
        notNullValidate(params);
        params.put("versionNo", versionNo);
        String path = GETUSERRESOURCE_PATH.replace("{userId}", String.valueOf(userId));
        String respString = HttpUtils.get(iamUrl + path, params, defaultHeaders);
        return JSON.parseArray(respString, ResourceDTO.class);
    }

    //接口，资源池应用列表查询
    public static List<PoolApplicationDTO> queryPoolApps(){
        String respString = HttpUtils.get(iamUrl + QUERYPOOLAPPS_PATH, null, defaultHeaders);
        return JSON.parseArray(respString, PoolApplicationDTO.class);
    }


    /**
     * 描述：获取资源池路由表信息
     */
    public static List<ResPoolApiDTO> getRegionRouteInfo() {
        String respString = HttpUtils
                .get(iamUrl + GETREGIONROUTEINFO_PATH, null, defaultHeaders);
        return JSON.parseArray(respString, ResPoolApiDTO.class);
    }

    /**
     * Throws NullPointerException naming the first null key found; HashMap iteration order decides
     * which key is reported when several are null, and an empty map passes.
     */
    private static void notNullValidate(Map<String, Object> allParams) {
        for(String paramKey : allParams.keySet()) {
            if(allParams.get(paramKey) == null) {
                throw new NullPointerException(paramKey + " is null");
            }
        }
    }

}
