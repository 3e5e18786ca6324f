/*
 * One row per flow code and version in st_flow_template. content stores the graph and mainContent
 * the flow-wide settings, both as JSON text. published is a string, so it must be compared with
 * "0" or "1", not with numbers.
 */
package com.cloud.sa.flow.commom.domain.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 流程模板（每个版本一行）
 */
@Data
@TableName("st_flow_template")
public class StFlowTemplate implements Serializable {
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;
    private String flowCode;
    private Integer version;
    /** x6 图 JSON（cells） */
    private String content;
    /** 流程级设置 JSON（endEvent、cancelEvent） */
    private String mainContent;
    /** 0 保存, 1 发布 */
    private String published;
    private String createBy;
    private LocalDateTime createTime;
    private String updateBy;
    private LocalDateTime updateTime;
}
