/*
 * Handles a service task node by starting child flows. If the node has child-flow data with a flow
 * code, cacheStep creates one child instance per participant and records the parent instance,
 * activity code and step id on each. It then either marks the step LEAVE and starts the following
 * path, or marks it STAY. cache writes the estimated step for the node into the instance's Redis
 * hash and forwards it to the view action.
 */
package com.cloud.sa.flow.engine.engine.workflow.strategies;

import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.common.redis.StRedisCache;
import com.cloud.sa.flow.commom.domain.common.RedisKeys;
import com.cloud.sa.flow.commom.domain.entity.StInstance;
import com.cloud.sa.flow.commom.domain.entity.StInstanceBase;
import com.cloud.sa.flow.commom.domain.entity.StStep;
import com.cloud.sa.flow.commom.domain.entity.StTaskitem;
import com.cloud.sa.flow.commom.domain.virentity.ActivityNode;
import com.cloud.sa.flow.commom.domain.virenum.StepState;
import com.cloud.sa.flow.commom.service.flow.StTaskItemService;
import com.cloud.sa.flow.engine.engine.action.strategies.ViewFlowAction;
import com.cloud.sa.flow.engine.engine.coreface.CoreBpmFlowAnalysisInterface;
import com.cloud.sa.flow.engine.engine.workflow.NodeStrategy;
import com.cloud.sa.flow.engine.service.StFlowService;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServiceTaskNodeStrategy extends NodeStrategy {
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

    @Override
    public void cacheColor(JSONObject joData, StStep step, StInstance stInstance, String nodeId) {
        // Uses false as the final template-helper flag, like the inclusive gateway and link point.
        cacheNodeTemplateValue(joData, step, stInstance, nodeId, false);
    }

    @Override
    public void cacheStep(List<String> participants, StInstance instance, ActivityNode activityNode, Integer stepIdNum, AtomicInteger state, boolean adjust) {
        // A null node, null child data or null flow code skips everything, including the state
        // update, so the caller's value stands.
        if (activityNode != null && activityNode.getChildFlowData() != null && activityNode.getChildFlowData().getFlowCode() != null) {
            // 如果是异步,则直接离开本节点继续往下走;如果是同步则留下
            autoFlow(participants, instance, activityNode, stepIdNum);

            // Child instances are already saved and linked at this point, so the async branch
            // starts the following path only after they exist.
            if (activityNode.getChildFlowData().getAsync()) {
                state.set(StepState.LEAVE.getCode());
                coreBpmFlowAnalysis.analyzeThePathAndStartTheSteps(activityNode.getId(), instance);
            } else {
               state.set(StepState.STAY.getCode());
            }
        }
    }

    @Override
    public void cache(ActivityNode an, StInstanceBase instance, Integer estStep) {
        // Repeated calls for the same node id overwrite its entry in the instance's estimated-step
        // hash.
        rd.setCacheMapValue(RedisKeys.getEstStep(instance.getObjectid()), an.getId(), estStep.toString());
        action.futureMaybeInThis(an.getId(),instance, estStep);
    }

    /**
     * Each participant yields one child instance, created with an empty JSON payload and reloaded
     * by its task item's instance id. For example, participants [x, y] produce two children, both
     * updated with parentStepId equal to stepIdNum. An empty list produces none.
     */
    private void autoFlow(List<String> participants, StInstance instance, ActivityNode activityNode, Integer stepIdNum) {
        for (String part : participants) {
            StTaskitem stTaskitem = flowService.autoSave(activityNode.getChildFlowData().getFlowCode(), new JSONObject(), part);
            StInstance stInstance = flowService.getStInstance(stTaskitem.getInstanceid());
            stInstance.setParentInstanceid(instance.getObjectid());
            stInstance.setParentActivityCode(activityNode.getCode());
            stInstance.setParentStepId(stepIdNum);
            flowService.updateStInstance(stInstance);
            if (activityNode.getChildFlowData().getAutoSubmit()) {

            }
        }
    }

}
