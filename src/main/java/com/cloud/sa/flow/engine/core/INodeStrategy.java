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
    void cacheColor(JSONObject operation, StStep lastStep, StInstance instance, String color);

    /**
     * 缓存 步骤
     */
    void cacheStep(List<String> nodeIds, StInstance instance, ActivityNode activityNode, Integer currentNodeStepid, AtomicInteger countSeq, boolean useNodeTemplate);

    /**
     * 缓存 步骤模板数据
     */
    void cacheNodeTemplateValue(JSONObject operation, StStep lastStep, StInstance instance, String nodeCode, boolean close);

    /**
     * 缓存 环节参与者数据
     * @param node     节点定义
     * @param instance 流程实例
     */
    void cache(ActivityNode node, StInstanceBase instance, Integer dispatchparticipant);

}
