/*
 * Instance fields shared through inheritance, with no table mapping of their own. objectid is the
 * primary key and is supplied by the application (INPUT), so it must be set before insert.
 */
package com.cloud.sa.flow.commom.domain.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 实例基础数据
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StInstanceBase implements Serializable {
    @TableId(value = "objectid", type = IdType.INPUT)
    private String objectid;
    private String bizObjectid;
    private Integer flowVersion;
    private String flowCode;
    private Integer state;
}
