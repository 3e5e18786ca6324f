/*
 * Task row in st_taskitem. It binds a step of an instance, identified by flow code, version, step
 * id and activity, to the people involved: originator, participant, finisher, delegent and
 * forwarder. objectid is supplied by the application before insert. itemType is a string code and
 * state an integer code, so each needs its own mapping; the receive, start and finish times stay
 * null until set.
 */
package com.cloud.sa.flow.commom.domain.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 任务
 */
@Data
@TableName("st_taskitem")
public class StTaskitem implements Serializable {
    @TableId(value = "objectid", type = IdType.INPUT)
    private String objectid;
    private String instanceid;
    private String bizObjectid;
    private String flowCode;
    private Integer flowVersion;
    private Integer stepid;
    private String activityCode;
    private String activityName;
    /** NodeType 编码 */
    private String itemType;
    private String formCode;
    private String originator;
    private String participant;
    private String finisher;
    private String delegent;
    private String forwarder;
    /** TaskitemState */
    private Integer state;
    /** 0 / 1 */
    private Integer autoPass;
    private String sourceTaskId;
    private LocalDateTime receiveTime;
    private LocalDateTime startTime;
    private LocalDateTime finishTime;
    private String createBy;
    private LocalDateTime createTime;
    private String updateBy;
    private LocalDateTime updateTime;
}
