/*
 * After an escalation, removes the per-run cache data of the instance whose id is the second
 * argument; the other two hooks do nothing.
 */
package com.cloud.sa.flow.engine.engine.action.strategies;

import com.cloud.sa.flow.engine.engine.action.ActionStrategy;
import com.cloud.sa.flow.engine.engine.utils.LogsUtils;
import com.cloud.sa.flow.engine.service.StFlowService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EscalateAction extends ActionStrategy {

    @Autowired
    StFlowService service;
    @Autowired
    LogsUtils logsUtils;

    @Override
    public void applyBefore(Object[] args) {
    }

    @Override
    public void applyAfter(Object[] args) {
        // 需要消除redis中数据
        String instanceId = ((String) args[1]);
        removeInstanceCacheData(instanceId);
    }

    @Override
    public void applyThrowing(Object[] args) {
    }
}
