/*
 * After a reassignment, calls removeInstanceCacheData for the instance id in args[1]. args[0] is
 * never read, and the other hooks do nothing.
 */
package com.cloud.sa.flow.engine.engine.action.strategies;

import com.cloud.sa.flow.engine.engine.action.ActionStrategy;
import com.cloud.sa.flow.engine.engine.utils.LogsUtils;
import com.cloud.sa.flow.engine.service.StFlowService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 描述:转签
 */
@Component
public class ReassignAction extends ActionStrategy {

    @Autowired
    StFlowService service;
    @Autowired
    LogsUtils logsUtils;

    @Override
    public void applyBefore(Object[] args) {


    }

    @Override
    public void applyAfter(Object[] args) {

        // args needs at least two elements, and args[1] must be a String or null.
        String instanceId = (String) args[1];

        removeInstanceCacheData(instanceId);

    }

    @Override
    public void applyThrowing(Object[] args) {

    }
}
