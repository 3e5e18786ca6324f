/*
 * One step of the flow diagram view: task code, node name, ordering step, completion and
 * current-node flags, a system time value and participants with their own completion flags.
 */
package com.cloud.sa.flow.commom.domain.virentity;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 流程图步骤显示（缓存于 Redis 列表）
 */
@Data
public class ViewList implements Serializable {
    private String taskCode;
    private String nodeName;
    /** 0 开始, 1 填写, 99999999 结束 */
    private Integer step;
    private Boolean finish;
    private Boolean currentApprovalNode;
    private Long systemTime;
    private List<ViewListParticipant> participants;
}
