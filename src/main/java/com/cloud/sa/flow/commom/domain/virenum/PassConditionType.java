/*
 * A single pass condition, "all", exposed with its string code through getCode.
 */
package com.cloud.sa.flow.commom.domain.virenum;

/**
 * 汇聚通过条件
 */
public enum PassConditionType {
    /** 全部审批完成才通过 */
    ALL("all");

    private final String code;

    PassConditionType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
