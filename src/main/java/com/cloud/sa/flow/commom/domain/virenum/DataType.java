package com.cloud.sa.flow.commom.domain.virenum;

/**
 * 数据模型字段类型（名称即 Column.type 的取值）
 */
public enum DataType {
    /** 附件 */
    ATTACH,
    /** 子表 */
    CHILDREN,
    /** 日期时间 */
    DATETIME,
    /** 数值 */
    DECIMAL,
    /** 图片 */
    IMAGE,
    /** 多选 */
    MULTI
}
