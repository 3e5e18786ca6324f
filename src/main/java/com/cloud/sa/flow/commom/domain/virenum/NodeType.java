package com.cloud.sa.flow.commom.domain.virenum;

/**
 * 节点类型（编码即任务所属类型在 values() 中的下标）
 */
public enum NodeType {
    /** 开始 */
    BEGIN("0"),
    /** 填写 */
    WRITE("1"),
    /** 审批 */
    AUDIT("2"),
    /** 传阅 */
    CIRCULATE("3"),
    /** 业务动作 */
    EVENT("4"),
    /** 子流程 */
    CHILDFLOW("5"),
    /** 汇聚点 */
    LINKPOINT("6"),
    /** 连线 */
    LINE("7"),
    /** 结束 */
    END("9");

    private final String code;

    NodeType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
