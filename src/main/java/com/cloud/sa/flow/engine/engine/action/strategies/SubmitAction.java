/*
 * Around submitting a task, resolves the instance from the task id, loads its template,
 * initializes submit flow data keyed by the instance object id and prepares persistence.
 * Afterwards it rebuilds the instance cache, clears that submit flow data and logs either a batch
 * or a single submit. The failure hook also clears the submit flow data, so both paths release
 * what applyBefore set up. Each hook looks the instance up by task id again instead of carrying it
 * between calls.
 */
package com.cloud.sa.flow.engine.engine.action.strategies;

import com.cloud.sa.flow.commom.common.utils.StString;
import com.cloud.sa.flow.commom.domain.entity.StInstanceBase;
import com.cloud.sa.flow.commom.domain.virentity.FlowEnteredParam;
import com.cloud.sa.flow.engine.engine.action.ActionStrategy;
import com.cloud.sa.flow.engine.engine.utils.LogsUtils;
import com.cloud.sa.flow.engine.mop.flow.NodeLogic;
import com.cloud.sa.flow.engine.service.StFlowService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 流程实例提交
 */
@Component
public class SubmitAction extends ActionStrategy {

    @Autowired
    StFlowService service;
    @Autowired
    LogsUtils logsUtils;

    @Override
    public void applyBefore(Object[] args) {
        FlowEnteredParam flowEnteredParam = (FlowEnteredParam)args[0];
        // Precondition: the task id must resolve to an instance, since the result is used below
        // without a null check.
        StInstanceBase stInstanceBase = service.getInsMainByTaskItemId(flowEnteredParam.getTaskid());
        initTemplateFlow(stInstanceBase);
        // Keyed by the instance object id, not by the business object id that the save hooks use.
        NodeLogic.initSubmitFlowData(stInstanceBase.getObjectid());
        service.InitPersistAll(stInstanceBase.getFlowCode(),stInstanceBase.getBizObjectid());
    }

    @Override
    public void applyAfter(Object[] args) {
        FlowEnteredParam flowEnteredParam = (FlowEnteredParam)args[0];

        StInstanceBase stInstanceBase = service.getInsMainByTaskItemId(flowEnteredParam.getTaskid());
        //重新生成实例的缓存，以获取范围变量值
        initInstanceCacheData(stInstanceBase);
        NodeLogic.clearSubmitFlowData(stInstanceBase.getObjectid());
        String submitLogStr = "";
        // getIsBatches picks the label: true logs a batch submit, false a single submit.
        if(flowEnteredParam.getIsBatches()){
            submitLogStr = "批量提交";
        }else{
            submitLogStr = "提交";
        }
        // With a task id the log attaches to the task item; otherwise the instance found by
        // business object id supplies the object id.
        if(!StString.isEmpty(flowEnteredParam.getTaskid())){
            logsUtils.addLogs(null,service.getStTaskitem(flowEnteredParam.getTaskid()),submitLogStr);
        }
        else{
            logsUtils.addLogs(service.getStInstanceByBizobjectid(flowEnteredParam.getBizObjectid()).getObjectid(),null,submitLogStr);
        }
    }

    @Override
    public void applyThrowing(Object[] args) {
        FlowEnteredParam flowEnteredParam = (FlowEnteredParam)args[0];
        NodeLogic.clearSubmitFlowData(service.getInsMainByTaskItemId(flowEnteredParam.getTaskid()).getObjectid());
    }

}
