package com.cloud.sa.flow.commom.domain.virenum;

/**
 * 流程图节点颜色（与 StepState 编码一致）
 */
public enum NodeColorType {
    /** 当前 */
    CURRENT(0),
    /** 已完成 */
    FINISH(1),
    /** 异常 */
    EXCEPTION(2),
    /** 未到达 */
    FUTURE(3),
    /** 未经过 */
    MISS(4);

    private final Integer code;

    NodeColorType(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
