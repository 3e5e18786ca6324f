/*
 * One step of an instance, tied to a graph node by nodeid and to its instance and business object.
 * objectid is set by the application before insert. state and approval store enum codes as
 * integers, and finishTime stays null until set.
 */
package com.cloud.sa.flow.commom.domain.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 实例步骤
 */
@Data
@TableName("st_step")
public class StStep implements Serializable {
    @TableId(value = "objectid", type = IdType.INPUT)
    private String objectid;
    private Integer stepid;
    private String nodeid;
    private String instanceid;
    private String bizObjectid;
    /** StepState */
    private Integer state;
    /** StepApproval */
    private Integer approval;
    private String activityCode;
    private String activityName;
    private LocalDateTime finishTime;
    private String createBy;
    private LocalDateTime createTime;
    private String updateBy;
    private LocalDateTime updateTime;
}
