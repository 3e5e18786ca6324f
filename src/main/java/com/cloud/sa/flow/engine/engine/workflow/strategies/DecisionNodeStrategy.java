/*
 * Runs an approval (decision) node. cacheStep opens the step as STAY and builds one task item per
 * participant through processingAuditActivities; only when that reports every participant already
 * approved does it switch to LEAVE and start the next steps. Pre-approval depends on the node's
 * initiator and action settings and on the instance's list of participants who have already
 * passed. cache resolves the node's participants ahead of time and stores them, with the estimated
 * step, in per-instance Redis hashes keyed by node id.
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

/**
 * 流程引擎：
 * 节点策略：决策策略
 */
@Component
public class DecisionNodeStrategy extends NodeStrategy {


    @Autowired
    CoreBpmFlowAnalysisInterface coreBpmFlowAnalysis;

    @Autowired
    StFlowService flowService;

    @Autowired
    StRedisCache rd;

    @Autowired
    ViewFlowAction action;



    @Override
    public  void  cacheColor(JSONObject jd,StStep  step,StInstance  instance,String nodeId){

        cacheNodeTemplateValue(jd,step,instance,nodeId,true);
    }

    @Override
    public  void   cacheStep(List<String> participants, StInstance instance, ActivityNode activityNode, Integer curStepid, AtomicInteger stepState, boolean adjust){
        // STAY is set first so that, when anyone still has to act, the caller keeps the step open.
        stepState.set(StepState.STAY.getCode());
        boolean goToNextStep  = processingAuditActivities(participants,instance,activityNode,curStepid,adjust);
        if(goToNextStep){
            //全部通过时结束该步骤并进入后续步骤。
            stepState.set(StepState.LEAVE.getCode());
            coreBpmFlowAnalysis.analyzeThePathAndStartTheSteps(activityNode.getId(),instance);
        }

    }

    @Override
    public  void  cache(ActivityNode an,StInstanceBase instance,Integer estStep){
        // Participants are worked out against the StInstance fetched by object id, not against the
        // StInstanceBase passed in.
        List<String> participants = flowService.getEngineTools().analyzeParticipants(flowService.getStInstance(instance.getObjectid()),an);
        LinkedList<String>  parts = new LinkedList<>();
        for (String str :participants){
            parts.add(flowService.getOrganizeService().GetUserByCode(str).getUserName());
        }
        rd.setCacheMapValue(RedisKeys.getEstStep(instance.getObjectid()), an.getId(), estStep.toString());
        rd.setCacheMapValue(RedisKeys.getEstParticipants(instance.getObjectid()), an.getId(), participants);
        action.futureMaybeInThis(an.getId(),instance,estStep);


    }


    /**
     * Returns true when the step can be left at once. Without adjust and with no participants,
     * NO_HANDLE hands the step to admin and returns false, and PASS returns true. Any other
     * setting falls through to the count, where 0 equals the size 0, so the result is also true;
     * the same happens whenever the list is empty and adjust is set.
     */
    public  boolean  processingAuditActivities(List<String>  participants, StInstance instance, ActivityNode activityNode, Integer curStepid, boolean adjust     ){
        boolean goToNextStep = false;
        String  noUser =  activityNode.getPartnerNoUser();
        /*
        非调整且无参与人时，按节点的无参与人设置处理。
         */

        if(!adjust  && participants.size()==0){
            if( ActivityPartnerState.NO_HANDLE.getCode().equals(noUser)){
                //生成任务项，该任务项交给admin操作。
                flowService.IstStTaskItem(0,"admin",instance,activityNode,curStepid);
                return  false;
            }
            if(ActivityPartnerState.PASS.getCode().equals(noUser)){
                //表示直接通过，进入后续步骤。

                goToNextStep = true;
                return  goToNextStep;
            }
        }

        List<String>  participantPassed = flowService.getParticipantPassed(instance.getObjectid());
        String  initiator = activityNode.getPartnerInitiator();
        String  action = activityNode.getPartnerAction();

        int  pass = 0 ;




        for (String part :participants){

            TaskitemState  taskitemState = TaskitemState.CREATE;
            // The originator is approved automatically only outside adjust mode and when the
            // initiator setting is PASS; every other participant must both be in the passed list
            // and have an action setting of PASS.
            if(part.equals(instance.getOriginator())){


                    if(!adjust && !ActivityPartnerState.NO_HANDLE.getCode().equals(initiator) && ActivityPartnerState.PASS.getCode().equals(initiator)){
                        pass++;
                        taskitemState = TaskitemState.APPROVED;
                    }
            }else{

            if(participantPassed != null && participantPassed.contains(part)){
                    if(!adjust && !ActivityPartnerState.NO_HANDLE.getCode().equals(action) && ActivityPartnerState.PASS.getCode().equals(action)){
                        pass++;
                        taskitemState = TaskitemState.APPROVED;
                    }


                }
            }

            flowService.IstStTaskItem(0,part,instance,activityNode,curStepid,taskitemState.getCode());


        }
        // Example: participants [originator, u1, u2], both settings PASS and passed list [u1] give
        // pass 2 against size 3, so the step stays. With adjust set, pass is always 0 and only an
        // empty list passes. Duplicate names are not removed and count twice on both sides.
        if(pass == participants.size()){
            //全部通过时进入后续步骤。
            goToNextStep = true;
        }


        return  goToNextStep;
    }








}
