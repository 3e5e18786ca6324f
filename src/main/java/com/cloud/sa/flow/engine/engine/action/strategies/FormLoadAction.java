/*
 * Prepares a form load by logging that the form was opened and then calling InitPersistAll for the
 * flow code and business object id. The log entry is written only when a task id is given and
 * resolves to a task item. Only applyBefore does any work.
 */
package com.cloud.sa.flow.engine.engine.action.strategies;

import com.cloud.sa.flow.commom.common.utils.StString;
import com.cloud.sa.flow.commom.domain.entity.StTaskitem;
import com.cloud.sa.flow.engine.engine.action.ActionStrategy;
import com.cloud.sa.flow.engine.engine.utils.LogsUtils;
import com.cloud.sa.flow.engine.service.StFlowService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FormLoadAction extends ActionStrategy {

    @Autowired
    StFlowService service;
    @Autowired
    LogsUtils logsUtils;

    @Override
    public void applyBefore(Object[] args) {
        // args must hold at least three elements, in the order flow code, business object id, task
        // id; a non-String element throws ClassCastException.
        String flowCode = (String) args[0];
        String bizObjectID = (String) args[1];
        String taskId = (String) args[2];
        // An empty task id skips the log entry, but InitPersistAll still runs.
        if (!StString.isEmpty(taskId)){
            StTaskitem taskitem = service.getStTaskitem(taskId);
            if (taskitem != null) {
                logsUtils.addLogs(null,taskitem,"打开表单");
            }
        }
        service.InitPersistAll(flowCode, bizObjectID);
    }

    @Override
    public void applyAfter(Object[] args) {

    }


    @Override
    public void applyThrowing(Object[] args) {

    }
}
