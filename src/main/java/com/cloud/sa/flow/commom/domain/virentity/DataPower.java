/*
 * View, write and required flags for one field at a node, nested for sub-table fields through
 * children; a flag absent from the JSON stays null.
 */
package com.cloud.sa.flow.commom.domain.virentity;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 节点字段权限
 */
@Data
public class DataPower implements Serializable {
    private String fieldCode;
    private Boolean view;
    private Boolean write;
    private Boolean require;
    /** 子表字段权限 */
    private List<DataPower> children;
}
