package com.privevik.cloud.paascommon.interceptor;

import com.privevik.cloud.paascommon.utils.JwtUtils;
import com.privevik.cloud.paascommon.utils.SecurityUtils;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import lombok.SneakyThrows;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 请求拦截器
 *
 *
*/
public class JwtRequestInterceptor implements RequestInterceptor {
    private String jwtSecretKey;
    /**
     * jwt生效时间,默认1分钟
     */
    private Long ttlMillis = 60000L;

    @Override
    @SneakyThrows
    public void apply(RequestTemplate requestTemplate) {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        // A new token is created for every outgoing Feign request and sent in the "jwt" header. It
        // is valid for ttlMillis, which defaults to 60000 ms, that is one minute, and carries the
        // user that the filters set for the current request.
        String jwt = JwtUtils.createJWT(null, "paas", null, ttlMillis, SecurityUtils.getUserInfo(), "<jwt-secret>");
        requestTemplate.header("jwt", jwt);
    }

    public void setJwtSecretKey(String jwtSecretKey) {
        this.jwtSecretKey = jwtSecretKey;
    }

    public void setTtlMillis(Long ttlMillis) {
        this.ttlMillis = ttlMillis;
    }

}
