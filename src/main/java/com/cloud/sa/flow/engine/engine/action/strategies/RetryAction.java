/*
 * Around an adaptive retry, sets up flow data for the instance named in the ParamAdJustActivate
 * argument. Afterwards it reloads the instance, rebuilds its cache, clears the flow data and logs
 * the retry with the activity code. On failure the flow data is cleared too, so the init done in
 * applyBefore is released on both paths.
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

/**
 * 重试（自适应）
 */
@Component
public class RetryAction extends ActionStrategy {

    @Autowired
    StFlowService service;

    @Autowired
    LogsUtils logsUtils;
    @Override
    public void applyBefore(Object[] args) {
        ParamAdJustActivate param = (ParamAdJustActivate)args[0];
        NodeLogic.initFlowData(param.getInstanceId());
    }

    @Override
    public void applyAfter(Object[] args) {
        ParamAdJustActivate param = (ParamAdJustActivate)args[0];
        // The instance is reloaded after the operation so its cache is rebuilt from the current
        // state.
        StInstance stInstance = service.getStInstance(param.getInstanceId());
        initInstanceCacheData(stInstance);
        NodeLogic.clearFlowData(param.getInstanceId());
        // The log text is the fixed label followed directly by the activity code, so activity code
        // A1 gives 自适应A1.
        logsUtils.addLogs(param.getInstanceId(),null,"自适应" + param.getActivityCode());
    }

    @Override
    public void applyThrowing(Object[] args) {
        ParamAdJustActivate param = (ParamAdJustActivate)args[0];
        NodeLogic.clearFlowData(param.getInstanceId());
    }
}
