/*
 * One field of a data model; a column of type CHILDREN holds its sub-table fields in children,
 * which can nest further.
 */
package com.cloud.sa.flow.commom.domain.virentity;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 数据模型字段定义
 */
@Data
public class Column implements Serializable {
    private String code;
    private String name;
    /** DataType 名称 */
    private String type;
    /** 1 已发布 */
    private String publish;
    /** 是否记录修改痕迹 */
    private Boolean trace;
    /** 子表字段（type 为 CHILDREN） */
    private List<Column> children;
}
