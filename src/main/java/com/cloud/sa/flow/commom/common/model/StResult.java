/*
 * Serializable response envelope. The success factories fix ok to true and code to 200. error sets
 * ok to false, takes its code from a StCodeMsg and its message from the caller, so the enum's own
 * text is replaced.
 */
package com.cloud.sa.flow.commom.common.model;

import lombok.Data;

import java.io.Serializable;

/**
 * 接口返回结果，ok 为 false 时表示失败
 */
@Data
public class StResult implements Serializable {

    private boolean ok;
    private int code;
    private String msg;

    public static StResult success() {
        return success("成功");
    }

    public static StResult success(String msg) {
        StResult result = new StResult();
        result.setOk(true);
        result.setCode(200);
        result.setMsg(msg);
        return result;
    }

    public static StResult error(StCodeMsg codeMsg, String msg) {
        StResult result = new StResult();
        result.setOk(false);
        // codeMsg must not be null, since its code is read directly.
        result.setCode(codeMsg.getCode());
        result.setMsg(msg);
        return result;
    }
}
