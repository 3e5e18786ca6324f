/*
 * Holds the flow code, version and node id that StTaskItemService.getFormLoadTemplate returns for
 * a task.
 */
package com.cloud.sa.flow.commom.domain.virentity;

import lombok.Data;

import java.io.Serializable;

/**
 * 任务对应的模板信息
 */
@Data
public class FormLoadTemplate implements Serializable {
    private String flowCode;
    private Integer flowVersion;
    private String nodeId;
}
