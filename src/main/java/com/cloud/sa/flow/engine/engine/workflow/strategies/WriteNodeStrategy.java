/*
 * Creates one task item in CREATE state for a node and keeps the step in STAY, never starting the
 * following steps itself. The item goes to the first participant when any are given, otherwise to
 * the instance originator. cacheColor uses the shared template cache with the flag true, and cache
 * does nothing.
 */
package com.cloud.sa.flow.engine.engine.workflow.strategies;

import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.common.redis.StRedisCache;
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

@Component
public class WriteNodeStrategy extends NodeStrategy {
    @Autowired
    StFlowService flowService;
    @Autowired
    StRedisCache rd;

    @Override
    public void cacheColor(JSONObject joData, StStep step, StInstance stInstance, String nodeId) {
        cacheNodeTemplateValue(joData, step, stInstance, nodeId, true);
    }

    @Override
    public void cacheStep(List<String> participants, StInstance instance, ActivityNode activityNode, Integer stepIdNum,
            AtomicInteger stepState, boolean adjust) {
        stepState.set(StepState.STAY.getCode());
        // Only the head of the list receives the item: participants [u1, u2] give u1 alone, and an
        // empty list gives the originator.
        if (participants.size() > 0) {
            processingWriteActivities(participants.get(0), instance, activityNode, stepIdNum);
        } else {
            processingWriteActivities(instance.getOriginator(), instance, activityNode, stepIdNum);
        }
    }

    @Override
    public void cache(ActivityNode an, StInstanceBase instance, Integer estStep) {
    }

    /**
     * Passes the CREATE code explicitly, so the item always starts open regardless of who holds
     * it.
     */
    public void processingWriteActivities(String participant, StInstance instance, ActivityNode an, Integer curStepid) {
        flowService.IstStTaskItem(0, participant, instance, an, curStepid, TaskitemState.CREATE.getCode());
    }
}
