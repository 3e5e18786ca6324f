/*
 * Handles a link point node where branches join. On arrival the step is always marked LEAVE. The
 * flow moves on only when the node's pass action is not ALL, or when the instance has no open
 * audit task. A task counts as open when it is of audit type and its state is CREATE or VIEWED.
 * cache stores the estimated step in the instance's Redis hash and forwards it to the view action.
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

/**
 *  链接点
 */
@Component
public class LinkPointNodeStrategy extends NodeStrategy {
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
    public void cacheStep(List<String> participants, StInstance instance, ActivityNode activityNode, Integer stepIdNum, AtomicInteger state, boolean adjust) {
        // LEAVE is set before the check and kept even when goToNextStep is false, so the step is
        // not held waiting here; on that pass the following steps are simply not started.
        state.set(StepState.LEAVE.getCode());

        boolean goToNextStep = processingLinkPointActivities(instance, activityNode, stepIdNum);
        if(goToNextStep){
            coreBpmFlowAnalysis.analyzeThePathAndStartTheSteps(activityNode.getId(), instance);
        }
    }

    @Override
    public void cache(ActivityNode an, StInstanceBase instance, Integer estStep) {
        rd.setCacheMapValue(RedisKeys.getEstStep(instance.getObjectid()), an.getId(), estStep.toString());
        action.futureMaybeInThis(an.getId(),instance, estStep);
    }

    // 执行连接操作
    public boolean processingLinkPointActivities(StInstance instance, ActivityNode activityNode, Integer curStepid) {
        /**
         * 处理链路点
         */
        // 如果需要等待分支都执行完成,再往下走
        if (PassConditionType.ALL.getCode().equals(activityNode.getPassAction())) {
            // Every task item of the instance is loaded, not only those of this node, so an open
            // audit task anywhere in the instance blocks the join.
            List<TaskItemDisplay> tasks = taskItemService.getStTaskitemListByInstanceid(instance.getObjectid());
            List<TaskItemDisplay> taskItemDisplays = tasks.stream()
                    .filter(task ->(//尚未处理完的审批任务
                            TaskitemState.CREATE.getCode().equals(task.getState()) ||
                                    TaskitemState.VIEWED.getCode().equals(task.getState())) &&
                            NodeType.AUDIT.getCode().equals(task.getItemType()))
                            .collect(Collectors.toList());
            // Example: with three audit tasks, one APPROVED and two VIEWED, the filtered list has
            // two entries and the method returns false. Once none are CREATE or VIEWED, it returns
            // true.
            if(taskItemDisplays.size()>0){
                return false;
            }
        }
        // A pass action other than ALL, null included, skips the task check and lets the flow
        // continue.
        return true;
    }
}
