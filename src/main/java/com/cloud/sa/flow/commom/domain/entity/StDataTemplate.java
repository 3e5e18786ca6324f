/*
 * Data model row in st_data_template, one per flow. content holds the column definitions as JSON
 * text. columns is excluded from SQL by exist = false, so it is null after a database read until
 * set, and changes to it persist only if content is rewritten.
 */
package com.cloud.sa.flow.commom.domain.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.cloud.sa.flow.commom.domain.virentity.Column;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

/**
 * 数据模型（content 为字段定义 Column 的 JSON 数组，表名为 m_流程编码）
 */
@Data
@TableName("st_data_template")
public class StDataTemplate implements Serializable {
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;
    private String flowCode;
    private String tableName;
    private String content;
    @TableField(exist = false)
    private List<Column> columns;
    private String createBy;
    private LocalDateTime createTime;
    private String updateBy;
    private LocalDateTime updateTime;
}
