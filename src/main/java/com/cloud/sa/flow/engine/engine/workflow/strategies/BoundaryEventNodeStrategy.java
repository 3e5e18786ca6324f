/*
 * Strategy for boundary event nodes. cacheStep gives every participant a pending task item and
 * then, without waiting for any of them, marks the step as leaving and starts the following steps.
 * cache records only the estimated step, not participants, before handing the node to
 * ViewFlowAction.futureMaybeInThis.
 */
package com.cloud.sa.flow.engine.engine.workflow.strategies;

import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.common.redis.StRedisCache;
import com.cloud.sa.flow.commom.domain.common.RedisKeys;
import com.cloud.sa.flow.commom.domain.entity.StInstance;
import com.cloud.sa.flow.commom.domain.entity.StInstanceBase;
import com.cloud.sa.flow.commom.domain.entity.StStep;
import com.cloud.sa.flow.commom.domain.virentity.ActivityNode;
import com.cloud.sa.flow.commom.domain.virenum.StepState;
import com.cloud.sa.flow.engine.engine.action.strategies.ViewFlowAction;
import com.cloud.sa.flow.engine.engine.coreface.CoreBpmFlowAnalysisInterface;
import com.cloud.sa.flow.engine.engine.workflow.NodeStrategy;
import com.cloud.sa.flow.engine.service.StFlowService;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BoundaryEventNodeStrategy extends NodeStrategy {
    @Autowired
    CoreBpmFlowAnalysisInterface coreBpmFlowAnalysis;
    @Autowired
    StRedisCache rd;
    @Autowired
    ViewFlowAction action;
    @Autowired
    StFlowService flowService;

    @Override
    public void cacheColor(JSONObject joData, StStep step, StInstance stInstance, String nodeId) {
        // Participant names are requested, but cache here stores no participant entry for the
        // node. The name list is therefore filled only if an entry exists under that key.
        this.cacheNodeTemplateValue(joData, step, stInstance, nodeId, true);
    }

    @Override
    public void cacheStep(List<String> participants, StInstance instance, ActivityNode activityNode, Integer stepIdNum, AtomicInteger stepState, boolean adjust) {
        //处理触发事件
        this.processingCirculationActivities(participants, instance, activityNode, stepIdNum);
        //继续推动流程
        stepState.set(StepState.LEAVE.getCode());
        // Advancing is unconditional, so an empty participant list creates no tasks and the flow
        // still moves on.
        coreBpmFlowAnalysis.analyzeThePathAndStartTheSteps(activityNode.getId(), instance);
    }

    @Override
    public void cache(ActivityNode an, StInstanceBase instance, Integer estStep) {
        rd.setCacheMapValue(RedisKeys.getEstStep(instance.getObjectid()), an.getId(), estStep.toString());
        action.futureMaybeInThis(an.getId(), instance, estStep);
    }

    public void processingCirculationActivities(List<String> participants, StInstance instance, ActivityNode an, Integer curStepid) {
        // Participant codes are not de-duplicated here, so a repeated code gets one task item per
        // occurrence.
        for (String part : participants) {
            //为每个参与人生成一条待办任务
            flowService.IstStTaskItem(0, part, instance, an, curStepid);
        }
    }
}
