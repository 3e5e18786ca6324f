/*
 * Handles a receive task node. cacheStep marks the step STAY and writes a single CREATE task item
 * for the first participant, so the flow waits at this node. cache records nothing.
 */
package com.cloud.sa.flow.engine.engine.workflow.strategies;

import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.domain.entity.StInstance;
import com.cloud.sa.flow.commom.domain.entity.StInstanceBase;
import com.cloud.sa.flow.commom.domain.entity.StStep;
import com.cloud.sa.flow.commom.domain.virentity.ActivityNode;
import com.cloud.sa.flow.commom.domain.virenum.StepState;
import com.cloud.sa.flow.commom.domain.virenum.TaskitemState;
import com.cloud.sa.flow.engine.engine.workflow.NodeStrategy;
import com.cloud.sa.flow.engine.service.StFlowService;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 接收任务
 */
@Component
public class ReceiveTaskNodeStrategy extends NodeStrategy {
    @Autowired
    StFlowService flowService;


    @Override
    public void cacheColor(JSONObject joData, StStep step, StInstance stInstance, String nodeId) {
        // Passes true as the final helper flag, as the parallel gateway does.
        cacheNodeTemplateValue(joData, step, stInstance, nodeId, true);
    }

    @Override
    public void cacheStep(List<String> participants, StInstance instance, ActivityNode activityNode, Integer stepIdNum, AtomicInteger state, boolean adjust) {
        state.set(StepState.STAY.getCode());
        // Only participants.get(0) receives a task, so the list must be non-empty or get throws
        // IndexOutOfBoundsException. Any further participants get no task.
        processingWriteActivities(participants.get(0), instance, activityNode, stepIdNum);
    }

    @Override
    public void cache(ActivityNode an, StInstanceBase instance, Integer estStep) {

    }

    // 写入操作
    public void processingWriteActivities(String part, StInstance instance, ActivityNode an, Integer curStepid) {
        // 创建任务并填入数据库
        flowService.IstStTaskItem(0, part, instance, an, curStepid, TaskitemState.CREATE.getCode());
    }
}
