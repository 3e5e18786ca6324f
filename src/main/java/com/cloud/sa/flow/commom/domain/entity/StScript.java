/*
 * Row in st_script holding script text for one flow and key. objectid is supplied by the
 * application before insert. StScriptHistory extends this class, so any field added here is also
 * mapped onto the history table.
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
 * 表单脚本（流程编码 + key 唯一）
 */
@Data
@TableName("st_script")
public class StScript implements Serializable {
    @TableId(value = "objectid", type = IdType.INPUT)
    private String objectid;
    private String flowCode;
    /** 列名 `key` 是保留字，SQL 中加反引号 */
    @TableField("`key`")
    private String key;
    private String content;
    private String createBy;
    private LocalDateTime createTime;
    private String updateBy;
    private LocalDateTime updateTime;
}
