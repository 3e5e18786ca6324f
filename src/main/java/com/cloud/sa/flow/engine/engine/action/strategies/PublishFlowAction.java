/*
 * When args[0] equals "1", deletes the Redis content, line entity and node entity entries for the
 * flow template in args[1]. Each key is built from the template's flow code and version. Any other
 * value, including null, leaves the cache as it is, and applyBefore and applyThrowing are empty.
 */
package com.cloud.sa.flow.engine.engine.action.strategies;

import com.cloud.sa.flow.commom.common.redis.StRedisCache;
import com.cloud.sa.flow.commom.domain.common.RedisKeys;
import com.cloud.sa.flow.commom.domain.entity.StFlowTemplate;
import com.cloud.sa.flow.engine.engine.action.ActionStrategy;
import com.cloud.sa.flow.engine.service.StFlowService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 描述:流程发布策略
 */
@Component
public class PublishFlowAction extends ActionStrategy {
    @Autowired
    StFlowService service;
    @Autowired
    StRedisCache rd;
    @Override
    public void applyBefore(Object[] args) {

    }

    @Override
    public void applyAfter(Object[] args) {
        String saveOrPublish = (String) args[0];
        // The literal goes first, so a null args[0] fails the test cleanly. args[1] is cast to
        // StFlowTemplate only inside this branch.
        if ("1".equals(saveOrPublish)){
            StFlowTemplate stFlowTemplate = (StFlowTemplate) args[1];
            rd.deleteObject(RedisKeys.getFlowTempContent(stFlowTemplate.getFlowCode(), stFlowTemplate.getVersion()));
            rd.deleteObject(RedisKeys.getTempLineEntity(stFlowTemplate.getFlowCode(), stFlowTemplate.getVersion()));
            rd.deleteObject(RedisKeys.getTempNodeEntity(stFlowTemplate.getFlowCode(), stFlowTemplate.getVersion()));
        }
    }

    @Override
    public void applyThrowing(Object[] args) {

    }
}
