/*
 * After a form template transfer, removes the form template cache for its flow code twice, once
 * with an empty second argument and once with isMobile; the before and failure hooks change
 * nothing.
 */
package com.cloud.sa.flow.engine.engine.action.strategies;

import com.cloud.sa.flow.commom.domain.entity.StFormTemplate;
import com.cloud.sa.flow.engine.engine.action.ActionStrategy;
import com.cloud.sa.flow.engine.service.StFlowService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TransferAction extends ActionStrategy {
    @Autowired
    StFlowService service;
    @Override
    public void applyBefore(Object[] args) {
        StFormTemplate formTemplate = (StFormTemplate)args[0];

    }

    @Override
    public void applyAfter(Object[] args) {
        StFormTemplate formTemplate = (StFormTemplate)args[0];
        // Each call passes a different second argument, so both entries for this flow code are
        // removed.
        service.getFormService().removeFormTemplateCache(formTemplate.getFlowCode(),"");
        service.getFormService().removeFormTemplateCache(formTemplate.getFlowCode(),"isMobile");
    }

    @Override
    public void applyThrowing(Object[] args) {

    }
}
