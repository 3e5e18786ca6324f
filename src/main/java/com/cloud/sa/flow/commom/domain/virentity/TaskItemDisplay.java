/*
 * One row of a task history list as StTaskItemService.getStTaskitemListByInstanceid returns it:
 * state with a text form, participant, delegate, forwarder, receive and finish times, and elapsed
 * time as text.
 */
package com.cloud.sa.flow.commom.domain.virentity;

import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 任务显示
 */
@Data
public class TaskItemDisplay implements Serializable {
    private String objectid;
    private String activityName;
    /** NodeType 编码 */
    private String itemType;
    private Integer state;
    private String stateDisplay;
    private String participant;
    private String delegent;
    private String forwarder;
    private LocalDateTime receiveTime;
    private LocalDateTime finishTime;
    private String useTime;
}
