/*
 * Changes the run state of workflow instances, moves them between activity nodes, and builds the
 * lists a caller needs to pick a target node and its users. Instance rows come from
 * StInstanceService, node definitions come from a Redis hash of ActivityNode values, and the task
 * and step rework is handed to CoreBpmFlowAnalysisInterface. adjustActivate and
 * rejectToSpecifyActivate both lead into turnoverActivate. That method settles the participant
 * list and then asks the flow analysis to make the target node current. finishInstance is reached
 * from inside turnoverActivate through the self-injected operationService, so the call passes the
 * Spring proxy.
 */
package com.cloud.sa.flow.engine.service;

import com.cloud.sa.flow.commom.aspect.CacheProgram;
import com.cloud.sa.flow.commom.common.redis.StRedisCache;
import com.cloud.sa.flow.commom.common.utils.StString;
import com.cloud.sa.flow.commom.domain.common.RedisKeys;
import com.cloud.sa.flow.commom.domain.entity.StInstance;
import com.cloud.sa.flow.commom.domain.entity.StStep;
import com.cloud.sa.flow.commom.domain.entity.StTaskitem;
import com.cloud.sa.flow.commom.domain.mapper.StCommentMapper;
import com.cloud.sa.flow.commom.domain.virentity.ActivityNode;
import com.cloud.sa.flow.commom.domain.virentity.ActivityNodeBase;
import com.cloud.sa.flow.commom.domain.virentity.ParamAdJustActivate;
import com.cloud.sa.flow.commom.domain.virentity.StUser;
import com.cloud.sa.flow.commom.domain.virentity.ViewListPassed;
import com.cloud.sa.flow.commom.domain.virenum.ActionType;
import com.cloud.sa.flow.commom.domain.virenum.InstanceState;
import com.cloud.sa.flow.commom.domain.virenum.NodeType;
import com.cloud.sa.flow.commom.domain.virenum.TaskitemState;
import com.cloud.sa.flow.commom.service.StOrganizeService;
import com.cloud.sa.flow.commom.service.flow.StInstanceService;
import com.cloud.sa.flow.commom.service.flow.StStepService;
import com.cloud.sa.flow.commom.service.flow.StTaskItemService;
import com.cloud.sa.flow.engine.engine.coreface.CoreBpmFlowAnalysisInterface;
import com.cloud.sa.flow.engine.engine.utils.EngineUtils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StOperationService {
    /**
     * Redis cache read as a hash of ActivityNode entries, one hash per flow code and version, with
     * node ids as hash keys.
     */
    @Autowired
    StRedisCache rd;
    @Autowired
    StInstanceService instanceService;
    @Autowired
    StTaskItemService taskItemService;
    @Autowired
    StStepService stepService;
    @Autowired
    CoreBpmFlowAnalysisInterface coreBpmFlowAnalysis;
    @Autowired
    StOrganizeService organizeService;
    @Autowired
    EngineUtils engineUtils;
    @Autowired
    StOperationService operationService;
    @Autowired
    StCommentMapper commentMapper;
    @Autowired
    StFlowService flowService;

    /**
     * 流程激活
     *
     * @param instanceId 流程实例id
     */
    @Transactional
    public void activateInstance(String instanceId) {
        // Only the state and update time change here; no tasks are created or closed.
        StInstance instance = instanceService.getStInstance(instanceId);
        instance.setState(InstanceState.RUNNING.getCode());      //流程状态置为激活
        instance.setUpdateTime(LocalDateTime.now());
        instanceService.updateStInstance(instance);
    }

    /**
     * 流程结束
     *
     * @param instanceId 流程实例id
     */
    @CacheProgram(action = ActionType.FINISH)
    public void finishInstance(String instanceId) {
        // The instance row is not touched here; overTargetTask gets true, while cancelInstance
        // passes false after first marking the row CANCEL.
        this.coreBpmFlowAnalysis.overTargetTask(instanceId, true);
    }

    /**
     * 流程取消
     *
     * @param instanceId 流程实例
     */
    @Transactional
    @CacheProgram(action = ActionType.CANCEL)
    public void cancelInstance(String instanceId) {
        StInstance instance = instanceService.getStInstance(instanceId);
        instance.setState(InstanceState.CANCEL.getCode());              //流程状态置为取消
        instance.setUpdateTime(LocalDateTime.now());
        instanceService.updateStInstance(instance);
        // CANCEL is saved before overTargetTask runs in the same transaction, so a runtime
        // exception from overTargetTask rolls the state change back too.
        this.coreBpmFlowAnalysis.overTargetTask(instanceId, false);
    }


    @Transactional
    @CacheProgram(action = ActionType.ADJUST)
    public void adjustActivate(ParamAdJustActivate param) {
        // isReject false keeps the caller's participants unless the target is a circulate node or
        // the Task2 fallback applies.
        this.turnoverActivate(param,false);
    }

    @Transactional
    @CacheProgram(action = ActionType.REJECT_SPECIFY)
    public void rejectToSpecifyActivate(ParamAdJustActivate param) {
        // Current tasks go through overTargetTask with false before turnoverActivate, so they are
        // settled before the target node becomes current.
        coreBpmFlowAnalysis.overTargetTask(param.getInstanceId(), false);
        // With isReject true, participants are always recomputed from the target node definition,
        // and any list the caller sent is discarded.
        this.turnoverActivate(param,true);
        // The instance, the rejected task item named by curTaskId and its step are read after the
        // turnover and passed, with the caller's comment, to tableFieldProcessForRejection.
        StInstance instance = flowService.getStInstance(param.getInstanceId());
        StTaskitem taskItem = taskItemService.getStTaskitem(param.getCurTaskId());
        StStep step = stepService.getStStep(taskItem.getInstanceid(), taskItem.getStepid());
        flowService.tableFieldProcessForRejection(instance, taskItem, step, param.getComment());
    }



    /**
     * Builds the nodes a rejection may return to: a fixed first entry for code Task2, then one
     * entry per node id that has an approved record for this instance.
     */
    public List<ParamAdJustActivate> getLastApprovalNodes(String instanceId){
        List<ViewListPassed> lastApprovalInformation = taskItemService.getLastApprovalInformation(instanceId);
        List<ParamAdJustActivate> paramAdJustActivates = new ArrayList<>();
        // This entry carries only a code and a name; its instance id and node id stay null.
        ParamAdJustActivate startAdJustActivate = new ParamAdJustActivate();
        startAdJustActivate.setActivityCode("Task2");
        startAdJustActivate.setActivityName("发起流程节点");
        paramAdJustActivates.add(startAdJustActivate);
        for (ViewListPassed viewListPassed : lastApprovalInformation) {
            if(TaskitemState.APPROVED.getCode().equals(viewListPassed.getState())){
                // A node id already listed is skipped, so the first record wins; e.g. approved
                // records for A, A and C plus a rejected one for B yield Task2, A, C.
                if(paramAdJustActivates.stream().filter(f->viewListPassed.getNodeid().equals(f.getNodeId())).count()==0){
                    ParamAdJustActivate paramAdJustActivate = new ParamAdJustActivate();
                    paramAdJustActivates.add(paramAdJustActivate);
                    paramAdJustActivate.setInstanceId(instanceId);
                    paramAdJustActivate.setNodeId(viewListPassed.getNodeid());
                    paramAdJustActivate.setActivityName(viewListPassed.getNodeName());
                    paramAdJustActivate.setActivityCode(viewListPassed.getActivityCode());
                }
            }
        }
        return paramAdJustActivates;
    }

    /**
     * Normalizes participants, loads the target node, then makes it current; later participant
     * rules overwrite earlier ones, so their order matters.
     */
    public void turnoverActivate(ParamAdJustActivate param,boolean isReject){
        //排除participants中的空串
        if(param.getParticipants()!=null){
            // Blank entries are dropped, e.g. ["u1", "", "u2"] becomes ["u1", "u2"], and a null
            // list becomes empty so the size checks below never see null.
            List<String> realP = param.getParticipants().stream().filter(f -> {return StString.isNotEmpty(f);}).collect(Collectors.toList());
            param.setParticipants(realP);
        }else{
            param.setParticipants(new ArrayList<>());
        }

        //重要变量获取
        StInstance instance = this.instanceService.getStInstance(param.getInstanceId());
        String nodeRedisKey = RedisKeys.getTempNodeEntity(instance.getFlowCode(),instance.getFlowVersion(),"adjustActivate","nodeRedisKey");
        // The node id from the request selects the ActivityNode inside the hash for this
        // instance's flow code and version.
        ActivityNode activityNode =(ActivityNode)this.rd.getCacheMapValue(nodeRedisKey, param.getNodeId());
        // Going to node Task2 with no participants given falls back to the instance originator as
        // the only participant.
        if(activityNode.getCode().equals("Task2") && param.getParticipants().size() == 0 ){ //由task2到task2
            List<String> originator = new ArrayList<>();
            originator.add(instance.getOriginator());
            param.setParticipants(originator);
        }
        // Target code Task3 finishes the instance through the proxied bean, and the steps below
        // still run afterwards.
        if(activityNode.getCode().equals("Task3")){ // 结束流程
            operationService.finishInstance(instance.getObjectid());
        }

        // For a circulate target or any rejection, engineUtils derives participants from the node,
        // replacing what the earlier steps set, the Task2 fallback included.
        if(activityNode.getNodeType().equals(NodeType.CIRCULATE.getCode()) || isReject){ // 任意结点到抄送时或驳回时
            List<String> participants = engineUtils.analyzeParticipants(instance, activityNode);
            param.setParticipants(participants);
        }
        // Existing task items and steps of the target node are updated only for write, audit and
        // circulate nodes; other types go straight to adjustStepCurrent.
        if (activityNode.getNodeType().equals(NodeType.WRITE.getCode())
                || activityNode.getNodeType().equals(NodeType.AUDIT.getCode())
                || activityNode.getNodeType().equals(NodeType.CIRCULATE.getCode())) {
            this.taskItemService.updateTaskItemForAdjust(instance.getObjectid(), activityNode.getCode());
            this.stepService.updateStepForAdjust(instance.getObjectid(), activityNode.getCode());
        }
            // Always runs last with the final participant list, whatever the node type.
            this.coreBpmFlowAnalysis.adjustStepCurrent(activityNode, instance, param.getParticipants());

    }

    /**
     * Lists the nodes a caller can pick when adjusting: work nodes of the flow version sorted by
     * code, then the end node last.
     */
    public List<ActivityNodeBase> getNodeList(String flowCode, Integer flowVersion) {
        String NodeRedisKey = RedisKeys.getTempNodeEntity(flowCode, flowVersion,"getNodeList，调整活动，选择node");
        Map<String, ActivityNode> cacheMap = rd.getCacheMap(NodeRedisKey);
        List<ActivityNodeBase> list = new ArrayList<>();
        ActivityNodeBase endActivityNode = null;
        // Node types other than the six listed and END are left out of the result.
        for (ActivityNode node :cacheMap.values()) {
            if(   NodeType.WRITE.getCode().equals(node.getNodeType())
                || NodeType.AUDIT.getCode().equals(node.getNodeType())
                || NodeType.CIRCULATE.getCode().equals(node.getNodeType())
                || NodeType.EVENT.getCode().equals(node.getNodeType())
                || NodeType.CHILDFLOW.getCode().equals(node.getNodeType())
                || NodeType.LINKPOINT.getCode().equals(node.getNodeType())
                    ){
                String participants = null;
                // Only the first configured participant entry is carried; a null or empty list
                // gives null.
                if(node.getParticipants() != null && node.getParticipants().size()>0){
                    participants =  node.getParticipants().get(0);
                }
                list.add(new ActivityNodeBase(node.getId()
                ,node.getName()
                ,node.getCode()
                ,participants
                ,node.getNodeType()));
            }else if(NodeType.END.getCode().equals(node.getNodeType())){
                // If several END nodes are present, only the last one met in the map is kept.
                endActivityNode = new ActivityNodeBase(node.getId()
                ,node.getName()
                ,node.getCode()
                ,""
                ,node.getNodeType());
            }
        }
        // Codes compare as strings, so "Task10" sorts before "Task2".
        list = list.stream().sorted(Comparator.comparing(ActivityNodeBase::getCode)).collect(Collectors.toList());
        //结束节点放到最后
        list.add(endActivityNode);
        // When the cache holds no END node, the last element is null.
        return list;
    }

    /**
     * Resolves the users shown for a node: the instance originator for a write node, the expanded
     * participant expression for an audit node, and an empty list for any other type.
     */
    public List<StUser> getUsersMsg(String instanceId, String userCodes, String nodeType ) {
        // A null value becomes "" so the list handed to analyzeParticipantExpressions holds no null.
        if(StString.isEmpty(userCodes)) userCodes = "";
        List<StUser> users = new ArrayList<>();
        if(NodeType.WRITE.getCode().equals(nodeType)){
            StInstance instance = instanceService.getStInstance(instanceId);
            String originator = instance.getOriginator();
            StUser stUser = organizeService.GetUserByCode(originator);
            if(stUser!=null){
                // The user id is wrapped in asterisks, e.g. u01 becomes "*u01*", the same form the
                // audit branch uses.
                stUser.setUserId("*"+stUser.getUserId()+"*");
                users.add(stUser);
            }
        }else if(NodeType.AUDIT.getCode().equals(nodeType)){
            List<String> participantsListString = new ArrayList<>();
            // The whole userCodes string goes in as one expression; analyzeParticipantExpressions
            // does the splitting.
            participantsListString.add(userCodes);
            StInstance instance = instanceService.getStInstance(instanceId);
            List<String> userCodeList = engineUtils.analyzeParticipantExpressions(instance, participantsListString);
            // Duplicates are removed keeping first-seen order, so a user matched twice appears
            // once; codes with no user found are skipped.
            userCodeList = userCodeList.stream().distinct().collect(Collectors.toList());
            userCodeList.forEach(userCode -> {
                StUser stUser = organizeService.GetUserByCode(userCode);
                if(stUser!=null){
                    stUser.setUserId("*"+stUser.getUserId()+"*");
                    users.add(stUser);
                }
            });

        }

        return users;
    }
}
