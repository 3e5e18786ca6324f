package com.cloud.sa.flow.commom.domain.virenum;

/**
 * 表单打开方式
 */
public enum FlowTag {
    /** 发起 */
    START,
    /** 填写 */
    WRITE,
    /** 审批 */
    AUDIT,
    /** 传阅 */
    CIRCULATE,
    /** 编辑 */
    EDIT,
    /** 查看 */
    VIEW
}
