/*
 * Step states with integer codes; StStepService queries STAY (0) to find the current node and sets
 * LEAVE (1) before an adjustment.
 */
package com.cloud.sa.flow.commom.domain.virenum;

/**
 * 步骤状态
 */
public enum StepState {
    /** 停留 */
    STAY(0),
    /** 离开 */
    LEAVE(1),
    /** 异常 */
    EXCEPTION(2);

    private final Integer code;

    StepState(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
