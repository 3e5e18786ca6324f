/*
 * Strategy for approval nodes. cacheStep marks the step as staying and lets
 * processingAuditActivities create one task item per distinct participant, some of them
 * auto-approved. Only when every participant is auto-approved does it mark the step as leaving and
 * ask the flow analysis to start the following steps. cache resolves the node's participants for a
 * future step and stores the estimated step and participants under the instance id.
 * NodeStrategy.cacheNodeTemplateValue later reads these when cacheColor colours the node with
 * participant names.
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
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuditNodeStrategy extends NodeStrategy {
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
        this.cacheNodeTemplateValue(joData, step, stInstance, nodeId, true);
    }

    @Override
    public void cacheStep(List<String> participants, StInstance instance, ActivityNode activityNode, Integer stepIdNum, AtomicInteger stepState, boolean adjust) {
        // STAY is set first, so the caller sees it whenever the node waits for manual approval.
        stepState.set(StepState.STAY.getCode());
        boolean goToNextStep = this.processingAuditActivities(participants, instance, activityNode, stepIdNum, adjust);
        if (goToNextStep) {
            // 移交并推动流程
            stepState.set(StepState.LEAVE.getCode());
            coreBpmFlowAnalysis.analyzeThePathAndStartTheSteps(activityNode.getId(), instance);
        }
    }

    @Override
    public void cache(ActivityNode an, StInstanceBase instance, Integer estStep) {
        List<String> participants = flowService.getEngineTools().analyzeParticipants(flowService.getStInstance(instance.getObjectid()), an);
        LinkedList<String> parts = new LinkedList<>();
        for (String participant : participants) parts.add(flowService.getOrganizeService().GetUserByCode(participant).getUserName());
        // The step is stored as text, and cacheNodeTemplateValue parses it back with
        // Integer.parseInt.
        rd.setCacheMapValue(RedisKeys.getEstStep(instance.getObjectid()), an.getId(), estStep.toString());
        rd.setCacheMapValue(RedisKeys.getEstParticipants(instance.getObjectid()), an.getId(), participants);
        action.futureMaybeInThis(an.getId(), instance, estStep);
    }

    public boolean processingAuditActivities(List<String> participants, StInstance instance, ActivityNode activityNode, Integer curStepid, boolean adjust) {
        boolean goToNextStep = false;
        String noUser = activityNode.getPartnerNoUser();
        // Duplicates are removed first, so each user gets one task item and the all-passed count
        // below compares against distinct users.
        participants = participants.stream().distinct().collect(Collectors.toList());
        // 若非调适则处理空参与人以及无参与人处理及审批自定义是否跳过
        if (!adjust && participants.size() == 0) {
            // If the no-user setting is neither NO_HANDLE nor PASS, execution falls through with
            // an empty list. The loop then does nothing and 0 equals 0, so the node still
            // advances. The same happens in adjust mode.
            if (ActivityPartnerState.NO_HANDLE.getCode().equals(noUser)) {
                // 无参与人时生成管理员待办，停留在本节点
                flowService.IstStTaskItem(0, "admin", instance, activityNode, curStepid);
                return false;
            } else if (ActivityPartnerState.PASS.getCode().equals(noUser)) {
                goToNextStep = true;
                return goToNextStep;
            }
        }
        // These are the users who already approved earlier in this instance. Only they can be
        // auto-approved through the node's action setting.
        List<String> participantPassed = flowService.getParticipantPassed(instance.getObjectid());
        String initiator = activityNode.getPartnerInitiator();
        String action = activityNode.getPartnerAction();
        int passNum = 0;
        for (String part : participants) {
            // The defaults give a plain pending task. The originator is governed by the initiator
            // setting and any other user by the action setting. Either one auto-approves only when
            // the setting is PASS and adjust is false.
            TaskitemState taskitemState = TaskitemState.CREATE;
            Integer autoPass = 0;
            // 若非调适需自动处理审批节点，否则均为待办
            if (!part.equals(instance.getOriginator())) {
                // 已审批过的参与人的自动处理
                if (participantPassed != null && participantPassed.contains(part)) {
                    // 去重，如果该用户审批过自动跳过
                    if (!adjust) {
                        if (!ActivityPartnerState.NO_HANDLE.getCode().equals(action)) {
                            if (ActivityPartnerState.PASS.getCode().equals(action)) {
                                passNum++;
                                taskitemState = TaskitemState.APPROVED;
                                autoPass = 1;
                            }
                        }
                    }
                }
            } else {
                // 发起人的自动处理
                if (!adjust) {
                    if (!ActivityPartnerState.NO_HANDLE.getCode().equals(initiator)) {
                        if (ActivityPartnerState.PASS.getCode().equals(initiator)) {
                            passNum++;
                            taskitemState = TaskitemState.APPROVED;
                            autoPass = 1;
                        }
                    }
                }
            }
            //如果是自动节点，直接生成一个自动待办。处理状态参照自动规则
            flowService.IstStTaskItem(autoPass, part, instance, activityNode, curStepid, taskitemState.getCode());
        }
        // Example: with three distinct participants and two auto-approved, 2 against 3 keeps the
        // node; with all three, 3 against 3 advances it. Auto-approved users still receive a task
        // item, created as APPROVED with autoPass 1.
        if (passNum == participants.size()) goToNextStep = true;
        return goToNextStep;
    }
}
