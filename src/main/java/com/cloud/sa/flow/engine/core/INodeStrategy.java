package com.cloud.sa.flow.engine.core;

import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.domain.entity.StInstance;
import com.cloud.sa.flow.commom.domain.entity.StInstanceBase;
import com.cloud.sa.flow.commom.domain.entity.StStep;
import com.cloud.sa.flow.commom.domain.virentity.ActivityNode;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 环节插入扩展点
 */
public interface INodeStrategy {

    /**
     * 缓存 步骤颜色数据
     */
    void cacheColor(JSONObject joData, StStep step, StInstance stInstance, String nodeId);

    /**
     * 缓存 步骤
     */
    void cacheStep(List<String> participants, StInstance instance, ActivityNode activityNode, Integer stepIdNum, AtomicInteger stepState, boolean adjust);

    /**
     * 缓存 步骤模板数据
     */
    void cacheNodeTemplateValue(JSONObject joData, StStep step, StInstance stInstance, String nodeId, boolean isHaveParticipant);

    /**
     * 缓存 环节参与者数据
     * @param an       节点定义
     * @param instance 流程实例
     */
    void cache(ActivityNode an, StInstanceBase instance, Integer estStep);

}
