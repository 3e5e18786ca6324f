/*
 * Wraps a reject back to the fill-in node, found through the FlowEnteredParam task id. applyBefore
 * loads the instance that owns the task, runs initTemplateFlow, sets up NodeLogic flow data keyed
 * by the instance object id, and calls InitPersistAll. applyAfter reloads the instance, runs
 * initInstanceCacheData, clears that flow data and logs against the task item.
 */
package com.cloud.sa.flow.engine.engine.action.strategies;

import com.cloud.sa.flow.commom.domain.entity.StInstanceBase;
import com.cloud.sa.flow.commom.domain.virentity.FlowEnteredParam;
import com.cloud.sa.flow.engine.engine.action.ActionStrategy;
import com.cloud.sa.flow.engine.engine.utils.LogsUtils;
import com.cloud.sa.flow.engine.mop.flow.NodeLogic;
import com.cloud.sa.flow.engine.service.StFlowService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 描述:驳回到填写节点
 */
@Component
public class RejectAction extends ActionStrategy {

    @Autowired
    StFlowService service;
    @Autowired
    LogsUtils logsUtils;

    @Override
    public void applyBefore(Object[] args) {
        FlowEnteredParam flowEnteredParam = (FlowEnteredParam) args[0];
        // The task id must resolve to an instance; a null result ends in a NullPointerException no
        // later than getObjectid.
        StInstanceBase stInstanceBase = service.getInsMainByTaskItemId(flowEnteredParam.getTaskid());
        initTemplateFlow(stInstanceBase);
        NodeLogic.initFlowData(stInstanceBase.getObjectid());

        service.InitPersistAll(stInstanceBase.getFlowCode(), stInstanceBase.getBizObjectid());
    }

    @Override
    public void applyAfter(Object[] args) {
        FlowEnteredParam flowEnteredParam = (FlowEnteredParam) args[0];
        // The instance is reloaded instead of reused, so the cache is rebuilt from its state after
        // the reject.
        StInstanceBase stInstanceBase = service.getInsMainByTaskItemId(flowEnteredParam.getTaskid());
        initInstanceCacheData(stInstanceBase);
        // Uses the same object id key as initFlowData in applyBefore.
        NodeLogic.clearFlowData(stInstanceBase.getObjectid());
        logsUtils.addLogs(null,service.getStTaskitem(flowEnteredParam.getTaskid()),"驳回到填写节点");
    }

    @Override
    public void applyThrowing(Object[] args) {

    }
}
