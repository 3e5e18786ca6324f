/*
 * Declares the operations a flow engine runs on a running StInstance: initialising a write node,
 * simulating a template, starting steps along a path, moving the current step, handling timeouts,
 * numbering steps, raising event branches and inserting steps. Almost every operation takes the
 * instance, so that is the state they share.
 */
package com.cloud.sa.flow.engine.engine.coreface;

import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.domain.entity.StInstance;
import com.cloud.sa.flow.commom.domain.virentity.ActivityNode;
import com.cloud.sa.flow.commom.domain.virentity.StInstanceEvent;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * insertTheStepsInTheProcedure takes an AtomicInteger rather than an int, so an implementation can
 * write a step state back into a holder the caller still sees.
 */
public interface CoreBpmFlowAnalysisInterface {

    /**
     * 保存填写节点
     */
    String InitWriteNode(StInstance instance, Integer lastStepId, String originator);


    //流程测试模拟 仿真环境
    JSONObject SimulateFlowTemplate(String instanceid);

    //开启主分支环境
    void analyzeThePathAndStartTheSteps(String nodeId, StInstance instance);

    /**
     * 调整流程步骤状态
     *
     * @param activityNode 目标节点
     */
    void adjustStepCurrent(ActivityNode activityNode, StInstance instance, List<String> participants);

    /**
     * 超时任务
     */
    void overTargetTask(String instanceId, boolean finish);

    /**
     * 获取目标节点前一个活动节点
     */
    Integer getMaxStepId(String instanceid, boolean add);

    //获取事件分支入参
    String eventParam(StInstance instance);

    //事件分支入参实体
    StInstanceEvent eventParamClass(StInstance instance);

    //事件分支触发
    Boolean triggerEvent(StInstance instance, String eventParam, Integer eventId, String nodeId);

    //处理步骤插入
    void insertTheStepsInTheProcedure(Integer stepIdNum, ActivityNode activityNode, StInstance instance, AtomicInteger stepState);
}
