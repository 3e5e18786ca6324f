/*
 * Closes a flow instance when its end node is reached. cacheStep ends the remaining target tasks
 * and stores the instance as FINISHED with a finish time. If the instance was started from a
 * parent step whose child flow is not async, it then leaves that parent step and resumes the
 * parent's path. Finally it fires the template's end event if one is configured. cacheColor
 * colours the end node from the instance state alone and adds an end entry to the instance's view
 * list, while cache only records the estimated step.
 */
package com.cloud.sa.flow.engine.engine.workflow.strategies;

import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.common.redis.StRedisCache;
import com.cloud.sa.flow.commom.common.utils.StString;
import com.cloud.sa.flow.commom.domain.common.RedisKeys;
import com.cloud.sa.flow.commom.domain.entity.StFlowTemplate;
import com.cloud.sa.flow.commom.domain.entity.StInstance;
import com.cloud.sa.flow.commom.domain.entity.StInstanceBase;
import com.cloud.sa.flow.commom.domain.entity.StStep;
import com.cloud.sa.flow.commom.domain.virentity.ActivityNode;
import com.cloud.sa.flow.commom.domain.virentity.FlowTemplateMainContent;
import com.cloud.sa.flow.commom.domain.virentity.ViewList;
import com.cloud.sa.flow.commom.domain.virenum.InstanceState;
import com.cloud.sa.flow.commom.domain.virenum.NodeColorType;
import com.cloud.sa.flow.commom.domain.virenum.StepState;
import com.cloud.sa.flow.commom.service.flow.StStepService;
import com.cloud.sa.flow.commom.service.flow.StTaskItemService;
import com.cloud.sa.flow.engine.engine.action.strategies.ViewFlowAction;
import com.cloud.sa.flow.engine.engine.coreface.CoreBpmFlowAnalysisInterface;
import com.cloud.sa.flow.engine.engine.workflow.NodeStrategy;
import com.cloud.sa.flow.engine.service.StFlowService;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 流程引擎：
 * 节点策略：结束节点
 */
@Component
public class EndNodeStrategy extends NodeStrategy {
    @Autowired
    CoreBpmFlowAnalysisInterface coreBpmFlowAnalysis;

    @Autowired
    StRedisCache rd;

    @Autowired
    ViewFlowAction  action;

    @Autowired
    StTaskItemService taskItemService;

    @Autowired
    StFlowService  flowService;

    @Autowired
    StStepService  stepService;



    @Override
    public  void  cacheColor(JSONObject jd,StStep  step,StInstance  instance,String nodeId){

        // The colour ignores the step: FINISHED shows as finished, CANCEL as missed, and any other
        // instance state as future.
        if(instance.getState().equals(InstanceState.FINISHED.getCode())){
            jd.put("steped",NodeColorType.FINISH.getCode());
        }else if(instance.getState().equals(InstanceState.CANCEL.getCode())){
            jd.put("steped",NodeColorType.MISS.getCode());
        }else{
            jd.put("steped",NodeColorType.FUTURE.getCode());

        }


        String viewListKey = RedisKeys.getViewList(instance.getObjectid());
        ViewList  viewList = new ViewList();
        viewList.setNodeName("结束");
        // System.nanoTime gives a monotonic counter, not a clock time, so this value is only
        // comparable with other nanoTime readings in the same JVM.
        viewList.setSystemTime(System.nanoTime());
        viewList.setStep(99999999);
        rd.setCacheList(viewListKey,Collections.singletonList(viewList));



    }

    @Override
    public  void   cacheStep(List<String> participants, StInstance instance, ActivityNode activityNode, Integer curStepid, AtomicInteger stepState, boolean adjust){

        // The instance is saved as FINISHED before the parent is resumed or the end event fires,
        // so both see the finished state and eventParam is built from it.
        coreBpmFlowAnalysis.overTargetTask(instance.getObjectid(),true);
        instance.setState(InstanceState.FINISHED.getCode());
        instance.setFinishTime( LocalDateTime.now());
        flowService.updateStInstance(instance);



        /*
         * 当前实例为子实例，且父步骤的子流程非异步时，结束父步骤并继续父流程。
         */

        String parentInstanceid = instance.getParentInstanceid();
        if(StString.isNotEmpty(parentInstanceid)){
            StInstance parentInstance = flowService.getStInstance(parentInstanceid);
            StStep parentStep = stepService.getStepByInstanceIdAndStepId(parentInstanceid,instance.getParentStepId());

            // The parent step's node definition is read from the Redis cache of template nodes for
            // the parent's flow code and version, not from the child's template.
            ActivityNode  an =  rd.getCacheMapValue(RedisKeys.getTempNodeEntity(
                    parentInstance.getFlowCode(),parentInstance.getFlowVersion()),parentStep.getNodeid());
            // An async child flow leaves the parent step as it is. Only a synchronous one marks it
            // LEAVE, stamps its finish time, saves it and starts the steps after the parent node.
            if(an.getChildFlowData()!=null && ! an.getChildFlowData().getAsync()){
                parentStep.setState(StepState.LEAVE.getCode());
                parentStep.setFinishTime(LocalDateTime.now());
                stepService.updateStStep(parentStep);
                coreBpmFlowAnalysis.analyzeThePathAndStartTheSteps(parentStep.getNodeid(),parentInstance);
            }

        }

        StFlowTemplate flowTemplate = flowService.getStFlowTemplate(instance.getFlowCode(), instance.getFlowVersion());
        if(flowTemplate.getMainContent()!=null){
            JSONObject jsonObject = JSONObject.parseObject(flowTemplate.getMainContent());
            if (jsonObject != null) {
                FlowTemplateMainContent mainContent = jsonObject.toJavaObject(FlowTemplateMainContent.class);
                String endEvent = mainContent.getEndEvent();
                if (StString.isNotEmpty(endEvent)) {

                    // endEvent must be a whole number as text, or Integer.parseInt throws
                    // NumberFormatException after the instance and any parent have already been
                    // updated. The literal endAction is passed where other strategies pass the
                    // node id.
                    coreBpmFlowAnalysis.triggerEvent(instance,coreBpmFlowAnalysis.eventParam(instance),Integer.parseInt(endEvent),"endAction");

                }
            }
        }


    }


    @Override
    public  void    cache(ActivityNode an, StInstanceBase instance, Integer estStep){
        // The end node only records its estimated step here and does not call futureMaybeInThis,
        // unlike the other strategies.
        rd.setCacheMapValue(RedisKeys.getEstStep(instance.getObjectid()), an.getId(), estStep.toString());
    }







}
