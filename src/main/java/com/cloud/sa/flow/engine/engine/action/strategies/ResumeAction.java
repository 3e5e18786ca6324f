/*
 * After a flow template is saved or published, evicts the cached template content, line entities
 * and node entities for that template's flow code and version, but only when args[0] is "1"; the
 * before and failure hooks do nothing.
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
 * 发布
 */
@Component
public class ResumeAction extends ActionStrategy {
    @Autowired
    StFlowService service;

    @Autowired
    StRedisCache rd;


    @Override
    public void applyBefore(Object[] args) {

    }

    @Override
    public void applyAfter(Object[] args) {
        String saveOrResume = (String)args[0];
        // Comparing from the literal side tolerates a null args[0]; any value other than "1"
        // leaves the cache untouched and args[1] is never read.
        if("1".equals(saveOrResume)){
            //删除发布的模板缓存
            StFlowTemplate stFlowTemplate = (StFlowTemplate)args[1];
            // All three keys use the same flow code and version, so only that template version is
            // evicted and entries of other versions stay.
            rd.deleteObject(RedisKeys.getFlowTempContent(stFlowTemplate.getFlowCode(),stFlowTemplate.getVersion()));
            rd.deleteObject(RedisKeys.getTempLineEntity(stFlowTemplate.getFlowCode(),stFlowTemplate.getVersion()));
            rd.deleteObject(RedisKeys.getTempNodeEntity(stFlowTemplate.getFlowCode(),stFlowTemplate.getVersion()));
            return;
        }
    }

    @Override
    public void applyThrowing(Object[] args) {

    }
}
