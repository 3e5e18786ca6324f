/*
 * After an instance is cancelled, removes its per-run caches, logs the cancellation and fires the
 * cancel event set in the template's main content, if there is one. The instance id is the first
 * argument, and applyBefore and applyThrowing do nothing.
 */
package com.cloud.sa.flow.engine.engine.action.strategies;

import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.common.utils.StString;
import com.cloud.sa.flow.commom.domain.entity.StFlowTemplate;
import com.cloud.sa.flow.commom.domain.entity.StInstance;
import com.cloud.sa.flow.commom.domain.virentity.FlowTemplateMainContent;
import com.cloud.sa.flow.commom.service.setting.StSettingService;
import com.cloud.sa.flow.engine.engine.action.ActionStrategy;
import com.cloud.sa.flow.engine.engine.coreface.CoreBpmFlowAnalysisInterface;
import com.cloud.sa.flow.engine.engine.utils.LogsUtils;
import com.cloud.sa.flow.engine.service.StFlowService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CancelAction extends ActionStrategy {

    @Autowired
    StFlowService service;
    @Autowired
    LogsUtils logsUtils;
    @Autowired
    StSettingService settingService;
    @Autowired
    CoreBpmFlowAnalysisInterface coreBpmFlowAnalysis;

    @Override
    public void applyBefore(Object[] args) {
    }

    @Override
    public void applyAfter(Object[] args) {
        // 消除redis中的实例数据
        String instanceId = ((String) args[0]);
        // Cache removal and the log happen before the template is read, so they are done even when
        // no cancel event is set.
        removeInstanceCacheData(instanceId);

        // 添加日志
        logsUtils.addLogs(instanceId, null, "取消流程");

        // 执行模板流程中的取消事件
        StInstance instance = service.getStInstance(instanceId);
        StFlowTemplate flowTemplate = service.getStFlowTemplate(instance.getFlowCode(), instance.getFlowVersion());
        // A template without main content, or whose content parses to null, ends here with no
        // event fired.
        if (flowTemplate.getMainContent() == null) {
            return;
        }
        JSONObject jsonObject = JSONObject.parseObject(flowTemplate.getMainContent());
        if (jsonObject == null) {
            return;
        }
        FlowTemplateMainContent mainContent = jsonObject.toJavaObject(FlowTemplateMainContent.class);

        // The cancel event is held as a string but must be a decimal integer; a non-numeric value
        // makes parseInt throw after the caches are already removed.
        String cancelEvent = mainContent.getCancelEvent();
        if (StString.isNotEmpty(cancelEvent)) {
            // The event receives the instance serialised by eventParam, with the literal source
            // tag CancelAction passed alongside.
            String instanceJson = coreBpmFlowAnalysis.eventParam(instance);
            coreBpmFlowAnalysis.triggerEvent(instance, instanceJson,
                    Integer.parseInt(cancelEvent), "CancelAction");
        }
    }

    @Override
    public void applyThrowing(Object[] args) {
    }
}
