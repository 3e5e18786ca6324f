/*
 * Wraps an adjustment of an instance to another activity. Flow data is set up before the call.
 * Afterwards the instance caches are rebuilt from the stored steps, the flow data is cleared and a
 * log entry names the target activity code.
 */
package com.cloud.sa.flow.engine.engine.action.strategies;

import com.cloud.sa.flow.commom.domain.entity.StInstance;
import com.cloud.sa.flow.commom.domain.virentity.ParamAdJustActivate;
import com.cloud.sa.flow.engine.engine.action.ActionStrategy;
import com.cloud.sa.flow.engine.engine.utils.LogsUtils;
import com.cloud.sa.flow.engine.mop.flow.NodeLogic;
import com.cloud.sa.flow.engine.service.StFlowService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AdjustAction extends ActionStrategy {

    @Autowired
    StFlowService service;
    @Autowired
    LogsUtils logsUtils;

    @Override
    public void applyBefore(Object[] args) {
        ParamAdJustActivate param = (ParamAdJustActivate) args[0];
        NodeLogic.initFlowData(param.getInstanceId());
    }

    @Override
    public void applyAfter(Object[] args) {
        ParamAdJustActivate param = (ParamAdJustActivate) args[0];
        StInstance stInstance = service.getStInstance(param.getInstanceId());
        // Rebuilding after the call reflects the steps as adjusted. No template load happens in
        // this class, so the template maps must already be cached for the forward walk.
        initInstanceCacheData(stInstance);
        NodeLogic.clearFlowData(param.getInstanceId());

        // 添加日志
        logsUtils.addLogs(param.getInstanceId(), null, "调整到" + param.getActivityCode());
    }

    @Override
    public void applyThrowing(Object[] args) {
        ParamAdJustActivate param = (ParamAdJustActivate) args[0];
        // On failure only the flow data is cleared; the instance caches and the log are left as
        // they were.
        NodeLogic.clearFlowData(param.getInstanceId());
    }
}
