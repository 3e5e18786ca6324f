/*
 * Runs an event node, which fires the node's configured data events instead of waiting for people.
 * cacheStep clears submitted flow data between two short pauses, marks the step as left and fires
 * the events through triggerEvent. It then either starts the next steps or, if an event failed,
 * sets the step to EXCEPTION. cacheColor later shows such a step in the exception colour when the
 * instance is also flagged exceptional.
 */
package com.cloud.sa.flow.engine.engine.workflow.strategies;

import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.common.redis.StRedisCache;
import com.cloud.sa.flow.commom.common.utils.StConvert;
import com.cloud.sa.flow.commom.domain.common.RedisKeys;
import com.cloud.sa.flow.commom.domain.entity.StInstance;
import com.cloud.sa.flow.commom.domain.entity.StInstanceBase;
import com.cloud.sa.flow.commom.domain.entity.StStep;
import com.cloud.sa.flow.commom.domain.virentity.ActivityNode;
import com.cloud.sa.flow.commom.domain.virentity.DataEvent;
import com.cloud.sa.flow.commom.domain.virenum.NodeColorType;
import com.cloud.sa.flow.commom.domain.virenum.StepState;
import com.cloud.sa.flow.commom.service.setting.StSettingService;
import com.cloud.sa.flow.engine.engine.action.strategies.ViewFlowAction;
import com.cloud.sa.flow.engine.engine.coreface.CoreBpmFlowAnalysisInterface;
import com.cloud.sa.flow.engine.engine.utils.EngineUtils;
import com.cloud.sa.flow.engine.engine.workflow.NodeStrategy;
import com.cloud.sa.flow.engine.mop.flow.NodeLogic;
import com.cloud.sa.flow.engine.service.form.StFormService;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 流程引擎：
 * 节点策略：事件节点
 */
@Component
public class EventNodeStrategy extends NodeStrategy {

    @Autowired
    EngineUtils engineUtils;

    @Autowired
    CoreBpmFlowAnalysisInterface  coreBpmFlowAnalysis;

    @Autowired
    StSettingService settingService;

    @Autowired
    StRedisCache rd;

    @Autowired
    ViewFlowAction action;

    @Autowired
    StFormService  formService;


    @Override
    public  void  cacheColor(JSONObject jd,StStep  step,StInstance  instance,String nodeId){
        // Both checks are needed: the instance must carry exceptional value 1, and this node's
        // step must exist and be in EXCEPTION; otherwise the shared template colouring is used
        // with its flag set to false.
        if(instance.getExceptional().equals(1) && step!=null  && step.getState().equals(StepState.EXCEPTION.getCode())){
            jd.put("steped",NodeColorType.EXCEPTION.getCode());
        }else{
            cacheNodeTemplateValue(jd,step,instance,nodeId,false);
        }

    }

    @Override
    public  void   cacheStep(List<String> participants, StInstance instance, ActivityNode activityNode, Integer curStepid, AtomicInteger stepState, boolean adjust){

        //触发事件前，在清理提交数据的前后各延迟50毫秒
        try {
            Thread.sleep( 50);
            NodeLogic.clearSubmitFlowData(instance.getObjectid());
            Thread.sleep( 50);
        } catch (InterruptedException e) {
           // An interrupt is only printed; the method carries on to fire the events even if a
           // sleep was cut short.
           e.printStackTrace();
        }

        stepState.set(StepState.LEAVE.getCode());
        boolean goToNextStep = triggerEvent(activityNode, instance);
        if (goToNextStep) {
            coreBpmFlowAnalysis.analyzeThePathAndStartTheSteps(activityNode.getId(),instance);

        }else{

            // LEAVE is replaced by EXCEPTION and no further steps are started, so the flow stops
            // at this node.
            stepState.set(StepState.EXCEPTION.getCode());

        }

    }

    @Override
    public  void  cache(ActivityNode an,StInstanceBase instance,Integer estStep){
        rd.setCacheMapValue(RedisKeys.getEstStep(instance.getObjectid()), an.getId(), estStep.toString());
        action.futureMaybeInThis(an.getId(),instance,estStep);


    }





    /**
     * Returns true when the node has no events. The instance JSON is built once and shared by all
     * events, which fire in list order. An id that StConvert cannot turn into an int is skipped,
     * and the first failed event returns false without firing the rest: ids 3, x, 5 fire 3, skip x
     * and stop if 5 fails.
     */
    public boolean triggerEvent(ActivityNode activityNode, StInstance instance) {

        boolean gotoNextStep = true;
        if (activityNode.getDataEvent().size() > 0) {

            String instanceJson = coreBpmFlowAnalysis.eventParam(instance);
            for(DataEvent de :activityNode.getDataEvent()){
                if (StConvert.toInt(de.getId()) == null) {
                    continue;
                }
                Boolean success = coreBpmFlowAnalysis.triggerEvent(instance,instanceJson,StConvert.toInt(de.getId()),activityNode.getId());
                if(!success){
                    gotoNextStep = false;
                    return gotoNextStep;
                }

            }
            return gotoNextStep;
        }
        return gotoNextStep;
    }


}
