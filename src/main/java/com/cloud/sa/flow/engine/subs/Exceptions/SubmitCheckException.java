/*
 * Unchecked exception for a failed flow submission check, with a fixed message prefix.
 */
package com.cloud.sa.flow.engine.subs.Exceptions;

/**
 * @description: 流程提交异常
 */
public class SubmitCheckException extends RuntimeException{
    public SubmitCheckException(String msg) {
        super("流程提交异常:"+ msg);
    }
}
