/*
 * After an instance finishes, clears its per-run cache data and records an end-of-flow log entry;
 * the instance id is the first argument.
 */
package com.cloud.sa.flow.engine.engine.action.strategies;

import com.cloud.sa.flow.engine.engine.action.ActionStrategy;
import com.cloud.sa.flow.engine.engine.utils.LogsUtils;
import com.cloud.sa.flow.engine.service.StFlowService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FinishAcion extends ActionStrategy {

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
        String instanceId = ((String) args[0]);
        // Only the caches keyed by this instance are removed; the template caches for its flow
        // version stay in place for other instances.
        removeInstanceCacheData(instanceId);
        // 添加日志
        logsUtils.addLogs(instanceId, null, "结束流程");
    }

    @Override
    public void applyThrowing(Object[] args) {
    }
}
