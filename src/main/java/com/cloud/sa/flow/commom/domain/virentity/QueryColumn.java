/*
 * Describes one column of a lookup popup: the field, its label, and whether it is searchable and
 * visible.
 */
package com.cloud.sa.flow.commom.domain.virentity;

import lombok.Data;

import java.io.Serializable;

/**
 * 弹窗查询列
 */
@Data
public class QueryColumn implements Serializable {
    private String field;
    private String fieldName;
    private Boolean search;
    private Boolean visible;
}
