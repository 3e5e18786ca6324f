/*
 * Dictionary header row: source type plus the SQL used when the source is not custom.
 */
package com.cloud.sa.flow.commom.domain.virentity;

import lombok.Data;

import java.io.Serializable;

/**
 * 字典主表
 */
@Data
public class DictionaryMain implements Serializable {
    /** 0 自定义字典, 其它为 SQL */
    private String sourceType;
    private String sourceSql;
}
