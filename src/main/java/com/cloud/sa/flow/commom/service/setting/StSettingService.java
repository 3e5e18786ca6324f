/*
 * Gathers small services the flow engine needs from four mappers: a business action's name and
 * URL, exception records, and sequence-number settings. FlowCommonExceptionRecord feeds
 * insertException with the innermost cause's message and the full stack trace from
 * StExceptionUtil. Every record is stamped with the StUserInfo user and the current time. Sequence
 * numbering is split across calls: the global setting and the current number are read here, and
 * the SQL that creates or advances the number is run through getSqlValue.
 */
package com.cloud.sa.flow.commom.service.setting;

import com.cloud.sa.flow.commom.common.system.StUserInfo;
import com.cloud.sa.flow.commom.domain.entity.StFlowExceptional;
import com.cloud.sa.flow.commom.domain.entity.setting.StSequence;
import com.cloud.sa.flow.commom.domain.mapper.StCommonMapper;
import com.cloud.sa.flow.commom.domain.mapper.StEventAdditiveMapper;
import com.cloud.sa.flow.commom.domain.mapper.StFlowExceptionalMapper;
import com.cloud.sa.flow.commom.domain.mapper.StSequenceMapper;
import com.cloud.sa.flow.engine.core.StExceptionUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

/**
 * 流程设置：业务动作、异常记录、单号
 */
@Service
public class StSettingService {
    @Autowired
    StEventAdditiveMapper eventAdditiveMapper;
    @Autowired
    StFlowExceptionalMapper flowExceptionalMapper;
    @Autowired
    StSequenceMapper sequenceMapper;
    @Autowired
    StCommonMapper commonMapper;

    /**
     * 业务动作的名称与地址（键 eventName、url），动作不存在时为空 Map
     */
    public Map<String, String> selectEventUrl(Integer id) {
        Map<String, String> eventMap = eventAdditiveMapper.selectEventUrl(id);
        // A missing action gives an empty map, so a caller can call get("url") without a null
        // check and simply receive null.
        return eventMap == null ? new HashMap<>() : eventMap;
    }

    /**
     * 记录流程异常（状态 0 未处理）
     */
    public void insertException(String instanceId, String nodeId, String eventName, String message, String detail) {
        StFlowExceptional flowExceptional = new StFlowExceptional();
        flowExceptional.setInstanceId(instanceId);
        flowExceptional.setNodeId(nodeId);
        flowExceptional.setEventName(eventName);
        flowExceptional.setMessage(message);
        flowExceptional.setDetail(detail);
        flowExceptional.setState("0");
        // The creator comes from StUserInfo at write time, not from any argument;
        // InstanceController.autoSubmit sets that user before it submits.
        flowExceptional.setCreateBy(StUserInfo.getUserCode());
        flowExceptional.setCreateTime(LocalDateTime.now());
        flowExceptionalMapper.insert(flowExceptional);
    }

    /**
     * 记录一般异常：objectId 为相关对象（实例或待办）的id，label 为发生异常的环节
     */
    public void FlowCommonExceptionRecord(Exception e, String objectId, String label) {
        // nodeId stays null and label fills the event-name column. For a RuntimeException wrapping
        // an SQLException, message is the SQLException's text and detail is the whole trace,
        // including its Caused by section.
        insertException(objectId, null, label, StExceptionUtil.getRootErrorMessage(e), StExceptionUtil.getExceptionMessage(e));
    }

    public StSequence getGlobalSequenceSetting() {
        return sequenceMapper.getGlobalSequenceSetting();
    }

    /**
     * 流程当前流水号，未生成过则为 null
     */
    public Integer getCurSequenceCode(String flowCode) {
        return sequenceMapper.getCurSequenceCode(flowCode);
    }

    /**
     * 执行流水号的新增/累加语句
     */
    public void getSqlValue(String sql) {
        // The statement text is run exactly as given by StCommonMapper.updateSql; nothing here
        // builds or checks it.
        commonMapper.updateSql(sql);
    }
}
