/*
 * Menu tree row in st_flow_menu. Each row names its parent through parentId and carries a flow
 * code, a flow name, and the fjm, prefix and name-setting fields. parentId is a string while id is
 * an integer, so matching a parent needs a conversion.
 */
package com.cloud.sa.flow.commom.domain.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 流程菜单（分类与流程）
 */
@Data
@TableName("st_flow_menu")
public class StFlowMenu implements Serializable {
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;
    private String parentId;
    private String fjm;
    private String menuType;
    private String flowCode;
    private String flowName;
    private String flowNamePrefix;
    private String flowNameSetting;
    private String createBy;
    private LocalDateTime createTime;
    private String updateBy;
    private LocalDateTime updateTime;
}
