/*
 * Row in st_form_template holding a flow's form layout as text. type separates the layouts, so a
 * flow has one row per type, just as the Redis form template key includes the type.
 */
package com.cloud.sa.flow.commom.domain.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 表单模板（type: "" PC, "isMobile" 移动端）
 */
@Data
@TableName("st_form_template")
public class StFormTemplate implements Serializable {
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;
    private String flowCode;
    private String type;
    private String content;
    private String createBy;
    private LocalDateTime createTime;
    private String updateBy;
    private LocalDateTime updateTime;
}
