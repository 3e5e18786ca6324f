/*
 * Header data shown above a form: instance name, sequence number, originator, flow model, state as
 * text, start and finish times, and the task list as a raw JSON array.
 */
package com.cloud.sa.flow.commom.domain.virentity;

import com.alibaba.fastjson.JSONArray;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 表单顶部实例信息
 */
@Data
public class ViewFormTop implements Serializable {
    private String instanceName;
    private String sequenceNo;
    private String originator;
    private String flowModel;
    private String state;
    private LocalDateTime startTime;
    private LocalDateTime finishTime;
    private JSONArray taskList;
}
