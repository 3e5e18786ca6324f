/*
 * Global numbering settings row in st_sequence. All three fields are nullable, so readers must
 * handle a missing start value, length or date pattern.
 */
package com.cloud.sa.flow.commom.domain.entity.setting;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;

/**
 * 单号全局设置（一行）
 */
@Data
@TableName("st_sequence")
public class StSequence implements Serializable {
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;
    private Integer codeBegin;
    private Integer codeLength;
    /** 日期格式，如 yyyyMMdd */
    private String dataFormat;
}
