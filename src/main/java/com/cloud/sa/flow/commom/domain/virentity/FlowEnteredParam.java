/*
 * Carries one form submission: the task and flow version it targets, the form data as JSON text,
 * batch and code-change flags, a comment, a target user and the derived main-table name.
 */
package com.cloud.sa.flow.commom.domain.virentity;

import lombok.Data;

import java.io.Serializable;

/**
 * 流程提交参数
 */
@Data
public class FlowEnteredParam implements Serializable {
    private String taskid;
    private String flowCode;
    private Integer flowVersion;
    private String bizObjectid;
    /** 表单数据 JSON */
    private String tableData;
    private Boolean codeModify = false;
    private Boolean isBatches = false;
    private String comment;
    private String targetUserCode;

    /**
     * 主表名：m_流程编码
     */
    public String getTableName() {
        // For flowCode "leave" this yields "m_leave", the same table name
        // SqlGeneratorService.getMainFormTableSql builds.
        return "m_" + flowCode;
    }
}
