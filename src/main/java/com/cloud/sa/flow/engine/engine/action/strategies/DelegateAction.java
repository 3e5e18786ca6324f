/*
 * Before a delegation, makes sure the flow template given by the first argument's flow code and
 * version is cached; afterwards and on failure it does nothing.
 */
package com.cloud.sa.flow.engine.engine.action.strategies;

import com.cloud.sa.flow.commom.domain.entity.StInstanceBase;
import com.cloud.sa.flow.commom.domain.virentity.FlowEnteredParam;
import com.cloud.sa.flow.engine.engine.action.ActionStrategy;
import com.cloud.sa.flow.engine.service.StFlowService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DelegateAction extends ActionStrategy {

    @Autowired
    StFlowService service;

    @Override
    public void applyBefore(Object[] args) {
        FlowEnteredParam flowEnteredParam = (FlowEnteredParam) args[0];
        // Only flow code and version are set because initTemplateFlow reads no other field of the
        // instance.
        StInstanceBase stInstanceBase = new StInstanceBase();
        stInstanceBase.setFlowCode(flowEnteredParam.getFlowCode());
        stInstanceBase.setFlowVersion(flowEnteredParam.getFlowVersion());
        initTemplateFlow(stInstanceBase);
    }

    @Override
    public void applyAfter(Object[] args) {

    }

    @Override
    public void applyThrowing(Object[] args) {
    }
}
