/*
 * Carries everything a flow export writes and an import reads back, with one field per stored part
 * and Lombok-generated accessors. fastjson fills it by field name, and a part the flow lacks stays
 * null; for example, formTemplateMobile is null when the flow has no mobile form.
 */
package com.cloud.sa.flow.engine.mop.flow;

import com.cloud.sa.flow.commom.domain.entity.StDataTemplate;
import com.cloud.sa.flow.commom.domain.entity.StFlowMenu;
import com.cloud.sa.flow.commom.domain.entity.StFlowTemplate;
import com.cloud.sa.flow.commom.domain.entity.StFormTemplate;
import com.cloud.sa.flow.commom.domain.entity.StScript;
import com.cloud.sa.flow.commom.domain.entity.setting.StEventAdditive;
import lombok.Data;

import java.time.LocalDateTime;
import java.util.List;

/**
 * 流程导出文件内容
 */
@Data
public class ExportData {
    private String flowCode;
    private String flowName;
    private LocalDateTime exportTime;
    private StFlowMenu flowMenu;
    private StDataTemplate dataTemplate;
    private StFlowTemplate flowTemplate;
    private StFormTemplate formTemplatePc;
    private StFormTemplate formTemplateMobile;
    private List<StEventAdditive> eventAdditives;
    private List<StScript> scripts;
}
