/*
 * Row in st_event_additive that maps an event name within a flow to the URL registered for it. The
 * database assigns id on insert.
 */
package com.cloud.sa.flow.commom.domain.entity.setting;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;

/**
 * 业务动作（事件回调地址）
 */
@Data
@TableName("st_event_additive")
public class StEventAdditive implements Serializable {
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;
    private String flowCode;
    private String eventName;
    private String url;
}
