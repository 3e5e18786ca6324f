/*
 * Pairs each instance state with an integer code from 0 to 4 and a display label.
 */
package com.cloud.sa.flow.commom.domain.virenum;

/**
 * 实例状态
 */
public enum InstanceState {
    SAVED(0, "已保存"),
    RUNNING(1, "运行中"),
    FINISHED(2, "已完成"),
    CANCEL(3, "已作废"),
    REJECT(4, "已驳回");

    private final Integer code;
    private final String info;

    InstanceState(Integer code, String info) {
        this.code = code;
        this.info = info;
    }

    public Integer getCode() {
        return code;
    }

    public String getInfo() {
        return info;
    }

    /**
     * Linear scan over values(): getInfoByCode(3) returns "已作废", while a null or unknown code
     * matches nothing and yields null.
     */
    public static String getInfoByCode(Integer code) {
        for (InstanceState value : values()) {
            if (value.code.equals(code)) {
                return value.info;
            }
        }
        return null;
    }
}
