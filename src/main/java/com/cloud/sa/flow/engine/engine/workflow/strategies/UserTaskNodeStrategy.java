/*
 * Lets a node advance once its pass condition is met, without creating task items of its own.
 * cacheStep always records LEAVE, then calls processingLinkPointActivities and starts the
 * following steps through the flow analysis only when that returns true. cache records just the
 * estimated step number in Redis before handing the node to ViewFlowAction, and cacheColor uses
 * the shared template cache with the flag false.
 */
package com.cloud.sa.flow.engine.engine.workflow.strategies;

import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.common.redis.StRedisCache;
import com.cloud.sa.flow.commom.domain.common.RedisKeys;
import com.cloud.sa.flow.commom.domain.entity.StInstance;
import com.cloud.sa.flow.commom.domain.entity.StInstanceBase;
import com.cloud.sa.flow.commom.domain.entity.StStep;
import com.cloud.sa.flow.commom.domain.virentity.ActivityNode;
import com.cloud.sa.flow.commom.domain.virentity.TaskItemDisplay;
import com.cloud.sa.flow.commom.domain.virenum.NodeType;
import com.cloud.sa.flow.commom.domain.virenum.PassConditionType;
import com.cloud.sa.flow.commom.domain.virenum.StepState;
import com.cloud.sa.flow.commom.domain.virenum.TaskitemState;
import com.cloud.sa.flow.commom.service.flow.StTaskItemService;
import com.cloud.sa.flow.engine.engine.action.strategies.ViewFlowAction;
import com.cloud.sa.flow.engine.engine.coreface.CoreBpmFlowAnalysisInterface;
import com.cloud.sa.flow.engine.engine.workflow.NodeStrategy;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserTaskNodeStrategy extends NodeStrategy {
    @Autowired
    CoreBpmFlowAnalysisInterface coreBpmFlowAnalysis;
    @Autowired
    StTaskItemService taskItemService;
    @Autowired
    StRedisCache rd;
    @Autowired
    ViewFlowAction action;

    @Override
    public void cacheColor(JSONObject joData, StStep step, StInstance stInstance, String nodeId) {
        cacheNodeTemplateValue(joData, step, stInstance, nodeId, false);
    }

    @Override
    public void cacheStep(List<String> participants, StInstance instance, ActivityNode activityNode, Integer stepIdNum,
            AtomicInteger stepState, boolean adjust) {
        // LEAVE is set whatever processingLinkPointActivities returns, so the step is reported as
        // left even when the path is not started.
        stepState.set(StepState.LEAVE.getCode());
        boolean goToNextStep = processingLinkPointActivities(instance, activityNode, stepIdNum);
        if (goToNextStep) {
            coreBpmFlowAnalysis.analyzeThePathAndStartTheSteps(activityNode.getId(), instance);
        }
    }

    @Override
    public void cache(ActivityNode an, StInstanceBase instance, Integer estStep) {
        rd.setCacheMapValue(RedisKeys.getEstStep(instance.getObjectid()), an.getId(), estStep.toString());
        action.futureMaybeInThis(an.getId(), instance, estStep);
    }

    /**
     * With the ALL pass condition, the node waits while any AUDIT item is still open; every other
     * pass action lets it through at once.
     */
    public boolean processingLinkPointActivities(StInstance instance, ActivityNode activityNode, Integer curStepid) {
        if (PassConditionType.ALL.getCode().equals(activityNode.getPassAction())) {
            // The list covers every task item of the instance, not only this node's, so an open
            // AUDIT item from any node blocks; for example one item in VIEWED state returns false,
            // while items all APPROVED return true.
            List<TaskItemDisplay> tasks = taskItemService.getStTaskitemListByInstanceid(instance.getObjectid());
            List<TaskItemDisplay> taskItemDisplays = tasks.stream()
                    .filter(task -> (TaskitemState.CREATE.getCode().equals(task.getState())
                            || TaskitemState.VIEWED.getCode().equals(task.getState()))
                            && NodeType.AUDIT.getCode().equals(task.getItemType()))
                    .collect(Collectors.toList());
            if (taskItemDisplays.size() > 0) {
                return false;
            }
        }
        return true;
    }
}
