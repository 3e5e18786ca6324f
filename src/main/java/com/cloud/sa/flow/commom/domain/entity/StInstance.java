/*
 * Flow instance row in st_instance. The key, business object, flow code, version and state come
 * from StInstanceBase. Because callSuper is true, equals and hashCode include those inherited
 * fields. The parent fields link a sub-instance to the parent's instance, activity and step.
 */
package com.cloud.sa.flow.commom.domain.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.time.LocalDateTime;

/**
 * 流程实例
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("st_instance")
public class StInstance extends StInstanceBase {
    private String instanceName;
    private String sequenceNo;
    private String originator;
    private Integer curStepid;
    /** 0 正常, 1 异常 */
    private Integer exceptional;
    private String parentInstanceid;
    private String parentActivityCode;
    private Integer parentStepId;
    private LocalDateTime startTime;
    private LocalDateTime finishTime;
    private LocalDateTime lastActiveTime;
    private String createBy;
    private String updateBy;
    private LocalDateTime updateTime;
}
