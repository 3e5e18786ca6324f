/*
 * Queries and updates st_taskitem rows for an instance, filtering by TaskitemState codes. Tasks
 * point to their step through instanceid and stepid, and to the task whose submission created them
 * through sourceTaskId. Several reads use custom mapper queries that receive the APPROVED and
 * REJECT codes together with the literal "Task2", and the adjust update cancels a node's open
 * tasks.
 */
package com.cloud.sa.flow.commom.service.flow;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.cloud.sa.flow.commom.common.system.StUserInfo;
import com.cloud.sa.flow.commom.common.utils.StString;
import com.cloud.sa.flow.commom.domain.entity.StTaskitem;
import com.cloud.sa.flow.commom.domain.mapper.StTaskitemMapper;
import com.cloud.sa.flow.commom.domain.virentity.FormLoadTemplate;
import com.cloud.sa.flow.commom.domain.virentity.TaskItemDisplay;
import com.cloud.sa.flow.commom.domain.virentity.ViewListPassed;
import com.cloud.sa.flow.commom.domain.virenum.TaskitemState;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 任务项
 */
@Service
public class StTaskItemService {
    @Autowired
    StTaskitemMapper taskitemMapper;

    /**
     * 删除任务
     *
     * @param ids 以 "','" 连接的任务ID
     */
    public void deleteTaskById(String ids) {
        // The separator is the three characters ',' so an id list written for a SQL IN clause,
        // such as "a','b", splits into [a, b].
        List<String> idList = Arrays.asList(StString.split(ids, "','"));
        // An empty list returns before the wrapper is built, so no delete is issued.
        if (idList.isEmpty()) {
            return;
        }
        LambdaQueryWrapper<StTaskitem> wrapper = new LambdaQueryWrapper<>();
        wrapper.in(StTaskitem::getObjectid, idList);
        taskitemMapper.delete(wrapper);
    }

    public List<StTaskitem> getCurStepStTaskitem(String instanceId, Integer stepid) {
        LambdaQueryWrapper<StTaskitem> wrapper = new LambdaQueryWrapper<>();
        // Returns every task of one step, with no state filter.
        wrapper.eq(StTaskitem::getInstanceid, instanceId).eq(StTaskitem::getStepid, stepid);
        return taskitemMapper.selectList(wrapper);
    }

    /**
     * 任务的流程编码、版本和所在步骤的节点ID
     */
    public FormLoadTemplate getFormLoadTemplate(String taskId) {
        return taskitemMapper.getFormLoadTemplate(taskId);
    }

    /**
     * 填写节点之外已处理（通过、打回）的任务，带步骤号、节点ID、活动编码和名称
     */
    public List<ViewListPassed> getLastApprovalInformation(String instanceId) {
        // Passes the same arguments as getLastOperation: APPROVED (2), REJECT (3) and "Task2" go
        // to the mapper query.
        return taskitemMapper.getLastApprovalInformation(instanceId, TaskitemState.APPROVED.getCode(), TaskitemState.REJECT.getCode(), "Task2");
    }

    /**
     * 上一个动作：填写节点之外最新一个已处理（通过、打回）的任务，键 nodeid、state；没有时为 null
     */
    public Map<String, Object> getLastOperation(String instanceId) {
        return taskitemMapper.getLastOperation(instanceId, TaskitemState.APPROVED.getCode(), TaskitemState.REJECT.getCode(), "Task2");
    }

    /**
     * 业务对象最新的任务ID
     */
    public String getLastTaskId(String bizObjectId) {
        LambdaQueryWrapper<StTaskitem> wrapper = new LambdaQueryWrapper<>();
        // Only objectid is selected; ordering by stepid, then by creation time, picks the newest
        // task of the latest step, and no task gives null.
        wrapper.select(StTaskitem::getObjectid)
                .eq(StTaskitem::getBizObjectid, bizObjectId)
                .orderByDesc(StTaskitem::getStepid)
                .orderByDesc(StTaskitem::getCreateTime)
                .last("LIMIT 1");
        StTaskitem taskitem = taskitemMapper.selectOne(wrapper);
        return taskitem == null ? null : taskitem.getObjectid();
    }

    /**
     * 已通过任务的参与人
     */
    public List<String> getParticipantPassed(String instanceId) {
        return taskitemMapper.getParticipantPassed(instanceId, TaskitemState.APPROVED.getCode());
    }

    public StTaskitem getStTaskitem(String taskId) {
        return taskitemMapper.selectById(taskId);
    }

    public List<TaskItemDisplay> getStTaskitemListByInstanceid(String instanceId) {
        return taskitemMapper.getStTaskitemListByInstanceid(instanceId);
    }

    public List<StTaskitem> getTaskItemByInstanceId(String instanceId) {
        LambdaQueryWrapper<StTaskitem> wrapper = new LambdaQueryWrapper<>();
        // Sorted by ascending stepid only; tasks within one step come back in no set order.
        wrapper.eq(StTaskitem::getInstanceid, instanceId).orderByAsc(StTaskitem::getStepid);
        return taskitemMapper.selectList(wrapper);
    }

    /**
     * 由该任务提交生成的后续任务
     */
    public List<StTaskitem> getTaskitemBySourceTaskId(String taskId) {
        LambdaQueryWrapper<StTaskitem> wrapper = new LambdaQueryWrapper<>();
        // Matches tasks whose sourceTaskId equals this id; an empty list means the task created
        // none.
        wrapper.eq(StTaskitem::getSourceTaskId, taskId);
        return taskitemMapper.selectList(wrapper);
    }

    public void istStTaskitem(StTaskitem taskitem) {
        taskitemMapper.insert(taskitem);
    }

    public void updateStTaskitem(StTaskitem taskitem) {
        taskitemMapper.updateStTaskitem(taskitem);
    }

    /**
     * 调整前：该节点未处理（新建、已查看）的任务置为取消
     */
    public void updateTaskItemForAdjust(String instanceId, String activityCode) {
        LambdaUpdateWrapper<StTaskitem> wrapper = new LambdaUpdateWrapper<>();
        // Only CREATE (0) and VIEWED (1) tasks of the node become CANCEL (4); APPROVED and REJECT
        // tasks keep their state.
        wrapper.set(StTaskitem::getState, TaskitemState.CANCEL.getCode())
                .set(StTaskitem::getUpdateBy, StUserInfo.getUserCode())
                .set(StTaskitem::getUpdateTime, LocalDateTime.now())
                .eq(StTaskitem::getInstanceid, instanceId)
                .eq(StTaskitem::getActivityCode, activityCode)
                .in(StTaskitem::getState, TaskitemState.CREATE.getCode(), TaskitemState.VIEWED.getCode());
        // With a null entity, only the columns set in the wrapper are written.
        taskitemMapper.update(null, wrapper);
    }
}
