/*
 * Caches two maps fetched from IamService: region code to service URL, and region to app code to
 * PoolApplicationDTO. init, run by @PostConstruct when an instance is created, fills both; until
 * then the static getters see empty maps and throw VisibleException. Each refresh builds a
 * complete new map and swaps the volatile reference, so readers see either the old map or the new
 * one, never a half-filled map. getServiceURL prefers the app's own URL and falls back to the
 * region's URL.
 */
package com.privevik.cloud.paascommon.utils;

import com.privevik.cloud.paascommon.dependencies.StringUtils;
import com.privevik.cloud.paascommon.dto.PoolApplicationDTO;
import com.privevik.cloud.paascommon.dto.ResPoolApiDTO;
import com.privevik.cloud.paascommon.exception.VisibleException;
import com.privevik.cloud.paascommon.service.remote.IamService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

/**
 * 缓存资源池服务地址及资源池应用信息，数据通过IamService获取
 */
public class RefreshCacheUtils {
    
    /**
     * resPoolCode and serviceURL
     */
    private static volatile Map<String, String> regionToServiceURLMapper = new HashMap<>(32);
    
    /**
     * resPoolCode -> appCode -> appVersion
     */
    private static volatile Map<String, Map<String, PoolApplicationDTO>> appPoolVersionMapper = new HashMap<>(128);
    
    
    /**
     * 根据region和appCode从缓存中获取serviceUrl
     *
     * @param region  资源池编码
     * @param appCode 应用编码
     * @return String
     */
    public static String getServiceURL(String region, String appCode) {
        // Throws if the region or the app is not cached, so the fallback below only covers an app
        // entry whose own URL is empty.
        PoolApplicationDTO poolApplicationDTO = getPoolApplication(region, appCode);
        String serviceUrl = poolApplicationDTO.getServiceUrl();
        if (StringUtils.isEmpty(serviceUrl)) {
            serviceUrl = regionToServiceURLMapper.get(region);
        }
        if (StringUtils.isEmpty(serviceUrl)) {
            throw new VisibleException(String.format("获取服务地址失败。message: serviceUrl is empty, " +
                    "region=%s, appCode=%s", region, appCode));
        }
        return serviceUrl;
    }
    
    /**
     * 从缓存中获取默认资源池编码，取缓存中的第一条作为默认接口调用资源池编码<p>
     * 默认资源池编码，取regionToServiceURLMapper缓存中的第一条数据
     *
     * @return 默认资源池编码
     */
    public static String getDefaultRegion() {
        // The map is empty until refreshRegionRoute has run, or if IAM returned no regions.
        if (regionToServiceURLMapper == null || regionToServiceURLMapper.size() == 0) {
            throw new VisibleException("获取默认资源池编码异常。message: regionToServiceURLMapper is null or empty");
        }
        // The map keeps the order in which IAM listed the regions.
        return new ArrayList<>(regionToServiceURLMapper.keySet()).get(0);
    }
    
    public static PoolApplicationDTO getPoolApplication(String region, String appCode) {
        Map<String, PoolApplicationDTO> tmpMap = appPoolVersionMapper.get(region);
        // A region with no apps is treated the same as an unknown region.
        if (tmpMap == null || tmpMap.size() == 0) {
            throw new VisibleException(String.format("获取资源池应用信息异常。message: " +
                    "result of appPoolVersionMapper.get(region) is null or empty，region=%s", region));
        }
        PoolApplicationDTO poolApplicationDTO = tmpMap.get(appCode);
        if (poolApplicationDTO == null) {
            throw new VisibleException(String.format("获取资源池应用信息异常。message: result of tmpMap.get(appCode" +
                    ") is null，appCode=%s", appCode));
        }
        return poolApplicationDTO;
    }
    
    /**
     * The app map is filled before the region map; an exception from either call propagates out of
     * init.
     */
    @PostConstruct
    private void init() {
        refreshAppPoolVersionMap();
        refreshRegionRoute();
    }
    
    /**
     * 刷新appPoolVersionMapper
     */
    public void refreshAppPoolVersionMap() {
        List<PoolApplicationDTO> list = IamService.queryPoolApps();
        Map<String, Map<String, PoolApplicationDTO>> tmpMap = new HashMap<>();
        for (PoolApplicationDTO poolApplicationDTO : list) {
            // 该map相当于distinct
            String resPoolCode = poolApplicationDTO.getPoolCode();
            Map<String, PoolApplicationDTO> appCodeVersion = tmpMap.computeIfAbsent(resPoolCode, k -> new HashMap<>());
            String appCode = poolApplicationDTO.getAppCode();
            // A later entry with the same pool and app code replaces the earlier one.
            appCodeVersion.put(appCode, poolApplicationDTO);
            tmpMap.put(resPoolCode, appCodeVersion);
        }
        // The new map is assigned in one step, so readers never see a partly built cache.
        appPoolVersionMapper = new HashMap<>(tmpMap);
    }
    
    /**
     * 刷新regionToServiceURLMapper
     */
    public void refreshRegionRoute() {
        List<ResPoolApiDTO> list = IamService.getRegionRouteInfo();
        // LinkedHashMap keeps IAM's list order, which getDefaultRegion relies on; a repeated
        // region code throws IllegalStateException before the assignment, leaving the previous map
        // in place.
        regionToServiceURLMapper = list.stream().collect(Collectors.toMap(ResPoolApiDTO::getResPoolCode, ResPoolApiDTO::getServiceUrl,
                (a, b) -> { throw new IllegalStateException("Duplicate key " + a); }, LinkedHashMap::new));
    }
}
