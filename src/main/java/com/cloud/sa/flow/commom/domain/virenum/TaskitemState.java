/*
 * Task states with integer codes 0 to 4 and labels; StTaskItemService cancels CREATE and VIEWED
 * tasks during an adjustment and reads APPROVED and REJECT for history.
 */
package com.cloud.sa.flow.commom.domain.virenum;

/**
 * 任务状态
 */
public enum TaskitemState {
    CREATE(0, "待办"),
    VIEWED(1, "已阅"),
    APPROVED(2, "已审批"),
    REJECT(3, "已驳回"),
    CANCEL(4, "已取消");

    private final Integer code;
    private final String info;

    TaskitemState(Integer code, String info) {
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
     * Same lookup as InstanceState: getInfoByCode(2) returns "已审批"; a null or unknown code gives
     * null.
     */
    public static String getInfoByCode(Integer code) {
        for (TaskitemState value : values()) {
            if (value.code.equals(code)) {
                return value.info;
            }
        }
        return null;
    }
}
