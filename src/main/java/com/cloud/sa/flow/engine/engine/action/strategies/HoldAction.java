/*
 * After data is held, drops both the cached data template and the flow data template for the held
 * template's flow code. The before and throwing hooks are empty.
 */
package com.cloud.sa.flow.engine.engine.action.strategies;

import com.cloud.sa.flow.commom.domain.entity.StDataTemplate;
import com.cloud.sa.flow.engine.engine.action.ActionStrategy;
import com.cloud.sa.flow.engine.service.StFlowService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 描述:暂存数据
 */
@Component
public class HoldAction extends ActionStrategy {

    @Autowired
    StFlowService service;

    @Override
    public void applyBefore(Object[] args) {

    }

    @Override
    public void applyAfter(Object[] args) {
        // args[0] must be an StDataTemplate; a null element throws NullPointerException at
        // getFlowCode.
        StDataTemplate dataTemplate = (StDataTemplate) args[0];
        service.getDataService().removeDataTemplateCache(dataTemplate.getFlowCode());
        service.getDataService().removeFlowDataTemplate(dataTemplate.getFlowCode());

    }

    @Override
    public void applyThrowing(Object[] args) {

    }
}
