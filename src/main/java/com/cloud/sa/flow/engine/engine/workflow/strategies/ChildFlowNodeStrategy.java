/*
 * Strategy for child flow nodes. On reaching the node it creates one child flow instance per
 * participant, copying mapped fields from the parent's form data. It links each child back to the
 * parent instance, node code and step, and can submit the child automatically through the server's
 * own autosubmit endpoint. An async node then leaves and starts the following steps at once;
 * otherwise the step stays at this node. cache records only the estimated step, and colouring
 * shows no participant names.
 */
package com.cloud.sa.flow.engine.engine.workflow.strategies;

import cn.dev33.satoken.stp.StpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.common.Request.StHttpRequest;
import com.cloud.sa.flow.commom.common.redis.StRedisCache;
import com.cloud.sa.flow.commom.domain.common.RedisKeys;
import com.cloud.sa.flow.commom.domain.entity.StInstance;
import com.cloud.sa.flow.commom.domain.entity.StInstanceBase;
import com.cloud.sa.flow.commom.domain.entity.StStep;
import com.cloud.sa.flow.commom.domain.entity.StTaskitem;
import com.cloud.sa.flow.commom.domain.virentity.ActivityNode;
import com.cloud.sa.flow.commom.domain.virentity.FlowEnteredParam;
import com.cloud.sa.flow.commom.domain.virenum.StepState;
import com.cloud.sa.flow.commom.service.flow.StTaskItemService;
import com.cloud.sa.flow.commom.service.setting.StSettingService;
import com.cloud.sa.flow.engine.engine.action.strategies.ViewFlowAction;
import com.cloud.sa.flow.engine.engine.coreface.CoreBpmFlowAnalysisInterface;
import com.cloud.sa.flow.engine.engine.workflow.NodeStrategy;
import com.cloud.sa.flow.engine.service.StFlowService;
import com.cloud.sa.flow.engine.service.form.StFormService;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ChildFlowNodeStrategy extends NodeStrategy {
    @Autowired
    CoreBpmFlowAnalysisInterface coreBpmFlowAnalysis;
    @Autowired
    StRedisCache rd;
    @Autowired
    ViewFlowAction action;
    @Autowired
    StTaskItemService taskItemService;
    @Autowired
    StFlowService flowService;
    @Autowired
    StFormService formService;
    @Autowired
    StSettingService settingService;

    /**
     * The server's own port, used to build the local address for the delayed autosubmit request.
     */
    @Value("${server.port}")
    private String port;

    @Override
    public void cacheColor(JSONObject joData, StStep step, StInstance stInstance, String nodeId) {
        this.cacheNodeTemplateValue(joData, step, stInstance, nodeId, false);
    }

    @Override
    public void cacheStep(List<String> participants, StInstance instance, ActivityNode activityNode, Integer stepIdNum, AtomicInteger stepState, boolean adjust) {
        // Without a child flow code nothing happens, and stepState is left unchanged.
        if (activityNode != null && activityNode.getChildFlowData() != null && activityNode.getChildFlowData().getFlowCode() != null) {
            // 生成子流程待办，自动提交
            this.autoFlow(participants, instance, activityNode, stepIdNum);
            // Async is checked only after every child has been created, so the parent advances
            // only once autoFlow has returned.
            if (activityNode.getChildFlowData().getAsync()) {
                stepState.set(StepState.LEAVE.getCode());
                coreBpmFlowAnalysis.analyzeThePathAndStartTheSteps(activityNode.getId(), instance);
            } else {
                stepState.set(StepState.STAY.getCode());
            }
        }
    }

    @Override
    public void cache(ActivityNode an, StInstanceBase instance, Integer estStep) {
        rd.setCacheMapValue(RedisKeys.getEstStep(instance.getObjectid()), an.getId(), estStep.toString());
        action.futureMaybeInThis(an.getId(), instance, estStep);
    }

    private void autoFlow(List<String> participants, StInstance instance, ActivityNode activityNode, Integer stepIdNum) {
        // The parent's form data is read once and shared by every participant's child.
        JSONObject allFormTableData = formService.getAllFormTableData(instance.getFlowCode(), instance.getBizObjectid(), null);
        for (String part : participants) {
            // 为生成的子流程任务设置值
            JSONObject mainData = new JSONObject();
            JSONArray mapping = activityNode.getChildFlowData().getMapping();
            // Each mapping entry copies the parent's mainField into the child's childField, but
            // only when the parent has that key. Mapping mainField amount to childField total with
            // parent amount 100 gives child data total 100.
            for (Object o : mapping) {
                String mainField = ((JSONObject) o).getString("mainField");
                String childField = ((JSONObject) o).getString("childField");
                if (allFormTableData.containsKey(mainField)) {
                    mainData.put(childField, allFormTableData.get(mainField));
                }
            }
            // 生成子流程待办
            StTaskitem childTaskitem = flowService.autoSave(activityNode.getChildFlowData().getFlowCode(), mainData, part);
            // 更新子流程的父流程、父节点步骤
            StInstance childInstance = flowService.getStInstance(childTaskitem.getInstanceid());
            // The link to the parent instance, node code and step is saved before any submit is
            // started, so the child already carries it when the autosubmit call runs.
            childInstance.setParentInstanceid(instance.getObjectid());
            childInstance.setParentActivityCode(activityNode.getCode());
            childInstance.setParentStepId(stepIdNum);
            flowService.updateStInstance(childInstance);
            // 如果配置了自动提交，则自动提交该流程
            if (activityNode.getChildFlowData().getAutoSubmit()) {
                try {
                    // 自动提交子流程
                    FlowEnteredParam flowEnteredParam = new FlowEnteredParam();
                    flowEnteredParam.setFlowCode(childInstance.getFlowCode());
                    flowEnteredParam.setFlowVersion(childInstance.getFlowVersion());
                    flowEnteredParam.setBizObjectid(childInstance.getBizObjectid());
                    flowEnteredParam.setTaskid(childTaskitem.getObjectid());
                    // 获取令牌
                    String token = StpUtil.getTokenValue();
                    Thread thread = new Thread(() -> {
                        try {
                            // The request is sent after a 10 second pause on a separate thread, so
                            // cacheStep returns without waiting for the child to be submitted.
                            // Exceptions inside the thread are discarded.
                            Thread.sleep(10000); // 等待10秒后提交
                            StHttpRequest.postHttpClient("http://localhost:" + port + "/bpm/core/instance/autosubmit", JSON.toJSONString(flowEnteredParam), token);
                        } catch (Exception ignore) {
                        }
                    });
                    // 启动线程
                    thread.start();
                } catch (Exception e) {
                    // Only failures while preparing the parameters, reading the token or starting
                    // the thread reach this record, which is keyed by the child task id.
                    settingService.FlowCommonExceptionRecord(e, childTaskitem.getObjectid(), "子流程自动提交");
                }
            }
        }
    }
}
