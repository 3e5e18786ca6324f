/*
 * Versioned snapshot of a form template in st_form_template_history. Its type values differ from
 * those of StFormTemplate, so copying a type between the two tables needs translation.
 */
package com.cloud.sa.flow.commom.domain.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 表单模板历史版本（type: "pc" / "mobile"）
 */
@Data
@TableName("st_form_template_history")
public class StFormTemplateHistory implements Serializable {
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private String flowCode;
    private String type;
    private Integer version;
    private String content;
    private String createBy;
    private LocalDateTime createTime;
}
