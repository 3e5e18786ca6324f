/*
 * Bundles what is needed to open a form: flow identity and name, the open-mode tag, template
 * content and scripts, the field map keyed by field code, the current task, node permissions, the
 * saved form data and an instance summary.
 */
package com.cloud.sa.flow.commom.domain.virentity;

import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.domain.entity.StScript;
import com.cloud.sa.flow.commom.domain.entity.StTaskitem;
import lombok.Data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 表单加载数据
 */
@Data
public class StFormModule implements Serializable {
    private String flowCode;
    private Integer flowVersion;
    private String flowName;
    /** FlowTag 名称 */
    private String tag;
    private String content;
    private List<StScript> scriptList;
    private Map<String, Column> fieldMap;
    private StTaskitem taskItem;
    private OperatePower operatePower;
    private JSONObject formTableData;
    private SuperStInstance instance;
}
