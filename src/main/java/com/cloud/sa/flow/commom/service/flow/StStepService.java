/*
 * Queries and updates an instance's st_step rows using StepState codes: STAY marks where the
 * instance currently is, LEAVE marks steps it has left. getInstanceCurNodeCode reads the newest
 * STAY step, and updateStepForAdjust moves a node's STAY steps to LEAVE so that node is no longer
 * reported as current after an adjustment. Within an instance, steps are identified by their
 * integer stepid.
 */
package com.cloud.sa.flow.commom.service.flow;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.cloud.sa.flow.commom.common.system.StUserInfo;
import com.cloud.sa.flow.commom.common.utils.StString;
import com.cloud.sa.flow.commom.domain.entity.StStep;
import com.cloud.sa.flow.commom.domain.mapper.StStepMapper;
import com.cloud.sa.flow.commom.domain.virenum.StepState;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 实例步骤
 */
@Service
public class StStepService {
    @Autowired
    StStepMapper stepMapper;

    /**
     * 删除实例的若干步骤
     *
     * @param stepIds 逗号分隔的步骤号，如 "3,4"
     */
    public void deleteByStepid(String instanceId, String stepIds) {
        // Blank pieces are dropped after trimming, so " 3, ,4" becomes [3, 4]; a non-numeric piece
        // makes Integer.valueOf throw NumberFormatException before anything is deleted.
        List<Integer> ids = Arrays.stream(StString.split(stepIds, ","))
                .map(String::trim).filter(StString::isNotEmpty).map(Integer::valueOf)
                .collect(Collectors.toList());
        // With no ids left, no delete is issued at all.
        if (ids.isEmpty()) {
            return;
        }
        LambdaQueryWrapper<StStep> wrapper = new LambdaQueryWrapper<>();
        // Both conditions apply, so only steps of this instance with the listed numbers are
        // removed.
        wrapper.eq(StStep::getInstanceid, instanceId).in(StStep::getStepid, ids);
        stepMapper.delete(wrapper);
    }

    /**
     * 实例当前节点编码：最新一个停留步骤的活动编码
     */
    public String getInstanceCurNodeCode(String instanceId) {
        LambdaQueryWrapper<StStep> wrapper = new LambdaQueryWrapper<>();
        // Descending stepid with LIMIT 1 picks the newest STAY step; when several STAY steps exist
        // only that one counts, and when none exist the method returns null.
        wrapper.eq(StStep::getInstanceid, instanceId)
                .eq(StStep::getState, StepState.STAY.getCode())
                .orderByDesc(StStep::getStepid)
                .last("LIMIT 1");
        StStep step = stepMapper.selectOne(wrapper);
        return step == null ? null : step.getActivityCode();
    }

    /**
     * 最大步骤号，没有步骤时为 0
     */
    public Integer getMaxStepId(String instanceId) {
        return stepMapper.getMaxStepId(instanceId);
    }

    public List<StStep> getStepByInstanceid(String instanceId) {
        LambdaQueryWrapper<StStep> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(StStep::getInstanceid, instanceId).orderByAsc(StStep::getStepid);
        return stepMapper.selectList(wrapper);
    }

    public StStep getStepByInstanceIdAndStepId(String instanceId, Integer stepid) {
        return getStStep(instanceId, stepid);
    }

    public StStep getStStep(String instanceId, Integer stepid) {
        LambdaQueryWrapper<StStep> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(StStep::getInstanceid, instanceId).eq(StStep::getStepid, stepid).last("LIMIT 1");
        return stepMapper.selectOne(wrapper);
    }

    public void istStStep(StStep step) {
        stepMapper.insert(step);
    }

    /**
     * 调整前：该节点仍停留的步骤置为离开
     */
    public void updateStepForAdjust(String instanceId, String activityCode) {
        LambdaUpdateWrapper<StStep> wrapper = new LambdaUpdateWrapper<>();
        // update(null, wrapper) writes only the set columns, stamping the current user and time;
        // steps already in LEAVE or EXCEPTION keep their state.
        wrapper.set(StStep::getState, StepState.LEAVE.getCode())
                .set(StStep::getUpdateBy, StUserInfo.getUserCode())
                .set(StStep::getUpdateTime, LocalDateTime.now())
                .eq(StStep::getInstanceid, instanceId)
                .eq(StStep::getActivityCode, activityCode)
                .eq(StStep::getState, StepState.STAY.getCode());
        stepMapper.update(null, wrapper);
    }

    public void updateStStep(StStep step) {
        stepMapper.updateStStep(step);
    }
}
