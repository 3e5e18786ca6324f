/*
 * Reads and writes st_instance rows through MyBatis-Plus, and produces sequence numbers by handing
 * the flow's menu entry to EngineUtils.
 */
package com.cloud.sa.flow.commom.service.flow;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.cloud.sa.flow.commom.domain.entity.StInstance;
import com.cloud.sa.flow.commom.domain.mapper.StInstanceMapper;
import com.cloud.sa.flow.commom.service.StMenuService;
import com.cloud.sa.flow.engine.engine.utils.EngineUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 流程实例
 */
@Service
public class StInstanceService {
    @Autowired
    StInstanceMapper instanceMapper;
    @Autowired
    StMenuService menuService;
    @Autowired
    EngineUtils engineUtils;

    /**
     * 取下一个流水号（与新建实例相同的规则，计数器加一）
     */
    public String getGetSequenceNo(String flowCode) {
        // The menu row is fetched by flow code on every call and passed with that code to
        // GetSequenceNo, which builds the number.
        return engineUtils.GetSequenceNo(flowCode, menuService.getStFlowMenuByFlowCode(flowCode));
    }

    public StInstance getStInstance(String instanceId) {
        return instanceMapper.selectById(instanceId);
    }

    public StInstance getStInstanceByBizobjectId(String bizObjectId) {
        LambdaQueryWrapper<StInstance> wrapper = new LambdaQueryWrapper<>();
        // LIMIT 1 keeps selectOne to one row even if several instances share the business object;
        // no ordering is set, so which one comes back depends on the database.
        wrapper.eq(StInstance::getBizObjectid, bizObjectId).last("LIMIT 1");
        return instanceMapper.selectOne(wrapper);
    }

    public void istStInstance(StInstance instance) {
        instanceMapper.insert(instance);
    }

    public void updateStInstance(StInstance instance) {
        instanceMapper.updateById(instance);
    }
}
