/*
 * Registers a node strategy whose hooks are all empty: no template value is cached, the step state
 * is left as the caller set it, and nothing is written to Redis.
 */
package com.cloud.sa.flow.engine.engine.workflow.strategies;

import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.domain.entity.StInstance;
import com.cloud.sa.flow.commom.domain.entity.StInstanceBase;
import com.cloud.sa.flow.commom.domain.entity.StStep;
import com.cloud.sa.flow.commom.domain.virentity.ActivityNode;
import com.cloud.sa.flow.engine.engine.workflow.NodeStrategy;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

@Component
public class ScriptTaskNodeStrategy extends NodeStrategy {
    @Override
    public void cacheColor(JSONObject joData, StStep step, StInstance stInstance, String nodeId) {

    }


    /**
     * Because state is never set here, whether the flow stays or leaves rests wholly on the value
     * the caller passed in.
     */
    @Override
    public void cacheStep(List<String> participants, StInstance instance, ActivityNode activityNode, Integer stepIdNum, AtomicInteger state, boolean adjust) {

    }

    @Override
    public void cache(ActivityNode an, StInstanceBase instance, Integer estStep) {

    }
}
