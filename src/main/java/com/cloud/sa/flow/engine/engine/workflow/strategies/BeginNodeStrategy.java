/*
 * Strategy for the start node. Colouring always shows it finished and writes a single view list
 * entry named 开始 at step 0, marked finished, under the instance's view list key. The step and
 * cache hooks do nothing, so a start node creates no task items, records no estimated step and
 * never changes the step state.
 */
package com.cloud.sa.flow.engine.engine.workflow.strategies;

import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.common.redis.StRedisCache;
import com.cloud.sa.flow.commom.domain.common.RedisKeys;
import com.cloud.sa.flow.commom.domain.entity.StInstance;
import com.cloud.sa.flow.commom.domain.entity.StInstanceBase;
import com.cloud.sa.flow.commom.domain.entity.StStep;
import com.cloud.sa.flow.commom.domain.virentity.ActivityNode;
import com.cloud.sa.flow.commom.domain.virentity.ViewList;
import com.cloud.sa.flow.commom.domain.virenum.NodeColorType;
import com.cloud.sa.flow.engine.engine.workflow.NodeStrategy;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BeginNodeStrategy extends NodeStrategy {
    @Autowired
    StRedisCache rd;

    @Override
    public void cacheColor(JSONObject joData, StStep step, StInstance stInstance, String nodeId) {
        // The colour ignores both step and instance, so the start node shows as finished even when
        // step is null.
        joData.put("steped", NodeColorType.FINISH.getCode());
        // 缓存视图列表，缓存开始节点（主流程用）
        String viewListKey = RedisKeys.getViewList(stInstance.getObjectid());
        ViewList viewList = new ViewList();
        viewList.setNodeName("开始");
        viewList.setSystemTime(System.nanoTime());
        viewList.setStep(0);
        viewList.setFinish(true);
        rd.setCacheList(viewListKey, Collections.singletonList(viewList));
    }

    @Override
    public void cacheStep(List<String> participants, StInstance instance, ActivityNode activityNode, Integer stepIdNum, AtomicInteger stepState, boolean adjust) {
    }

    @Override
    public void cache(ActivityNode an, StInstanceBase instance, Integer estStep) {
    }
}
