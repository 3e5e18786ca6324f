/*
 * Failure codes, each paired with default text. StResult.error copies only the code and takes its
 * message from the caller.
 */
package com.cloud.sa.flow.commom.common.model;

/**
 * 返回码
 */
public enum StCodeMsg {
    NOT_FIND_DATA(404, "未找到数据"),
    SERVER_EXCEPTION(500, "服务器异常");

    private final int code;
    private final String msg;

    StCodeMsg(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
