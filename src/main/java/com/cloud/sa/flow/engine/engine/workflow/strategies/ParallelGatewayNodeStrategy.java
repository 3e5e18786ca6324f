/*
 * Handles a parallel gateway node that waits for all its participants. cacheStep marks the step
 * STAY, then processingAuditActivities writes one task item per participant and counts those
 * approved in advance. Only when every participant is counted does the step switch to LEAVE and
 * the following path start. An empty participant list is settled by the node's no-user setting.
 * cache resolves the participants, stores the estimated step and the participant list in two Redis
 * hashes keyed by instance id, then notifies the view action.
 */
package com.cloud.sa.flow.engine.engine.workflow.strategies;

import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.common.redis.StRedisCache;
import com.cloud.sa.flow.commom.domain.common.RedisKeys;
import com.cloud.sa.flow.commom.domain.entity.StInstance;
import com.cloud.sa.flow.commom.domain.entity.StInstanceBase;
import com.cloud.sa.flow.commom.domain.entity.StStep;
import com.cloud.sa.flow.commom.domain.virentity.ActivityNode;
import com.cloud.sa.flow.commom.domain.virenum.ActivityPartnerState;
import com.cloud.sa.flow.commom.domain.virenum.StepState;
import com.cloud.sa.flow.commom.domain.virenum.TaskitemState;
import com.cloud.sa.flow.engine.engine.action.strategies.ViewFlowAction;
import com.cloud.sa.flow.engine.engine.coreface.CoreBpmFlowAnalysisInterface;
import com.cloud.sa.flow.engine.engine.workflow.NodeStrategy;
import com.cloud.sa.flow.engine.service.StFlowService;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ParallelGatewayNodeStrategy extends NodeStrategy {
    @Autowired
    CoreBpmFlowAnalysisInterface coreBpmFlowAnalysis;
    @Autowired
    StFlowService flowService;
    @Autowired
    StRedisCache rd;

    @Autowired
    ViewFlowAction action;
    @Override
    public void cacheColor(JSONObject joData, StStep step, StInstance stInstance, String nodeId) {
        // Passes true as the final flag to the shared template helper, unlike the inclusive
        // gateway and link point.
        cacheNodeTemplateValue(joData, step, stInstance, nodeId, true);
    }

    @Override
    public void cacheStep(List<String> participants, StInstance instance, ActivityNode activityNode, Integer stepIdNum, AtomicInteger state, boolean adjust) {
        // STAY is set first, so every false return, including the branch that creates the admin
        // task, leaves the step waiting.
        state.set(StepState.STAY.getCode());

        boolean goToNextStep = processingAuditActivities(participants, instance, activityNode, stepIdNum, adjust);
        if (goToNextStep) {
            state.set(StepState.LEAVE.getCode());
            coreBpmFlowAnalysis.analyzeThePathAndStartTheSteps(activityNode.getId(), instance);
        }
    }

    @Override
    public void cache(ActivityNode an, StInstanceBase instance, Integer estStep) {
        // Participants are resolved from the instance reloaded by its object id, together with the
        // node definition.
        List<String> participants = flowService.getEngineTools().analyzeParticipants(flowService.getStInstance(instance.getObjectid()), an);
        LinkedList<String> parts = new LinkedList<>();
        for (String participant : participants) {
            parts.add(flowService.getOrganizeService().GetUserByCode(participant).getUserName());
        }
        rd.setCacheMapValue(RedisKeys.getEstStep(instance.getObjectid()), an.getId(), estStep.toString());
        // The participants hash stores the participant codes under the node id, next to the
        // estimated step in the step hash.
        rd.setCacheMapValue(RedisKeys.getEstParticipants(instance.getObjectid()), an.getId(), participants);
        action.futureMaybeInThis(an.getId(),instance, estStep);

    }



    // 执行集合操作
    public boolean processingAuditActivities(List<String> participants, StInstance instance, ActivityNode activityNode, Integer curStepid, boolean adjust) {
        // 如果需要等待人员都执行完成,再往下走
        boolean goToNextStep = false;
        String noUser = activityNode.getPartnerNoUser();
        // The no-user rules apply only when not adjusting. With no participants and either adjust
        // set or a no-user value other than NO_HANDLE or PASS, the loop is skipped, passNum 0
        // equals size 0, and the method returns true.
        if (!adjust && participants.size() == 0) {
            if (ActivityPartnerState.NO_HANDLE.getCode().equals(noUser)) {
                // NO_HANDLE creates a single task for the user code "admin" and keeps the step
                // waiting.
                flowService.IstStTaskItem(0, "admin", instance, activityNode, curStepid);
                return false;
            } else if (ActivityPartnerState.PASS.getCode().equals(noUser)) {
                goToNextStep = true;
                return goToNextStep;
            }
        }
        // Holds participants who already passed in this instance; a null result is allowed and
        // treated as nobody.
        List<String> participantPassed = flowService.getParticipantPassed(instance.getObjectid());
        String initiator = activityNode.getPartnerInitiator();
        String action = activityNode.getPartnerAction();
        int passNum = 0;
        for (String p : participants) {
            TaskitemState taskitemState = TaskitemState.CREATE;
            // The originator is judged by the initiator setting, and every other participant by
            // the action setting plus a prior pass. With adjust set, neither case approves, so
            // every task starts as CREATE.
            if (p.equals(instance.getOriginator())) {
                if (!adjust && !ActivityPartnerState.NO_HANDLE.getCode().equals(initiator) && ActivityPartnerState.PASS.getCode().equals(initiator)) {
                    passNum += 1;
                    taskitemState = TaskitemState.APPROVED;
                }
            } else {
                if (participantPassed != null && participantPassed.contains(p) && !adjust) {
                    if (!ActivityPartnerState.NO_HANDLE.getCode().equals(action) && ActivityPartnerState.PASS.getCode().equals(action)) {
                        passNum += 1;
                        taskitemState = TaskitemState.APPROVED;
                    }
                }
            }
            // 创建任务并填入数据库
            flowService.IstStTaskItem(0, p, instance, activityNode, curStepid, taskitemState.getCode());
        }
        // 若人员都同意,则走入下一节点
        if (passNum == participants.size()) {
            // Example: with three participants, where the originator is passed by the initiator
            // setting and one other has already passed, passNum is 2, so the step stays. If the
            // third had also passed, 3 equals 3 and the flow moves on.
            goToNextStep = true;
        }
        return goToNextStep;
    }

}
