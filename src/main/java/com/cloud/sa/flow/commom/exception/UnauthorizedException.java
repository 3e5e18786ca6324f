/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.cloud.sa.flow.commom.exception;

/**
 * 无权限
 */
public class UnauthorizedException extends RuntimeException {
    public UnauthorizedException(String message) {
        super(message);
    }
}
