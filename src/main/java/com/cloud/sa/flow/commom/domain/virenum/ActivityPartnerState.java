/*
 * Maps each handling choice to a string code, "0" or "1", read back through getCode.
 */
package com.cloud.sa.flow.commom.domain.virenum;

/**
 * 参与人特殊情况处理方式（无参与人 / 发起人 / 已审批过）
 */
public enum ActivityPartnerState {
    /** 不处理 */
    NO_HANDLE("0"),
    /** 自动通过 */
    PASS("1");

    private final String code;

    ActivityPartnerState(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
