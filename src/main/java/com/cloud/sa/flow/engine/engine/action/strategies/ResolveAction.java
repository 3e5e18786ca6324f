/*
 * Before a resolve operation, finds the flow instance by task id or business object id and
 * prepares its template and persistence; the after and failure hooks do nothing.
 */
package com.cloud.sa.flow.engine.engine.action.strategies;

import com.cloud.sa.flow.commom.common.utils.StString;
import com.cloud.sa.flow.commom.domain.entity.StInstanceBase;
import com.cloud.sa.flow.engine.engine.action.ActionStrategy;
import com.cloud.sa.flow.engine.service.StFlowService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
* 解决
*/
@Component
public class ResolveAction extends ActionStrategy {

    @Autowired
    StFlowService service;

    @Override
    public void applyBefore(Object[] args) {
        // args[1] holds the business object id and args[2] the task id; args[0] is not read here.
        String bizObjectId = (String)args[1];
        String taskId = (String)args[2];
        StInstanceBase stInstanceBase = null;
        // A task id takes precedence: with both ids present the instance comes from the task item,
        // and the business object id is used only when the task id is empty.
        if(!StString.isEmpty(taskId)){
            stInstanceBase = service.getInsMainByTaskItemId(taskId);
        }else if(!StString.isEmpty(bizObjectId)){
            stInstanceBase = service.getStInstanceByBizobjectid(bizObjectId);
        }
        // With both ids empty, or no instance found, the hook returns without loading anything.
        if(stInstanceBase == null){
            return;
        }
        initTemplateFlow(stInstanceBase);
        service.InitPersistAll(stInstanceBase.getFlowCode(),stInstanceBase.getBizObjectid());
    }

    @Override
    public void applyAfter(Object[] args) {

    }

    @Override
    public void applyThrowing(Object[] args) {

    }
}
