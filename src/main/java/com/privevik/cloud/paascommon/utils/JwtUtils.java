/*
 * Builds signed tokens with the auth0 java-jwt library, each carrying an id, issuer, subject,
 * issue and expiry times, and the user info as fastjson text.
 */
package com.privevik.cloud.paascommon.utils;

import com.alibaba.fastjson.JSON;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.privevik.cloud.paascommon.entity.UserInfo;

import java.util.Date;

/**
 * JWT 工具类: 由 com.auth0 java-jwt 以 HMAC256 签名
 */
public class JwtUtils {

    /**
     * 创建 JWT, 用户信息以 JSON 放在 userInfo 声明中, ttlMillis 毫秒后过期
     */
    public static String createJWT(String id, String issuer, String subject, long ttlMillis, UserInfo userInfo,
                                   String secretKey) {
        long now = System.currentTimeMillis();
        // Issue and expiry come from the same now, so they lie exactly ttlMillis apart before the
        // token rounds them to whole seconds.
        return JWT.create()
                .withJWTId(id)
                .withIssuer(issuer)
                .withSubject(subject)
                .withIssuedAt(new Date(now))
                .withExpiresAt(new Date(now + ttlMillis))
                .withClaim("userInfo", JSON.toJSONString(userInfo))
                .sign(Algorithm.HMAC256(secretKey));
    }
}
