package com.cloud.sa.flow.commom.domain.virentity;

import lombok.Data;

import java.io.Serializable;

/**
 * 流程级设置
 */
@Data
public class FlowTemplateMainContent implements Serializable {
    /** 作废时触发的业务动作 id */
    private String cancelEvent;
    /** 结束时触发的业务动作 id */
    private String endEvent;
}
