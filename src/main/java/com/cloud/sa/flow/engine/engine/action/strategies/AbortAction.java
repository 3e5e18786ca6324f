/*
 * Prepares cache data before an abort and tears it down afterwards, for the flow instance whose id
 * is the first argument.
 */
package com.cloud.sa.flow.engine.engine.action.strategies;

import com.cloud.sa.flow.commom.common.utils.StString;
import com.cloud.sa.flow.commom.domain.entity.StInstance;
import com.cloud.sa.flow.engine.engine.action.ActionStrategy;
import com.cloud.sa.flow.engine.mop.flow.NodeLogic;
import com.cloud.sa.flow.engine.service.StFlowService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AbortAction extends ActionStrategy {

    @Autowired
    StFlowService service;

    @Override
    public void applyBefore(Object[] args) {
        // An empty id skips all preparation.
        String instanceId = ((String) args[0]);
        if (StString.isEmpty(instanceId)) {
            return;
        }
        StInstance instance = service.getStInstance(instanceId);
        // 数据初始化
        if (!StString.isEmpty(instanceId)) {
            NodeLogic.initViewFlowData(instanceId);
        }

        // The template must be cached before initInstanceCacheData, whose forward walk reads the
        // template node and line maps and throws on a missing node.
        initTemplateFlow(instance);
        initInstanceCacheData(instance);
        // 将角色信息存入redis
        service.InitPersistAll(instance.getFlowCode(), instance.getBizObjectid());
    }

    @Override
    public void applyAfter(Object[] args) {
        // 清理数据
        String instanceId = ((String) args[0]);
        if (!StString.isEmpty(instanceId)) {
            // Only the view flow data is cleared; the instance caches built in applyBefore stay in
            // Redis.
            NodeLogic.clearViewFlowData(instanceId);
        }
    }

    @Override
    public void applyThrowing(Object[] args) {
    }
}
