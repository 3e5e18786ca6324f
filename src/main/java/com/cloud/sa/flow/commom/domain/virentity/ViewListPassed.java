/*
 * One handled task row from StTaskItemService.getLastApprovalInformation: step number, node id,
 * activity code and name, participant and task state.
 */
package com.cloud.sa.flow.commom.domain.virentity;

import lombok.Data;

import java.io.Serializable;

/**
 * 已处理任务信息
 */
@Data
public class ViewListPassed implements Serializable {
    private Integer stepid;
    private String nodeid;
    private String activityCode;
    private String nodeName;
    private String participant;
    private Integer state;
}
