/*
 * One dictionary option, mapped from the label and value columns.
 */
package com.cloud.sa.flow.commom.domain.virentity;

import lombok.Data;

import java.io.Serializable;

/**
 * 字典选项
 */
@Data
public class DictionaryParam implements Serializable {
    private String label;
    private String value;
}
