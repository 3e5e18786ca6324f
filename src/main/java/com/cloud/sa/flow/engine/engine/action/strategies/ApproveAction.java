/*
 * Wraps approval of a task item named by the first argument's task id. Before the call it resolves
 * the owning instance, caches its template, sets up flow data and stores role data for the
 * business object. After the call it rebuilds the instance caches, clears the flow data and logs
 * the approval against the task item.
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

@Component
public class ApproveAction extends ActionStrategy {

    @Autowired
    StFlowService service;
    @Autowired
    LogsUtils logsUtils;

    @Override
    public void applyBefore(Object[] args) {
        FlowEnteredParam flowEnteredParam = (FlowEnteredParam) args[0];
        StInstanceBase stInstanceBase = service.getInsMainByTaskItemId(flowEnteredParam.getTaskid());
        initTemplateFlow(stInstanceBase);
        // 流程实例化数据初始化
        NodeLogic.initFlowData(stInstanceBase.getObjectid());
        // 将角色信息存入redis
        service.InitPersistAll(stInstanceBase.getFlowCode(), stInstanceBase.getBizObjectid());
    }

    @Override
    public void applyAfter(Object[] args) {
        FlowEnteredParam flowEnteredParam = (FlowEnteredParam) args[0];
        // The instance is fetched again rather than reused, so its state after approval decides
        // whether initInstanceCacheData stops after the step map (cancelled or finished) or also
        // walks forward.
        StInstanceBase stInstanceBase = service.getInsMainByTaskItemId(flowEnteredParam.getTaskid());
        initInstanceCacheData(stInstanceBase);
        NodeLogic.clearFlowData(stInstanceBase.getObjectid());

        // 添加日志
        logsUtils.addLogs(null, service.getStTaskitem(flowEnteredParam.getTaskid()), "通过");
    }

    @Override
    public void applyThrowing(Object[] args) {
    }
}
