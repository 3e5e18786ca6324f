/*
 * Exposes an HTTP endpoint that submits a task as the task's own participant. autoSubmit loads the
 * task, looks up the participant's user record, and puts the participant's code and name into
 * StUserInfo's thread-locals before calling StFlowService.Submit. On every path the finally block
 * removes both values, so a pooled request thread never carries this identity into its next
 * request. A non-empty message from Submit, or a SubmitCheckException, becomes an error result;
 * otherwise the result is success.
 */
package com.cloud.sa.flow.engine.controller;

import com.cloud.sa.flow.commom.common.model.StCodeMsg;
import com.cloud.sa.flow.commom.common.model.StResult;
import com.cloud.sa.flow.commom.common.system.StUserInfo;
import com.cloud.sa.flow.commom.common.utils.StString;
import com.cloud.sa.flow.commom.domain.entity.StTaskitem;
import com.cloud.sa.flow.commom.domain.virentity.FlowEnteredParam;
import com.cloud.sa.flow.commom.domain.virentity.StUser;
import com.cloud.sa.flow.engine.service.StFlowService;
import com.cloud.sa.flow.engine.subs.Exceptions.SubmitCheckException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 流程实例接口
 */
@RestController
@RequestMapping("/bpm/core/instance")
public class InstanceController {

    @Autowired
    StFlowService flowService;

    /**
     * 以任务自己的参与人身份自动提交任务（子流程自动提交调用）
     */
    @PostMapping("/autosubmit")
    public StResult autoSubmit(@RequestBody FlowEnteredParam flowEnteredParam) {
        try {
            StTaskitem taskitem = flowService.getStTaskitem(flowEnteredParam.getTaskid());
            // A missing task returns before any identity is set; the removals in finally are then
            // harmless no-ops.
            if (taskitem == null) {
                return StResult.error(StCodeMsg.NOT_FIND_DATA, "任务不存在");
            }
            StUser user = flowService.getOrganizeService().GetUserByCode(taskitem.getParticipant());
            // The identity has to be in place before Submit runs, so that work inside it sees the
            // participant as the current user.
            StUserInfo.threadLocalValueUserCode.set(taskitem.getParticipant());
            // A participant code with no user record still submits, with a null user name.
            StUserInfo.threadLocalValueUserName.set(user == null ? null : user.getUserName());
            String errorMessage = flowService.Submit(flowEnteredParam);
            return StString.isEmpty(errorMessage) ? StResult.success() : StResult.error(StCodeMsg.SERVER_EXCEPTION, errorMessage);
        } catch (SubmitCheckException e) {
            return StResult.error(StCodeMsg.SERVER_EXCEPTION, e.getMessage());
        } finally {
            StUserInfo.threadLocalValueUserCode.remove();
            StUserInfo.threadLocalValueUserName.remove();
        }
    }
}
