/*
 * Finds the instance behind a form template load and prepares it with initTemplateFlow and then
 * InitPersistAll. The instance is looked up by task id, or by business object id when no task id
 * is given. args[0] is never read, and applyAfter and applyThrowing are empty.
 */
package com.cloud.sa.flow.engine.engine.action.strategies;

import com.cloud.sa.flow.commom.common.utils.StString;
import com.cloud.sa.flow.commom.domain.entity.StInstanceBase;
import com.cloud.sa.flow.engine.engine.action.ActionStrategy;
import com.cloud.sa.flow.engine.service.StFlowService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FormTemplateLoadAction extends ActionStrategy {
    @Autowired
    StFlowService service;
    @Override
    public void applyBefore(Object[] args) {
        String bizObjectId = (String) args[1];
        String taskId = (String) args[2];

        StInstanceBase stInstanceBase = null;

        // The task id wins when both ids are present; when both are empty, no lookup is made.
        if (!StString.isEmpty(taskId)){
            stInstanceBase = service.getInsMainByTaskItemId(taskId);
        }else if (!StString.isEmpty(bizObjectId)){
            stInstanceBase = service.getStInstanceByBizobjectid(bizObjectId);
        }

        // With no instance found, neither initTemplateFlow nor InitPersistAll runs, so the load
        // goes on unprepared.
        if (stInstanceBase == null){
            return;
        }

        initTemplateFlow(stInstanceBase);


        // Uses the flow code and business object id read from the resolved instance, not any
        // values from args.
        service.InitPersistAll(stInstanceBase.getFlowCode(), stInstanceBase.getBizObjectid());
    }

    @Override
    public void applyAfter(Object[] args) {

    }

    @Override
    public void applyThrowing(Object[] args) {

    }
}
