/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.cloud.sa.flow.commom.exception;

/**
 * 流程模板不存在
 */
public class FlowTemplateNotFoundException extends RuntimeException {
    public FlowTemplateNotFoundException(String message) {
        super(message);
    }
}
