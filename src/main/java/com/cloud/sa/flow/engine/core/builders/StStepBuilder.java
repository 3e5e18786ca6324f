/*
 * Fluent builder that fills one StStep through chained with-methods, each returning the builder.
 * build then supplies defaults only for fields still unset: a UUID object id, the current time,
 * the current user code as creator, the STAY state and the UN_DEAL approval. Before returning the
 * step, build calls NodeLogic.stepOff with the step's instance id.
 */
package com.cloud.sa.flow.engine.core.builders;

import com.cloud.sa.flow.commom.common.system.StUserInfo;
import com.cloud.sa.flow.commom.common.utils.StString;
import com.cloud.sa.flow.commom.domain.entity.StStep;
import com.cloud.sa.flow.commom.domain.virenum.StepApproval;
import com.cloud.sa.flow.commom.domain.virenum.StepState;
import com.cloud.sa.flow.engine.mop.flow.NodeLogic;

import java.time.LocalDateTime;

/**
 * 流程步骤 构建器
 */
public class StStepBuilder {
    /**
     * One step per builder: build returns this same object, so further with-calls or a second
     * build on the same builder mutate the step already handed out.
     */
    private StStep step = new StStep();

    public StStepBuilder withStepId(Integer stepId) {
        step.setStepid(stepId);
        return this;
    }

    public StStepBuilder withNodeId(String nodeId) {
        step.setNodeid(nodeId);
        return this;
    }

    public StStepBuilder withInstanceId(String instanceId) {
        step.setInstanceid(instanceId);
        return this;
    }

    public StStepBuilder withBizObjectId(String bizObjectId) {
        step.setBizObjectid(bizObjectId);
        return this;
    }

    public StStepBuilder withState(Integer state) {
        step.setState(state);
        return this;
    }

    public StStepBuilder withApproval(Integer approval) {
        step.setApproval(approval);
        return this;
    }

    public StStepBuilder withActivityCode(String activityCode) {
        step.setActivityCode(activityCode);
        return this;
    }

    public StStepBuilder withActivityName(String activityName) {
        step.setActivityName(activityName);
        return this;
    }

    public StStepBuilder withFinishTime(LocalDateTime finishTime) {
        step.setFinishTime(finishTime);
        return this;
    }

    public StStepBuilder withObjectid(String objectid) {
        step.setObjectid(objectid);
        return this;
    }

    public StStepBuilder withCreateBy(String createBy) {
        step.setCreateBy(createBy);
        return this;
    }

    public StStepBuilder withCreateTime(LocalDateTime createTime) {
        step.setCreateTime(createTime);
        return this;
    }

    public StStepBuilder withUpdateBy(String updateBy) {
        step.setUpdateBy(updateBy);
        return this;
    }

    public StStepBuilder withUpdateTime(LocalDateTime updateTime) {
        step.setUpdateTime(updateTime);
        return this;
    }

    public StStep build() {
        if (StString.isEmpty(step.getObjectid())) {
            step.setObjectid(StString.getUUID());
        }
        if (step.getCreateTime() == null) {
            step.setCreateTime(LocalDateTime.now());
        }
        if (StString.isEmpty(step.getCreateBy())) {
            step.setCreateBy(StUserInfo.getUserCode());
        }
        // Only null triggers the fallback; any state or approval code passed through withState or
        // withApproval is kept unchanged.
        if (step.getState() == null) {
            step.setState(StepState.STAY.getCode());
        }
        if (step.getApproval() == null) {
            step.setApproval(StepApproval.UN_DEAL.getCode());
        }
        // Runs on every build call, after the defaults are set; the id passed is whatever
        // withInstanceId supplied, or null if it was never called.
        NodeLogic.stepOff(step.getInstanceid());
        // Step id, node id, activity fields, finish time and update fields get no default and stay
        // null unless their with-method was called.
        return step;
    }

    /**
     * Each call yields a fresh builder with its own new StStep.
     */
    public static StStepBuilder newBuilder() {
        return new StStepBuilder();
    }
}
