/*
 * Fluent builder that accumulates fields on one StTaskitem through chained with-methods, each
 * returning the builder itself. build fills only the gaps: a UUID object id, creation, start and
 * receive times from the clock, the current user code as both originator and creator, and the
 * CREATE state. Unlike StStepBuilder, build makes no call into flow logic, so building a task item
 * only reads the user and the clock.
 */
package com.cloud.sa.flow.engine.core.builders;

import com.cloud.sa.flow.commom.common.system.StUserInfo;
import com.cloud.sa.flow.commom.common.utils.StString;
import com.cloud.sa.flow.commom.domain.entity.StTaskitem;
import com.cloud.sa.flow.commom.domain.virenum.TaskitemState;

import java.time.LocalDateTime;

/**
 * 流程执行项 构建器
 */
public class StTaskitemBuilder {
    /**
     * Single target shared by all setters; build hands back this reference, so later with-calls on
     * the same builder still change the returned task item.
     */
    private StTaskitem taskitem = new StTaskitem();

    public StTaskitemBuilder withOriginator(String originator) {
        taskitem.setOriginator(originator);
        return this;
    }

    public StTaskitemBuilder withParticipant(String participant) {
        taskitem.setParticipant(participant);
        return this;
    }

    public StTaskitemBuilder withFinisher(String finisher) {
        taskitem.setFinisher(finisher);
        return this;
    }

    public StTaskitemBuilder withState(Integer state) {
        taskitem.setState(state);
        return this;
    }

    public StTaskitemBuilder withFlowCode(String flowCode) {
        taskitem.setFlowCode(flowCode);
        return this;
    }

    public StTaskitemBuilder withFlowVersion(Integer flowVersion) {
        taskitem.setFlowVersion(flowVersion);
        return this;
    }

    public StTaskitemBuilder withActivityCode(String activityCode) {
        taskitem.setActivityCode(activityCode);
        return this;
    }

    public StTaskitemBuilder withActivityName(String activityName) {
        taskitem.setActivityName(activityName);
        return this;
    }

    public StTaskitemBuilder withInstanceid(String instanceid) {
        taskitem.setInstanceid(instanceid);
        return this;
    }

    public StTaskitemBuilder withBizObjectid(String bizObjectid) {
        taskitem.setBizObjectid(bizObjectid);
        return this;
    }

    public StTaskitemBuilder withStepid(Integer stepid) {
        taskitem.setStepid(stepid);
        return this;
    }

    public StTaskitemBuilder withFormCode(String formCode) {
        taskitem.setFormCode(formCode);
        return this;
    }

    public StTaskitemBuilder withReceiveTime(LocalDateTime receiveTime) {
        taskitem.setReceiveTime(receiveTime);
        return this;
    }

    public StTaskitemBuilder withStartTime(LocalDateTime startTime) {
        taskitem.setStartTime(startTime);
        return this;
    }

    public StTaskitemBuilder withFinishTime(LocalDateTime finishTime) {
        taskitem.setFinishTime(finishTime);
        return this;
    }

    public StTaskitemBuilder withDelegent(String delegent) {
        taskitem.setDelegent(delegent);
        return this;
    }

    public StTaskitemBuilder withForwarder(String forwarder) {
        taskitem.setForwarder(forwarder);
        return this;
    }

    public StTaskitemBuilder withItemType(String itemType) {
        taskitem.setItemType(itemType);
        return this;
    }

    public StTaskitemBuilder withObjectid(String objectid) {
        taskitem.setObjectid(objectid);
        return this;
    }

    public StTaskitemBuilder withCreateBy(String createBy) {
        taskitem.setCreateBy(createBy);
        return this;
    }

    public StTaskitemBuilder withCreateTime(LocalDateTime createTime) {
        taskitem.setCreateTime(createTime);
        return this;
    }

    public StTaskitemBuilder withUpdateBy(String updateBy) {
        taskitem.setUpdateBy(updateBy);
        return this;
    }

    public StTaskitemBuilder withUpdateTime(LocalDateTime updateTime) {
        taskitem.setUpdateTime(updateTime);
        return this;
    }

    /**
     * Defaults are written into the builder's own object in place, so a value set before build
     * always wins over its fallback.
     */
    public StTaskitem build() {
        if (StString.isEmpty(taskitem.getObjectid())) {
            taskitem.setObjectid(StString.getUUID());
        }
        // Each of the three timestamps calls LocalDateTime.now() separately, so when all are
        // defaulted they can differ slightly; pass them explicitly if they must be identical.
        if (taskitem.getCreateTime() == null) {
            taskitem.setCreateTime(LocalDateTime.now());
        }
        if (taskitem.getStartTime() == null) {
            taskitem.setStartTime(LocalDateTime.now());
        }
        if (taskitem.getReceiveTime() == null) {
            taskitem.setReceiveTime(LocalDateTime.now());
        }
        // A task item raised on another user's behalf keeps that originator only when
        // withOriginator supplied it; otherwise the current user becomes the originator.
        if (StString.isEmpty(taskitem.getOriginator())) { // 发起人
            taskitem.setOriginator(StUserInfo.getUserCode());
        }
        // Creator and originator fall back to the same user code, so an item built with neither
        // set records one user in both roles.
        if (StString.isEmpty(taskitem.getCreateBy())) { // 创建人
            taskitem.setCreateBy(StUserInfo.getUserCode());
        }
        // Null is the only trigger; any explicit state code is kept as given.
        if (taskitem.getState() == null) {
            taskitem.setState(TaskitemState.CREATE.getCode());
        }
        // Finisher, finish time, delegent, forwarder, item type and the update fields are never
        // defaulted and stay null unless their with-method was called.
        return taskitem;
    }

    /**
     * Returns a new builder each time, so separate task items never share a target object.
     */
    public static StTaskitemBuilder newBuilder() {
        return new StTaskitemBuilder();
    }
}
