/*
 * Carries a request to move an instance from its current task to a chosen node, with that node's
 * activity code and name, a comment and the participants to assign.
 */
package com.cloud.sa.flow.commom.domain.virentity;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 调整/驳回到指定节点参数
 */
@Data
public class ParamAdJustActivate implements Serializable {
    private String instanceId;
    private String curTaskId;
    private String nodeId;
    private String activityCode;
    private String activityName;
    private String comment;
    private List<String> participants;
}
