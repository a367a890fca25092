/*
 * Unchecked exception with no-argument, message and cause constructors, so callers need not
 * declare it.
 */
package com.privevik.cloud.paascommon.exception;

/**
 * 前端可见的异常
 */
public class VisibleException extends RuntimeException {
    public VisibleException() {
    }

    public VisibleException(String message) {
        super(message);
    }

    public VisibleException(Throwable throwable) {
        super(throwable);
    }
}
