/*
 * Row in st_add_participant that records one user added to an activity of a flow instance. The
 * database assigns id on insert.
 */
package com.cloud.sa.flow.commom.domain.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;

/**
 * 加签人员
 */
@Data
@TableName("st_add_participant")
public class StAddParticipant implements Serializable {
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private String instanceId;
    private String activityCode;
    private String userCode;
}
