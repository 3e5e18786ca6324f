/*
 * Row in st_flow_exceptional that records a failure. It ties the failure to an instance, a node
 * and the event name involved, and keeps message and detail text. state is a string, so it must be
 * compared with "0" or "1", not with numbers.
 */
package com.cloud.sa.flow.commom.domain.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 流程异常记录
 */
@Data
@TableName("st_flow_exceptional")
public class StFlowExceptional implements Serializable {
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private String instanceId;
    private String nodeId;
    private String eventName;
    private String message;
    private String detail;
    /** 0 未处理, 1 已处理 */
    private String state;
    private String createBy;
    private LocalDateTime createTime;
    private String updateBy;
    private LocalDateTime updateTime;
}
