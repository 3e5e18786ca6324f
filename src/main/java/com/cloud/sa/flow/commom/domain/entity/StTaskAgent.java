/*
 * Delegation row linking userCode to agentUserCode within the begin and end times. It is limited
 * to the flow codes listed in flowCodeInclude, and the database assigns id on insert.
 */
package com.cloud.sa.flow.commom.domain.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 任务委托
 */
@Data
@TableName("st_task_agent")
public class StTaskAgent implements Serializable {
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private String userCode;
    private String agentUserCode;
    private LocalDateTime agentBeginTime;
    private LocalDateTime agentEndTime;
    /** 流程编码 JSON 数组，空为全部流程 */
    private String flowCodeInclude;
    private LocalDateTime createTime;
}
