/*
 * Builds the engine's two strategy registries as Spring beans. Spring injects every action and
 * node strategy bean as a parameter, and each factory method fills the map of a fresh
 * ActionStrategyDeal or NodeStrategyDeal. Actions are keyed by the ActionType constant itself,
 * while nodes are keyed by NodeType's code, so look-ups must use the matching key kind. A new
 * action or node type needs both a new parameter and a put here; a type left out simply has no
 * entry in the map.
 */
package com.cloud.sa.flow.engine.core;

import com.cloud.sa.flow.commom.domain.virenum.ActionType;
import com.cloud.sa.flow.commom.domain.virenum.NodeType;
import com.cloud.sa.flow.engine.engine.action.strategies.*;
import com.cloud.sa.flow.engine.engine.workflow.strategies.*;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 按行为类型与节点类型登记处理策略
 */
@Configuration
public class StrategyDealConfig {

    /**
     * Spring resolves each parameter by type; if any strategy bean is missing, the context fails
     * to start instead of producing a partial map.
     */
    @Bean
    public ActionStrategyDeal actionStrategyDeal(SubmitAction submit, SaveAction save, AutoSaveAction autoSave,
                                                 RetrieveAction retrieve, RejectAction reject, RejectToSpecifyAction rejectToSpecify,
                                                 AdjustAction adjust, FinishAcion finish, CancelAction cancel, ExceptionAcion exception,
                                                 ViewFlowAction viewFlow, FormLoadAction formLoad, FormTemplateLoadAction formTemplateLoad,
                                                 PublishFlowAction publishFlow, PublishFormAction publishForm) {
        // The map is reached through the getter and filled in place, so the returned instance
        // holds every registration below.
        ActionStrategyDeal deal = new ActionStrategyDeal();
        deal.getActionStrategyMap().put(ActionType.SUBMIT, submit);
        deal.getActionStrategyMap().put(ActionType.SAVE, save);
        deal.getActionStrategyMap().put(ActionType.AUTO_SAVE, autoSave);
        deal.getActionStrategyMap().put(ActionType.RETRIEVE, retrieve);
        deal.getActionStrategyMap().put(ActionType.REJECT, reject);
        // REJECT_SPECIFY has its own strategy, separate from the plain REJECT entry above.
        deal.getActionStrategyMap().put(ActionType.REJECT_SPECIFY, rejectToSpecify);
        deal.getActionStrategyMap().put(ActionType.ADJUST, adjust);
        deal.getActionStrategyMap().put(ActionType.FINISH, finish);
        deal.getActionStrategyMap().put(ActionType.CANCEL, cancel);
        deal.getActionStrategyMap().put(ActionType.EXCEPTION, exception);
        deal.getActionStrategyMap().put(ActionType.VIEW_FLOW, viewFlow);
        deal.getActionStrategyMap().put(ActionType.FORM_LOAD, formLoad);
        deal.getActionStrategyMap().put(ActionType.FORM_TEMPLATE_LOAD, formTemplateLoad);
        deal.getActionStrategyMap().put(ActionType.PUBLISH_FLOW, publishFlow);
        deal.getActionStrategyMap().put(ActionType.PUBLISH_FORM, publishForm);
        return deal;
    }

    @Bean
    public NodeStrategyDeal nodeStrategyDeal(BeginNodeStrategy begin, WriteNodeStrategy write, AuditNodeStrategy audit,
                                             CirculateNodeStrategy circulate, EventNodeStrategy event, ChildFlowNodeStrategy childFlow,
                                             LinkPointNodeStrategy linkPoint, LineNodeStrategy line, EndNodeStrategy end) {
        // Keys here are codes, not enum constants, so a look-up that starts from a cell's nodeType
        // text must use that same code form.
        NodeStrategyDeal deal = new NodeStrategyDeal();
        deal.getStrategyMap().put(NodeType.BEGIN.getCode(), begin);
        deal.getStrategyMap().put(NodeType.WRITE.getCode(), write);
        deal.getStrategyMap().put(NodeType.AUDIT.getCode(), audit);
        deal.getStrategyMap().put(NodeType.CIRCULATE.getCode(), circulate);
        deal.getStrategyMap().put(NodeType.EVENT.getCode(), event);
        deal.getStrategyMap().put(NodeType.CHILDFLOW.getCode(), childFlow);
        deal.getStrategyMap().put(NodeType.LINKPOINT.getCode(), linkPoint);
        // Lines are registered in the same registry as nodes, so edges are dispatched through this
        // map too.
        deal.getStrategyMap().put(NodeType.LINE.getCode(), line);
        deal.getStrategyMap().put(NodeType.END.getCode(), end);
        return deal;
    }
}
