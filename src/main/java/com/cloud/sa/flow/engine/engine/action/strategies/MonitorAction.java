/*
 * Wraps a start-and-save flow call in three steps, all built from the FlowEnteredParam in args[0].
 * applyBefore builds an instance base with a null object id, runs initTemplateFlow, sets up
 * NodeLogic flow data keyed by the business object id, and calls InitPersistAll. applyAfter resets
 * the form data cache, clears that NodeLogic data and, when args[1] is true, writes a save log
 * entry. applyThrowing only resets the form data cache.
 */
package com.cloud.sa.flow.engine.engine.action.strategies;

import com.cloud.sa.flow.commom.common.redis.StRedisCache;
import com.cloud.sa.flow.commom.common.utils.StString;
import com.cloud.sa.flow.commom.domain.entity.StInstance;
import com.cloud.sa.flow.commom.domain.entity.StInstanceBase;
import com.cloud.sa.flow.commom.domain.virentity.FlowEnteredParam;
import com.cloud.sa.flow.commom.service.genSql.SqlGeneratorService;
import com.cloud.sa.flow.engine.engine.action.ActionStrategy;
import com.cloud.sa.flow.engine.engine.utils.LogsUtils;
import com.cloud.sa.flow.engine.mop.flow.NodeLogic;
import com.cloud.sa.flow.engine.service.StFlowService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 描述:监控发起保存流程策略
 */
@Component
public class MonitorAction extends ActionStrategy {

    @Autowired
    StFlowService service;
    @Autowired
    LogsUtils logsUtils;
    @Autowired
    StRedisCache rd;
    @Autowired
    SqlGeneratorService sqlGenerator;

    @Override
    public void applyBefore(Object[] args) {
        FlowEnteredParam flowEnteredParam = (FlowEnteredParam) args[0];
        // The instance base is built from the entered parameters rather than loaded, so it carries
        // no object id; this is why NodeLogic is keyed by the business object id here.
        StInstanceBase stInstanceBase = new StInstanceBase(null,
                flowEnteredParam.getBizObjectid(),
                flowEnteredParam.getFlowVersion(),
                flowEnteredParam.getFlowCode(),
                0);
        initTemplateFlow(stInstanceBase);
        NodeLogic.initFlowData(stInstanceBase.getBizObjectid());

        service.InitPersistAll(stInstanceBase.getFlowCode(), stInstanceBase.getBizObjectid());

    }

    @Override
    public void applyAfter(Object[] args) {
        FlowEnteredParam flowEnteredParam = (FlowEnteredParam) args[0];
        // args[1] must be a Boolean; unboxing a null throws NullPointerException.
        boolean targetSave = (boolean) args[1];

        StInstanceBase stInstanceBase = new StInstanceBase(null,
                flowEnteredParam.getBizObjectid(),
                flowEnteredParam.getFlowVersion(),
                flowEnteredParam.getFlowCode(),
                0);

        save(flowEnteredParam);

        //刷新表单缓存
        service.getFormService().resetFormDataCache(flowEnteredParam.getFlowCode(), stInstanceBase.getBizObjectid());
        // Clears with the same business object id key that initFlowData used in applyBefore.
        NodeLogic.clearFlowData(stInstanceBase.getBizObjectid());

        if (targetSave) {
            // With a task id, the save log is attached to that task item. Otherwise it is attached
            // to the instance found by business object id, and nothing is logged if no such
            // instance exists.
            if (!StString.isEmpty(flowEnteredParam.getTaskid())){
                logsUtils.addLogs(null,service.getStTaskitem(flowEnteredParam.getTaskid()),"保存");
            }else {
                StInstance instance = service.getStInstanceByBizobjectid(flowEnteredParam.getBizObjectid());
                if (instance != null) {
                    logsUtils.addLogs(instance.getObjectid(),null,"保存");
                }
            }
        }


    }

    private void save(FlowEnteredParam flowEnteredParam) {

    }

    @Override
    public void applyThrowing(Object[] args) {
        FlowEnteredParam flowEnteredParam = (FlowEnteredParam) args[0];

        // The instance base is built only to read its business object id back for the cache reset.
        StInstanceBase stInstanceBase = new StInstanceBase(null,
                flowEnteredParam.getBizObjectid(),
                flowEnteredParam.getFlowVersion(),
                flowEnteredParam.getFlowCode(),
                0);
        //刷新表单缓存
        service.getFormService().resetFormDataCache(flowEnteredParam.getFlowCode(), stInstanceBase.getBizObjectid());

    }
}
