/*
 * After an instance is suspended, removes that instance's cache data using the id in args[0]; the
 * before and failure hooks do nothing.
 */
package com.cloud.sa.flow.engine.engine.action.strategies;

import com.cloud.sa.flow.engine.engine.action.ActionStrategy;
import com.cloud.sa.flow.engine.engine.utils.LogsUtils;
import com.cloud.sa.flow.engine.service.StFlowService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 挂起
 */
@Component
public class SuspendAction extends ActionStrategy {

    @Autowired
    StFlowService service;
    @Autowired
    LogsUtils logsUtils;

    @Override
    public void applyBefore(Object[] args) {
    }

    @Override
    public void applyAfter(Object[] args) {
        String instanceId = (String)args[0];
        removeInstanceCacheData(instanceId);
    }

    @Override
    public void applyThrowing(Object[] args) {

    }
}
