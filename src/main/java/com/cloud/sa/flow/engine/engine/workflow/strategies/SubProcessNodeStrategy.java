/*
 * Creates a task item for each participant of a node and decides whether the instance may move
 * past it, auto-approving the originator or already-passed users when the node's partner rules say
 * PASS. cacheStep marks the step STAY, runs processingAuditActivities, and only when that returns
 * true switches to LEAVE and asks the flow analysis to start the following steps. cache stores the
 * estimated step number and participant codes in Redis hashes keyed by instance id and node id,
 * then hands the node to ViewFlowAction. cacheColor uses the shared template cache with the flag
 * true.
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
public class SubProcessNodeStrategy extends NodeStrategy {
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
        cacheNodeTemplateValue(joData, step, stInstance, nodeId, true);
    }

    @Override
    public void cacheStep(List<String> participants, StInstance instance, ActivityNode activityNode, Integer stepIdNum, AtomicInteger stepState, boolean adjust) {
        // STAY is written first so the caller sees a waiting step unless every participant was
        // auto-approved, in which case it is replaced by LEAVE before the path is analysed.
        stepState.set(StepState.STAY.getCode());
        boolean goToNextStep = processingAuditActivities(participants, instance, activityNode, stepIdNum, adjust);
        if (goToNextStep) {
            stepState.set(StepState.LEAVE.getCode());
            coreBpmFlowAnalysis.analyzeThePathAndStartTheSteps(activityNode.getId(), instance);
        }
    }

    @Override
    public void cache(ActivityNode an, StInstanceBase instance, Integer estStep) {
        List<String> participants = flowService.getEngineTools().analyzeParticipants(flowService.getStInstance(instance.getObjectid()), an);
        LinkedList<String> parts = new LinkedList<>();
        for (String e : participants) {
            parts.add(flowService.getOrganizeService().GetUserByCode(e).getUserName());
        }
        // Both Redis writes are hash entries under the instance's key with the node id as field,
        // so a later estimate for the same node overwrites the earlier one.
        rd.setCacheMapValue(RedisKeys.getEstStep(instance.getObjectid()), an.getId(), estStep.toString());
        rd.setCacheMapValue(RedisKeys.getEstParticipants(instance.getObjectid()), an.getId(), participants);
        action.futureMaybeInThis(an.getId(), instance, estStep);
    }

    /**
     * Returns true only when the passed count equals the participant count; with adjust set, no
     * one is auto-approved, so it returns true only for an empty participant list.
     */
    public boolean processingAuditActivities(List<String> participants, StInstance instance, ActivityNode activityNode, Integer curStepid, boolean adjust) {
        boolean goToNextStep = false;
        String noUser = activityNode.getPartnerNoUser();

        if (!adjust){
            // With no participants, NO_HANDLE parks a task item on "admin" and holds the step, and
            // PASS advances at once; any other setting falls through, the loop runs zero times and
            // 0 == 0 returns true.
            if(participants.size()==0){
                if (ActivityPartnerState.NO_HANDLE.getCode().equals(noUser)) {
                    flowService.IstStTaskItem(0, "admin", instance, activityNode, curStepid);
                    return  false;
                }
                else if(ActivityPartnerState.PASS.getCode().equals(noUser)){
                    goToNextStep = true;
                    return goToNextStep;
                }
            }
        }

        // May be null, which is why the membership test below checks for null before contains.
        List<String> participantPassed = flowService.getParticipantPassed(instance.getObjectid());
        String initiator = activityNode.getPartnerInitiator();
        String action = activityNode.getPartnerAction();
        int passNum = 0;

        for (String part : participants) {
            TaskitemState taskitemState = TaskitemState.CREATE;
            // The originator test comes first, so an originator who also appears in the passed
            // list is judged by the initiator rule, not the action rule.
            if (part.equals(instance.getOriginator())) {
                if (!adjust) {
                    // A null or NO_HANDLE rule, like any value other than PASS, leaves the item in
                    // CREATE and does not count toward passNum.
                    if (!(ActivityPartnerState.NO_HANDLE.getCode().equals(initiator)||null==initiator))
                    {
                        if ( ActivityPartnerState.PASS.getCode().equals(initiator)) {
                            passNum++;
                            taskitemState = TaskitemState.APPROVED;
                        }
                    }
                }
            } else if (participantPassed != null && participantPassed.contains(part)){
                if (!adjust) {
                    if (!(ActivityPartnerState.NO_HANDLE.getCode().equals(action)||null==action))
                    {
                        if ( ActivityPartnerState.PASS.getCode().equals(action)){
                            passNum++;
                            taskitemState = TaskitemState.APPROVED;
                        }
                    }
                }
            }
            // Every participant gets an item, duplicates included, and each duplicate is counted
            // again if approved.
            flowService.IstStTaskItem(0, part, instance, activityNode, curStepid, taskitemState.getCode());
        }
        // Example: participants [A, B], A is the originator with initiator PASS, B is in the
        // passed list with action PASS: passNum 2 equals size 2, so the step advances; if B's
        // action were NO_HANDLE, passNum 1 holds it.
        if(passNum==participants.size()){
            goToNextStep = true;
        }
        return goToNextStep;
    }
}
