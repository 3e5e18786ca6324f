/*
 * Display summary of a flow instance: its ids, flow version, sequence number, originator with name
 * and department, start time, state and an exception marker.
 */
package com.cloud.sa.flow.commom.domain.virentity;

import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 实例显示信息
 */
@Data
public class SuperStInstance implements Serializable {
    private String objectid;
    private String bizObjectid;
    private String flowCode;
    private Integer flowVersion;
    private String sequenceNo;
    private String originator;
    private String originatorName;
    private String originatorDepName;
    private LocalDateTime startTime;
    private Integer state;
    private Integer exceptional;
}
