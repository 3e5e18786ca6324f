/*
 * Brackets a retrieve operation with flow data for one instance: applyBefore initializes it from
 * the instance id in args[0] and applyAfter clears it under the same id.
 */
package com.cloud.sa.flow.engine.engine.action.strategies;

import com.cloud.sa.flow.engine.engine.action.ActionStrategy;
import com.cloud.sa.flow.engine.mop.flow.NodeLogic;

import org.springframework.stereotype.Component;

/**
 * 检索
 */
@Component
public class RetrieveAction extends ActionStrategy {

    @Override
    public void applyBefore(Object[] args) {
        String instanceid = (String)args[0];
        NodeLogic.initFlowData(instanceid);
    }

    @Override
    public void applyAfter(Object[] args) {
        String instanceid = (String)args[0];
        NodeLogic.clearFlowData(instanceid);
    }

    @Override
    public void applyThrowing(Object[] args) {

    }
}
