/*
 * Handles a circulation node, where copies go to every listed participant but nothing waits for
 * them. cacheStep gives each distinct participant one task item, marks the step as left through
 * the caller's AtomicInteger and immediately lets the path analysis start the following steps.
 * cache records the node's estimated step in Redis before passing it to ViewFlowAction, and
 * cacheColor defers to the shared template colouring.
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
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 流程引擎：
 * 节点策略：传阅策略
 */
@Component
public class CirculateNodeStrategy extends NodeStrategy {


    @Autowired
    CoreBpmFlowAnalysisInterface coreBpmFlowAnalysis;

    @Autowired
    StRedisCache rd;

    @Autowired
    ViewFlowAction action;


    @Autowired
    StFlowService flowService;




    @Override
    public  void  cacheColor(JSONObject jd,StStep  step,StInstance  instance,String nodeId){
        cacheNodeTemplateValue(jd,step,instance,nodeId,true);

    }

    /**
     * The step never stays open here: task items are created first, then LEAVE is set and the next
     * steps start in the same call, so the flow does not wait on any circulation reader.
     */
    @Override
    public  void   cacheStep(List<String> participants, StInstance instance, ActivityNode activityNode, Integer curStepid, AtomicInteger stepState, boolean adjust){
        processingCirculationActivities(participants,instance,activityNode,curStepid);
        stepState.set(StepState.LEAVE.getCode());
        coreBpmFlowAnalysis.analyzeThePathAndStartTheSteps(activityNode.getId(),instance);
    }


    @Override
    public  void  cache(ActivityNode an,StInstanceBase instance,Integer estStep){

        // Records this node's estimated step as a string, under the node id, in the instance's
        // estimated-step hash.
        rd.setCacheMapValue(RedisKeys.getEstStep(instance.getObjectid()), an.getId(), estStep.toString());
        action.futureMaybeInThis(an.getId(),instance,estStep);

    }






    public  void  processingCirculationActivities(List<String> participants,StInstance instance,ActivityNode an ,Integer curStepid    ){

        // Duplicates are dropped and first-seen order is kept, so ["a","b","a"] yields two
        // IstStTaskItem calls, for a then b.
        participants = participants.stream().distinct().collect(Collectors.toList());
        for (String part:participants){

            flowService.IstStTaskItem(0,part,instance,an,curStepid);
        }

    }






}
