/*
 * Unchecked exception for a failed data save, with a fixed message prefix.
 */
package com.cloud.sa.flow.engine.subs.Exceptions;

/**
 * @description: 保存数据异常
 */
public class SaveDataException extends RuntimeException{

    public SaveDataException(String msg) {
        super("数据保存异常:"+ msg);
    }
}
