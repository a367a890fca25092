/*
 * Unchecked exception that carries only a message for JWT failures.
 */
package com.privevik.cloud.paascommon.exception;

/**
 * JWT 异常
 */
public class JwtException extends RuntimeException {

    public JwtException(String message) {
        super(message);
    }
}
