/*
 * Base for servlet filters that route some request URIs straight to Service objects and let
 * whitelisted URIs pass. Subclasses call addService during setup to initialise each service and
 * register its patterns, prefixed with the web context, in serviceMap. matchPaasService and the
 * subclasses' routing then scan that map in key order. isWhitelist checks the configured patterns
 * and marks a positive result on the request, so later checks of the same request skip the
 * matching.
 */
package com.privevik.cloud.paascommon.filter;

import com.privevik.cloud.paascommon.common.PropertyConstant;
import com.privevik.cloud.paascommon.service.Service;
import com.privevik.cloud.paascommon.utils.PathMatchUtils;
import com.privevik.cloud.paascommon.utils.PropertiesUtils;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import javax.servlet.Filter;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public abstract class AbstractServiceFilter implements Filter {

    // URL 映射注册表. 一些 URL 请求会被直接进入 某个 service 进行处理.
    // 不含通配符的 URL 排在前面, 所以精确注册的路径优先于通配路径被匹配
    protected Map<String, Service> serviceMap = new TreeMap<>(
            Comparator.comparing((String url) -> url.contains("*")).thenComparing(Comparator.naturalOrder()));

    /**
     * 向 serviceMap 中注册 url 和 service 的映射关系, 多个 url 以逗号分隔
     */
    protected void addService(Service service) throws ServletException {
        if (!service.init(PropertiesUtils.getProperties())) {
            throw new ServletException("init service[" + service.getClass().getName() + "] fail!");
        }
        // With a web context of "/ctx", the pattern "/a, /b" registers "/ctx/a" and "/ctx/b"; a
        // key that is already present is overwritten by the later service.
        String[] urls = service.getUrlPattern().split(",");
        for (String url : urls) {
            serviceMap.put(PropertiesUtils.getWebContext() + url.trim(), service);
        }
    }

    /**
     * 判断当前请求是否属于白名单中的 url
     */
    protected boolean isWhitelist(HttpServletRequest request) {
        boolean isWhitelist = request.getAttribute(PropertyConstant.IS_WHITE_LIST) != null;
        if (isWhitelist) {
            return true;
        }

        String uri = request.getRequestURI();
        // 根据配置的 url 白名单规则匹配
        List<String> whitelist = PropertiesUtils.getWhitelist();
        Optional<String> optional = whitelist.stream().filter(e -> PathMatchUtils.match(e, uri)).findFirst();

        // Only a match is recorded on the request; a request that matches nothing is re-checked
        // against the whole list on every call.
        if (optional.isPresent()) {
            request.setAttribute(PropertyConstant.IS_WHITE_LIST, true);
            return true;
        }

        return false;
    }

    /**
     * 判断当前请求的 url 是否匹配事先注册好的匹配规则
     */
    protected boolean matchPaasService(String uri) throws IOException, ServletException {
        for (String urlPattern : serviceMap.keySet()) {
            if (PathMatchUtils.match(urlPattern, uri)) {
                return true;
            }
        }
        return false;
    }
}
