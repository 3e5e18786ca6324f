/*
 * Operation log row in st_logs that records user, client IP, platform, and the instance and task
 * involved. userName is excluded from SQL, so it is null after a read until filled for display.
 */
package com.cloud.sa.flow.commom.domain.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 操作日志
 */
@Data
@TableName("st_logs")
public class StLogs implements Serializable {
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private String type;
    private String userCode;
    /** 显示用：姓名(部门)，不入库 */
    @TableField(exist = false)
    private String userName;
    private String ip;
    private String platform;
    private String instanceId;
    private String taskId;
    private String taskName;
    private LocalDateTime createTime;
}
