/*
 * Before a restart, prepares persistence for the given flow code and business object id; the after
 * and failure hooks do nothing.
 */
package com.cloud.sa.flow.engine.engine.action.strategies;

import com.cloud.sa.flow.commom.common.utils.StString;
import com.cloud.sa.flow.engine.engine.action.ActionStrategy;
import com.cloud.sa.flow.engine.engine.utils.LogsUtils;
import com.cloud.sa.flow.engine.service.StFlowService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 重启
 */
@Component
public class RestartAction extends ActionStrategy {

    @Autowired
    StFlowService service;
    @Autowired
    LogsUtils logsUtils;


    @Override
    public void applyBefore(Object[] args) {
        // args[0] is the flow code, args[1] the business object id and args[2] an optional task
        // id.
        String flowCode = (String)args[0];
        String bizObjectID = (String)args[1];
        String taskId = (String)args[2];
        if(!StString.isEmpty(taskId)){
            service.getStTaskitem(taskId);
        }
        service.InitPersistAll(flowCode,bizObjectID);
    }

    @Override
    public void applyAfter(Object[] args) {

    }

    @Override
    public void applyThrowing(Object[] args) {

    }
}
