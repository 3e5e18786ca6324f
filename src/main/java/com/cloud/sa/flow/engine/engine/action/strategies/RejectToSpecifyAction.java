/*
 * Wraps a return to a chosen activity, driven by the ParamAdJustActivate in args[0]. applyBefore
 * loads the instance by its id, runs initTemplateFlow, sets up NodeLogic flow data keyed by the
 * instance object id, and calls InitPersistAll. applyAfter reloads the instance, runs
 * initInstanceCacheData, clears that flow data and logs against the current task item with the
 * activity name appended. applyThrowing only clears the flow data.
 */
package com.cloud.sa.flow.engine.engine.action.strategies;

import com.cloud.sa.flow.commom.domain.entity.StInstanceBase;
import com.cloud.sa.flow.commom.domain.entity.StTaskitem;
import com.cloud.sa.flow.commom.domain.virentity.ParamAdJustActivate;
import com.cloud.sa.flow.engine.engine.action.ActionStrategy;
import com.cloud.sa.flow.engine.engine.utils.LogsUtils;
import com.cloud.sa.flow.engine.mop.flow.NodeLogic;
import com.cloud.sa.flow.engine.service.StFlowService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 描述:退回到指定位置
 */
@Component
public class RejectToSpecifyAction extends ActionStrategy {

    @Autowired
    StFlowService service;
    @Autowired
    LogsUtils logsUtils;
    @Override
    public void applyBefore(Object[] args) {
        ParamAdJustActivate param = (ParamAdJustActivate) args[0];

        // Unlike the task-based reject strategies, the instance is found directly by the instance
        // id in the parameter; a null result ends in a NullPointerException no later than
        // getObjectid.
        StInstanceBase stInstanceBase = service.getStInstance(param.getInstanceId());
        initTemplateFlow(stInstanceBase);
        NodeLogic.initFlowData(stInstanceBase.getObjectid());

        service.InitPersistAll(stInstanceBase.getFlowCode(), stInstanceBase.getBizObjectid());

    }

    @Override
    public void applyAfter(Object[] args) {
        ParamAdJustActivate param = (ParamAdJustActivate) args[0];
        StInstanceBase stInstanceBase = service.getStInstance(param.getInstanceId());
        initInstanceCacheData(stInstanceBase);
        NodeLogic.clearFlowData(stInstanceBase.getObjectid());
        // The log goes against the current task id from the parameter, not against a task looked
        // up from the instance.
        StTaskitem stTaskitem = service.getStTaskitem(param.getCurTaskId());
        // The log text is the fixed prefix followed by the activity name; string concatenation
        // appends a null name as "null".
        logsUtils.addLogs(null,stTaskitem,"驳回到"+param.getActivityName());
    }

    @Override
    public void applyThrowing(Object[] args) {
        ParamAdJustActivate param = (ParamAdJustActivate) args[0];
        StInstanceBase stInstanceBase = service.getStInstance(param.getInstanceId());
        // Uses the same object id key as initFlowData in applyBefore, so the data set up there is
        // also cleared when the action fails.
        NodeLogic.clearFlowData(stInstanceBase.getObjectid());
    }
}
