/*
 * Step outcomes as integer codes 0, 1 and 2, read through getCode for storage and comparison.
 */
package com.cloud.sa.flow.commom.domain.virenum;

/**
 * 步骤审批结果
 */
public enum StepApproval {
    /** 未处理 */
    UN_DEAL(0),
    /** 通过 */
    PASS(1),
    /** 驳回 */
    REJECT(2);

    private final Integer code;

    StepApproval(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
