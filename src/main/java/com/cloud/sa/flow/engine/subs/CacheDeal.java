package com.cloud.sa.flow.engine.subs;

import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.common.redis.StRedisCache;
import com.cloud.sa.flow.commom.domain.common.RedisKeys;
import com.cloud.sa.flow.commom.domain.entity.StStep;
import com.cloud.sa.flow.commom.domain.virentity.ActivityLine;
import com.cloud.sa.flow.commom.domain.virentity.ActivityNode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @description: 缓存基础类  封装主流缓存操作 方便调用
 */
@Component
public class CacheDeal {

    @Autowired
    private StRedisCache rd;

    /**
     * 获取缓存的临时 启动节点
     * @param flowCode
     * @param flowVersion
     * @return
     */
    public String getTempBeginNodeEntity(String flowCode, Integer flowVersion) {
        // The begin node is stored under the fixed suffix "InitWriteNode" for each flow code and
        // version. Reading it throws if the cached value is not a String.
        return rd.getCacheObject(RedisKeys.getTempBeginNodeEntity(flowCode,flowVersion,"InitWriteNode"));
    }

    /**
     * 获取缓存的临时 指定的点位信息
     * @param flowCode
     * @param flowVersion
     * @param nodeId
     * @return
     */
    public ActivityNode getTempNodeEntity(String flowCode, Integer flowVersion, String nodeId) {
        // All nodes of one template version share one hash, and the node id selects the field. A
        // missing field comes back as null.
        return rd.getCacheMapValue(RedisKeys.getTempNodeEntity(flowCode,flowVersion),nodeId);
    }


    /**
     * 获取缓存的临时 指定的线路信息
     * @param flowCode
     * @param flowVersion
     * @param lineId
     * @return
     */
    public ActivityLine getTempLineEntity(String flowCode, Integer flowVersion, String lineId) {
        return rd.getCacheMapValue(RedisKeys.getTempLineEntity(flowCode,flowVersion),lineId);
    }

    /**
     * 获取缓存的临时 的流程json信息
     * @param flowCode
     * @param flowVersion
     * @return
     */
    public JSONObject getFlowTempContent(String flowCode, Integer flowVersion) {
        return (JSONObject) rd.get(RedisKeys.getFlowTempContent(flowCode,flowVersion)) ;
    }

    /**
     * 获取缓存的实例中 的 步骤信息
     * @param instanceid
     * @param nodeId   --- 点位
     * @return
     */
    public StStep getInstanceStepMap(String instanceid, String nodeId) {
        // Steps are hashed per instance rather than per template, with the node id as the field.
        return rd.getCacheMapValue(RedisKeys.getInstanceStepMap(instanceid),nodeId);
    }


}
