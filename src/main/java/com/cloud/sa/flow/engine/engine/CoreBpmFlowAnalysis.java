/*
 * Moves a workflow instance through its template. It creates the first task and step after the
 * start node, follows outgoing lines whose conditions pass, and hands each reached node to the
 * strategy registered for its node type before recording a step row. It also cancels open tasks,
 * hands out step ids from a Redis-backed counter, and posts instance events to configured URLs.
 * Nodes, lines and template JSON are looked up from CacheDeal by flow code and version. The step
 * state travels as one shared AtomicInteger from the caller through NodeLogic and the strategy
 * into the stored step.
 */
package com.cloud.sa.flow.engine.engine;

import cn.dev33.satoken.stp.StpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.cloud.sa.flow.commom.aspect.CacheProgram;
import com.cloud.sa.flow.commom.common.Request.StHttpRequest;
import com.cloud.sa.flow.commom.common.redis.StRedisCache;
import com.cloud.sa.flow.commom.common.system.StUserInfo;
import com.cloud.sa.flow.commom.common.utils.StSpringUtils;
import com.cloud.sa.flow.commom.common.utils.StString;
import com.cloud.sa.flow.commom.domain.common.RedisKeys;
import com.cloud.sa.flow.commom.domain.entity.StInstance;
import com.cloud.sa.flow.commom.domain.entity.StStep;
import com.cloud.sa.flow.commom.domain.entity.StTaskitem;
import com.cloud.sa.flow.commom.domain.virentity.ActivityLine;
import com.cloud.sa.flow.commom.domain.virentity.ActivityNode;
import com.cloud.sa.flow.commom.domain.virentity.StInstanceEvent;
import com.cloud.sa.flow.commom.domain.virenum.ActionType;
import com.cloud.sa.flow.commom.domain.virenum.NodeType;
import com.cloud.sa.flow.commom.domain.virenum.StepApproval;
import com.cloud.sa.flow.commom.domain.virenum.StepState;
import com.cloud.sa.flow.commom.domain.virenum.TaskitemState;
import com.cloud.sa.flow.commom.service.StOrganizeService;
import com.cloud.sa.flow.commom.service.flow.StStepService;
import com.cloud.sa.flow.commom.service.flow.StTaskItemService;
import com.cloud.sa.flow.commom.service.setting.StSettingService;
import com.cloud.sa.flow.engine.core.INodeStrategy;
import com.cloud.sa.flow.engine.core.NodeStrategyDeal;
import com.cloud.sa.flow.engine.core.StExceptionUtil;
import com.cloud.sa.flow.engine.core.builders.StStepBuilder;
import com.cloud.sa.flow.engine.core.builders.StTaskitemBuilder;
import com.cloud.sa.flow.engine.engine.coreface.CoreBpmFlowAnalysisInterface;
import com.cloud.sa.flow.engine.engine.utils.EngineUtils;
import com.cloud.sa.flow.engine.mop.flow.NodeLogic;
import com.cloud.sa.flow.engine.service.StFlowService;
import com.cloud.sa.flow.engine.service.form.StFormService;
import com.cloud.sa.flow.engine.subs.CacheDeal;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose collaborators are all field-injected; the node strategy map is the exception
 * and is looked up from the application context on each use.
 */
@Component
public class CoreBpmFlowAnalysis  implements CoreBpmFlowAnalysisInterface{
    private static final Logger log = LoggerFactory.getLogger(CoreBpmFlowAnalysis.class);
    @Autowired CacheDeal cacheDeal;
    @Autowired StFlowService flowService;
    @Autowired StOrganizeService organizeService;
    @Autowired EngineUtils engineUtils;
    @Autowired StTaskItemService taskItemService;
    @Autowired StStepService stepService;
    /**
     * Holds the per-instance step-id counter used by getMaxStepId.
     */
    @Autowired private StRedisCache rd;
    @Autowired StSettingService settingService;
    @Autowired StFormService formService;

    //流程初始化编写节点
    @Override
    public String InitWriteNode(StInstance instance, Integer lastStepId, String originator) {
        // Creates one task and one step for each line leaving the begin node whose condition is
        // empty or passes. Every such target gets step id lastStepId + 1, so two targets share one
        // step id. The result is the id of the last task created, or an empty string when no line
        // passes.
        String flowCode = instance.getFlowCode();
        Integer flowVersion = instance.getFlowVersion();
        String instanceId = instance.getObjectid();
        String bizObjectId = instance.getBizObjectid();
        // The current session user is only used for the first write, when lastStepId is 0.
        String userId = StUserInfo.getUserCode();

        String beginNodeId = cacheDeal.getTempBeginNodeEntity(flowCode, flowVersion);
        ActivityNode beginNode = cacheDeal.getTempNodeEntity(flowCode, flowVersion, beginNodeId);
        //获取开始了的目标节点
        String taskid = "";//id of the last created task is returned
        // Lines are visited in template order; a line with a blank condition is always followed.
        List<String> targets = beginNode.getCellTargets();
        for(String lineId : targets){
            ActivityLine al = cacheDeal.getTempLineEntity(flowCode, flowVersion, lineId);
            //skip lines whose condition is not met
            if(!StString.isEmpty(al.getCondition())){
                if(!engineUtils.checkLineCondition(instance, al.getCondition())){
                    continue;
                }
            }
            //initialize the task below the launch
            String targetNodeId = al.getTargetId();
            ActivityNode activityNode = cacheDeal.getTempNodeEntity(flowCode, flowVersion, targetNodeId);
            // A fresh UUID for each target overwrites the previous one, so only the last task id
            // reaches the caller.
            taskid = StString.getUUID();
            // Builder pattern sets the task entity
            StTaskitem taskItem = StTaskitemBuilder.newBuilder()
                    .withObjectid(taskid)
                    .withFlowCode(flowCode)
                    .withFlowVersion(flowVersion)
                    .withActivityCode(activityNode.getCode())
                    .withActivityName(activityNode.getName())
                    .withInstanceid(instanceId)
                    .withBizObjectid(bizObjectId)
                    .withStepid(lastStepId + 1)
                    .withItemType(activityNode.getNodeType())
                    .build();
            // first step: the task belongs to the current user and is already viewed
            if(lastStepId.equals(0)){
                taskItem.setState(TaskitemState.VIEWED.getCode());
                taskItem.setParticipant(userId);
            }else{//otherwise the task goes to the originator
                taskItem.setState(TaskitemState.CREATE.getCode());
                taskItem.setParticipant(originator);
                taskItem.setOriginator(originator);
            }
            flowService.istStTaskitem(taskItem);
            //create a step entity
            StStep step = StStepBuilder.newBuilder()
                    .withStepId(lastStepId + 1)
                    .withNodeId(activityNode.getId())
                    .withInstanceId(instanceId)
                    .withBizObjectId(bizObjectId)
                    .withActivityCode(activityNode.getCode())
                    .withActivityName(activityNode.getName())
                    .build();
            flowService.istStStep(step);
        }
        return taskid;
    }

    @Override
    @CacheProgram(action = ActionType.VIEW_FLOW)
    public JSONObject SimulateFlowTemplate(String instanceid) {//initialize the color of the flowchart
        // Each cell in the template's "cells" array goes to the strategy for its node type,
        // together with its data object, the instance and the step cached for that cell id. Cells
        // whose type has no strategy are skipped, and the same template object is returned.
        StInstance stInstance = flowService.getStInstance(instanceid);
        //get the template content and let each node strategy set its color
        JSONObject jo = cacheDeal.getFlowTempContent(stInstance.getFlowCode(), stInstance.getFlowVersion());
        JSONArray cells = jo.getJSONArray("cells");
        // The strategy map is fetched from the Spring context on every call rather than injected.
        NodeStrategyDeal nodeStrategyDeal = StSpringUtils.getBean(NodeStrategyDeal.class);
        Map<String, INodeStrategy> strategyMap = nodeStrategyDeal.getStrategyMap();
        for(int i=0;i<cells.size();i++){
            JSONObject oneJo = (JSONObject)cells.get(i);
            String nodeId = oneJo.getString("id");
            JSONObject joData = oneJo.getJSONObject("data");
            String nodeType = NodeLogic.getNodeType(oneJo);
            StStep step = cacheDeal.getInstanceStepMap(instanceid, nodeId);
            INodeStrategy strategy = strategyMap.get(nodeType);
            if(strategy!=null) strategy.cacheColor(joData, step, stInstance, nodeId);
        }
        return jo;
    }

    @Override
    public void analyzeThePathAndStartTheSteps(String nodeId, StInstance instance){
        Integer flowVersion = instance.getFlowVersion();
        // 1. 获取当前节点
        ActivityNode curNode = cacheDeal.getTempNodeEntity(instance.getFlowCode(), flowVersion ,nodeId);
        // 2. check whether a submit after a reject should jump back to the rejecting node
        String rejectNodeId = submitTurnToReject(curNode, instance);
        // 3. start the step and the task
        if(!"".equals(rejectNodeId)){
            toTheNextStop(instance, flowVersion, rejectNodeId);//move the next one
        }else{
            List<String> targets = curNode.getCellTargets();
            for(String lineId : targets){
                ActivityLine al = cacheDeal.getTempLineEntity(curNode.getFlowCode(), flowVersion, lineId);
                if(!StString.isEmpty(al.getCondition())){
                    if(!engineUtils.checkLineCondition(instance, al.getCondition())){
                        continue;
                    }
                }
                String targetNodeId = al.getTargetId();
                //create a new step and a task
                toTheNextStop(instance, flowVersion, targetNodeId);//move the next one
            }
        }
    }


    private void toTheNextStop(StInstance instance, Integer flowVersion, String targetNodeId) {
        // Starts as LEAVE and may be changed by NodeLogic or the strategy before the step row is
        // written. Each call draws a new step id, so two targets of one node get consecutive ids;
        // with a counter at 5 they get 6 and 7. adjust is false on this path.
        AtomicInteger stepState = new AtomicInteger(StepState.LEAVE.getCode());//get the status of the subsequent node
        ActivityNode activityNode = cacheDeal.getTempNodeEntity(instance.getFlowCode(), flowVersion, targetNodeId);
        List<String> participants = engineUtils.analyzeParticipants(instance, activityNode);
        InstanceProcessFlow(activityNode, instance, participants, getMaxStepId(instance.getObjectid(),true), stepState, false);
    }

    /**
     * 判断提交是否需要直接回到退回拒绝的节点
     * 1、只有当前节点是第二个审核才处理
     * 2、当前步骤不是第一步
     * 3、上一个动作的状态为3
     * 4、上一个动作所在节点存在，有操作权限配置，且开启提交回到退回拒绝功能
     * 如果没有走退回拒绝，就返回空字符串
     * @param curNode
     * @param instance
     * @return
     */
    public String submitTurnToReject(ActivityNode curNode, StInstance instance) {
        //1、只有是第二个审核才能退回拒绝
        if(!"Task2".equals(curNode.getCode())){
            return "";
        }
        //2、当前步骤不是第一步
        if(instance.getCurStepid().equals(1)){
            return "";
        }
        // The last operation is a map, and both its "nodeid" and "state" keys must be present for
        // the checks below.
        Map<String, Object> lastOperation = taskItemService.getLastOperation(instance.getObjectid());
        if(lastOperation==null){
            return "";
        }
        if(lastOperation.get("nodeid")==null || lastOperation.get("state")==null){
            return "";
        }
        //3、上一个动作的状态为3
        if(!lastOperation.get("state").equals(TaskitemState.REJECT.getCode())){
            return "";
        }
        //4、获取上一个动作所在的节点
        String nodeId = lastOperation.get("nodeid").toString();
        // The rejecting node must still exist in this template version and carry an operate-power
        // config with submit-to-reject switched on.
        ActivityNode activityNode = cacheDeal.getTempNodeEntity(instance.getFlowCode(), instance.getFlowVersion(), nodeId);
        if(activityNode==null){
            return "";
        }
        //5、判断是否有操作权限配置
        if(activityNode.getOperatePower()==null){
            return "";
        }
        //6、判断是否拒绝返回
        if(!activityNode.getOperatePower().isSubmitToReject()){
            return "";
        }
        // If a reject happened at node N and N allows submit-to-reject, N is returned and the
        // caller sends the path straight back to it.
        return nodeId;
    }

    /**
     * 调整人员分配到指定步骤
     * @param activityNode
     * @param instance
     * @param participants
     */
    @Override
    public void adjustStepCurrent(ActivityNode activityNode, StInstance instance, List<String> participants) {
        // Same as toTheNextStop but with caller-supplied participants and adjust set to true. The
        // instance is then saved, because insertTheStepsInTheProcedure may have raised its current
        // step id in memory.
        AtomicInteger stepState = new AtomicInteger(StepState.LEAVE.getCode());//get the status of the subsequent node
        InstanceProcessFlow(activityNode, instance, participants, getMaxStepId(instance.getObjectid(), true), stepState, true);
        flowService.updateStInstance(instance);
    }

    // 实例流程处理 重要方法
    private void InstanceProcessFlow(ActivityNode activityNode, StInstance instance, List<String> participants, Integer stepIdNum,
                                     AtomicInteger stepState, boolean adjust) {
        // stepIdNum was already taken from the counter by the caller; this method does not
        // allocate ids itself.
        NodeStrategyDeal nodeStrategyDeal = StSpringUtils.getBean(NodeStrategyDeal.class);
        Map<String, INodeStrategy> strategyMap = nodeStrategyDeal.getStrategyMap();
        INodeStrategy nodeStrategy = strategyMap.get(activityNode.getNodeType());
        // Order matters. logicDeal runs before the strategy, because the strategy may move the
        // path on recursively and a looping template must be stopped before that. The strategy
        // may change stepState through the shared AtomicInteger, and only the value left
        // afterwards is written into the step row. Every node type that reaches here needs a
        // registered strategy, because the lookup result is not null-checked.
        NodeLogic.logicDeal(nodeStrategy, participants, instance, activityNode, stepIdNum, stepState, adjust);//逻辑处理
        nodeStrategy.cacheStep(participants, instance,activityNode,stepIdNum,stepState,adjust);
        insertTheStepsInTheProcedure(stepIdNum, activityNode, instance, stepState);//create steps
    }

    //创建流程步骤
    @Override
    public void insertTheStepsInTheProcedure(Integer stepIdNum, ActivityNode activityNode, StInstance instance, AtomicInteger stepState) {
        // Approval is always PASS here; the state is whatever the strategy left in stepState.
        StStep step = StStepBuilder.newBuilder()
                .withStepId(stepIdNum)
                .withNodeId(activityNode.getId())
                .withInstanceId(instance.getObjectid())
                .withBizObjectId(instance.getBizObjectid())
                .withState(stepState.get())
                .withApproval(StepApproval.PASS.getCode()) 
                .withActivityCode(activityNode.getCode())
                .withActivityName(activityNode.getName())
                .build();
        // The current step id only moves forward. With curStepid 7 and stepIdNum 6 it stays 7, and
        // a null value takes stepIdNum. The change is made only on the in-memory instance.
        if(instance.getCurStepid()==null || instance.getCurStepid()<stepIdNum) instance.setCurStepid(stepIdNum);//更新当前步骤
        flowService.istStStep(step);
    }

    //取消未处理的任务，并将对应的停留步骤置为离开、拒绝
    @Override
    public void overTargetTask(String instanceId, boolean finish) {
        // Works in two passes: first it cancels open tasks and collects their step ids, then it
        // closes the STAY steps those tasks belonged to.
        Set<Integer> stepIds = new HashSet<>();
        List<StTaskitem> taskItemByInstanceId = taskItemService.getTaskItemByInstanceId(instanceId);
        taskItemByInstanceId.stream().forEach(taskitem -> {
            // Only tasks still in CREATE or VIEWED state are open; finished or already cancelled
            // tasks are left untouched.
            if(taskitem.getState().equals(TaskitemState.CREATE.getCode()) || taskitem.getState().equals(TaskitemState.VIEWED.getCode())){
                // With finish false every open task is cancelled. With finish true only AUDIT and
                // WRITE items are cancelled, and open tasks of other types stay as they are.
                if (finish == false || (finish && (taskitem.getItemType().equals(NodeType.AUDIT.getCode()) || taskitem.getItemType().equals(NodeType.WRITE.getCode())))) {
                    taskitem.setState(TaskitemState.CANCEL.getCode());
                    taskitem.setUpdateTime(LocalDateTime.now());
                    taskItemService.updateStTaskitem(taskitem);
                    stepIds.add(taskitem.getStepid());
                }
            }
        });
        List<StStep> stepByInstanceid = stepService.getStepByInstanceid(instanceId);
        stepByInstanceid.stream().forEach(step->{
            // A STAY step becomes LEAVE with REJECT approval only if one of its tasks was
            // cancelled above; STAY steps without a cancelled task remain open.
            if(step.getState().equals(StepState.STAY.getCode())){
                if(stepIds.contains(step.getStepid())){
                    step.setState(StepState.LEAVE.getCode());
                    step.setApproval(StepApproval.REJECT.getCode());
                    step.setUpdateTime(LocalDateTime.now());
                    stepService.updateStStep(step);
                }
            }
        });
    }

    //获取最大步骤id，并进行缓存，目前缓存是30天
    @Override
    public synchronized Integer getMaxStepId(String instanceid, boolean add){
        // synchronized on the singleton bean, so increments are serialized within one JVM. On a
        // cache miss the database maximum is loaded and cached for 30 days. For example, with an
        // empty cache and a database maximum of 4, add=true stores 5 and returns 5, and the next
        // call returns 6. Each write resets the 30-day expiry.
        String key = RedisKeys.getCurStepId(instanceid);
        Integer maxStepId = rd.getCacheObject(key);
        if(maxStepId == null) {
            maxStepId = stepService.getMaxStepId(instanceid);
            rd.set(key, maxStepId, 30L, TimeUnit.DAYS);
        }
        if(add){
            rd.set(key, maxStepId+1, 30L, TimeUnit.DAYS);
            return maxStepId + 1;
        }
        return maxStepId;
    }

    @Override
    public String eventParam(StInstance instance) {
        // Pretty-printed JSON of the event object built by eventParamClass.
        return JSON.toJSONString(eventParamClass(instance), SerializerFeature.PrettyFormat);
    }

    @Override
    public StInstanceEvent eventParamClass(StInstance instance) {
        StInstanceEvent stInstanceEvent = new StInstanceEvent();
        stInstanceEvent.setObjectid(instance.getObjectid());
        stInstanceEvent.setBizObjectid(instance.getBizObjectid());
        stInstanceEvent.setState(instance.getState());
        stInstanceEvent.setOriginator(instance.getOriginator());
        stInstanceEvent.setSequenceNo(instance.getSequenceNo());
        stInstanceEvent.setFlowCode(instance.getFlowCode());
        stInstanceEvent.setFlowVersion(instance.getFlowVersion());
        // Main form data is loaded by the instance's flow code and business object id.
        stInstanceEvent.setMainFormData(formService.getMainFormTableData(stInstanceEvent.getFlowCode(), stInstanceEvent.getBizObjectid()));
        return stInstanceEvent;
    }

    /**
     * 触发事件
     * @param instance
     * @param eventParam
     * @param eventId
     * @param nodeId
     */
    @Override
    public Boolean triggerEvent(StInstance instance, String eventParam, Integer eventId, String nodeId) {
        Boolean result = Boolean.TRUE;
        // The event id resolves to a map with the target "url" and the "eventName" recorded on
        // failure.
        Map<String, String> eventMap = settingService.selectEventUrl(eventId);
        String exceptionEvent = eventMap.get("eventName");
        try{
            // The body is posted together with the caller's current Sa-Token token value.
            String response = StHttpRequest.postHttpClient(eventMap.get("url"), eventParam, StpUtil.getTokenValue());
            // Failure is detected by the raw substring ok":false with no space after the colon. A
            // response that reports failure in any other form counts as success.
            if(response.contains("ok\":false")){
                settingService.insertException(instance.getObjectid(),nodeId,exceptionEvent,response,"");
                result = Boolean.FALSE;
            }
        }catch(Exception e){
            // Any exception from the post is caught and logged against the instance and node with
            // its root and full messages, and the call counts as failed.
            String rootErrorMessage = StExceptionUtil.getRootErrorMessage(e);
            String exceptionMessage = StExceptionUtil.getExceptionMessage(e);
            settingService.insertException(instance.getObjectid(),nodeId,exceptionEvent,rootErrorMessage, exceptionMessage);
            result = Boolean.FALSE;
        }
        // On failure the instance is flagged exceptional (1) and saved, and false is returned; the
        // flag is not cleared here when a later call succeeds.
        if(!result){
            instance.setExceptional(1);
            flowService.updateStInstance(instance);
        }
        return result;
    }
}
