/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.cloud.sa.flow.commom.exception;

/**
 * 表单保存校验失败
 */
public class FormSaveException extends RuntimeException {
    public FormSaveException(String message) {
        super(message);
    }
}
