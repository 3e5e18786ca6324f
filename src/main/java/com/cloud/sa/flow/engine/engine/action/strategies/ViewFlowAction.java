/*
 * Before viewing a flow, loads the instance by id and initializes view flow data, the template,
 * the instance cache and persistence. After viewing, or on failure, the view flow data is cleared
 * again. An empty instance id makes applyBefore return at once and applyAfter skip clearing.
 */
package com.cloud.sa.flow.engine.engine.action.strategies;

import com.cloud.sa.flow.commom.common.utils.StString;
import com.cloud.sa.flow.commom.domain.entity.StInstance;
import com.cloud.sa.flow.engine.engine.action.ActionStrategy;
import com.cloud.sa.flow.engine.mop.flow.NodeLogic;
import com.cloud.sa.flow.engine.service.StFlowService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 查看流程
 */
@Component
public class ViewFlowAction extends ActionStrategy {

    @Autowired
    StFlowService service;

    @Override
    public void applyBefore(Object[] args) {
        String instanceId = (String)args[0];
        // An empty id returns before any lookup, so nothing is initialized.
        if(StString.isEmpty(instanceId)){
            return;
        }
        StInstance instance = service.getStInstance(instanceId);
        if(!StString.isEmpty(instanceId)){
            NodeLogic.initViewFlowData(instanceId);
        }

        // The id must match an existing instance, because the fetched instance is passed on here
        // and below without a null check.
        initTemplateFlow(instance);

        initInstanceCacheData(instance);

        service.InitPersistAll(instance.getFlowCode(),instance.getBizObjectid());

    }

    @Override
    public void applyAfter(Object[] args) {

        String instanceId = (String)args[0];
        if(!StString.isEmpty(instanceId)){
            NodeLogic.clearViewFlowData(instanceId);
        }
    }

    @Override
    public void applyThrowing(Object[] args) {
        // Unlike applyAfter, this clears without first checking for an empty id.
        String instanceId = (String)args[0];
         NodeLogic.clearViewFlowData(instanceId);
    }
}
