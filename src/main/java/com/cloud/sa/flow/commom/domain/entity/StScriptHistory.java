/*
 * Script snapshot in st_script_history. It has every StScript column, including the quoted key
 * column, plus a version.
 */
package com.cloud.sa.flow.commom.domain.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 表单脚本历史版本
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("st_script_history")
public class StScriptHistory extends StScript {
    private Integer version;
}
