/*
 * Checks whether the logged-in user may submit or reject a task item. IsCanSubmit throws
 * SubmitCheckException when the task is missing or fails the participant, node-type or state
 * checks. For batch approval of audit or write nodes, it then reads the node's field rules from
 * the Redis cache and the form data, and returns a refusal message if a required value is blank.
 * IsCanReject only builds messages and never throws, and an empty result means the action may go
 * ahead.
 */
package com.cloud.sa.flow.engine.engine.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.common.redis.StRedisCache;
import com.cloud.sa.flow.commom.common.system.StUserInfo;
import com.cloud.sa.flow.commom.common.utils.StConvert;
import com.cloud.sa.flow.commom.common.utils.StString;
import com.cloud.sa.flow.commom.domain.common.RedisKeys;
import com.cloud.sa.flow.commom.domain.entity.StTaskitem;
import com.cloud.sa.flow.commom.domain.virentity.ActivityNode;
import com.cloud.sa.flow.commom.domain.virentity.DataPower;
import com.cloud.sa.flow.commom.domain.virentity.FlowEnteredParam;
import com.cloud.sa.flow.commom.domain.virentity.FormLoadTemplate;
import com.cloud.sa.flow.commom.domain.virenum.NodeType;
import com.cloud.sa.flow.commom.domain.virenum.TaskitemState;
import com.cloud.sa.flow.commom.service.flow.StTaskItemService;
import com.cloud.sa.flow.engine.service.form.StFormService;
import com.cloud.sa.flow.engine.subs.Exceptions.SubmitCheckException;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CheckUtils {

    /**
     * Used only in the batch path, to find the form template (flow code, version, node id) for a
     * task.
     */
    @Autowired
    StTaskItemService taskItemService;
    @Autowired
    StFormService formService;
    @Autowired
    StRedisCache rd;

    /**
     * 是否可以提交
     */
    public String IsCanSubmit(FlowEnteredParam flowEnteredParam, StTaskitem taskitem) {
        // Messages pile up so that all three basic checks are reported together in one exception,
        // not just the first failure.
        String errorMsg = "";
        if (taskitem == null) {
            throw new SubmitCheckException("未获取到当前任务。");
        }
        // The current user code is the receiver of equals, so a task with a null participant fails
        // here rather than throwing.
        if (!StUserInfo.getUserCode().equals(taskitem.getParticipant())) {
            errorMsg += "审批人与参与者不一致！";
        }
        // Circulate nodes pass this check, but they are excluded from the batch block below and
        // from IsCanReject.
        if (!( //审批
                taskitem.getItemType().equals(NodeType.AUDIT.getCode()) //填写
                        || taskitem.getItemType().equals(NodeType.WRITE.getCode()) //传阅节点
                        || taskitem.getItemType().equals(NodeType.CIRCULATE.getCode())
        )) {
            // The node type name is found by using itemType as an index into NodeType.values(), so
            // itemType "2" names the third constant.
            errorMsg += "只有填写和审核节点需要提交，当前节点为：" + NodeType.values()[Integer.parseInt(taskitem.getItemType())];
        }

        // Only the CREATE and VIEWED states count as not yet submitted.
        if (!(taskitem.getState().equals(TaskitemState.CREATE.getCode()) ||
                taskitem.getState().equals(TaskitemState.VIEWED.getCode()))) {
            errorMsg += "任务已提交过，当前任务状态为：" + taskitem.getState();
        }


        if (!StString.isEmpty(errorMsg)) {
            throw new SubmitCheckException(errorMsg);
        }


        //批量审批判断
        if (flowEnteredParam.getIsBatches()
                && (
                //审批
                NodeType.AUDIT.getCode().equals(taskitem.getItemType()) //填写
                        || NodeType.WRITE.getCode().equals(taskitem.getItemType())
        )) {
            // This case returns a message instead of throwing, so a batch caller gets a reason to
            // skip this task rather than a failure.
            if ("Task2".equals(taskitem.getActivityCode())) {
                return "填写节点无法批量同意，请打开表单提交。";
            }

            //表单数据
            FormLoadTemplate formLoadTemplate = taskItemService.getFormLoadTemplate(taskitem.getObjectid());

            // The node definition is a field of a Redis hash keyed by flow code and version, and
            // the field is the node id.
            ActivityNode activityNode = rd.getCacheMapValue(RedisKeys.getTempNodeEntity(
                    formLoadTemplate.getFlowCode(),
                    formLoadTemplate.getFlowVersion()
            ), formLoadTemplate.getNodeId());

            // An entry with children is a sub-table, and its children are the sub-table's columns.
            List<DataPower> dataPowerData = activityNode.getDataPowerData();
            // Holds every form value for this flow, business object and task, keyed by field code.
            JSONObject allFormTableData = formService.getAllFormTableData(taskitem.getFlowCode(), taskitem.getBizObjectid(), taskitem.getObjectid());

            //找必填项
            for (DataPower dataPowerDatum : dataPowerData) {
                // A plain required field fails when its key is missing or its value turns into an
                // empty string.
                if (dataPowerDatum.getRequire() && dataPowerDatum.getChildren() == null) {
                    if (!allFormTableData.containsKey(dataPowerDatum.getFieldCode())
                            || StString.isEmpty(StConvert.toStr(allFormTableData.get(dataPowerDatum.getFieldCode())))) {
                        return "表单中有必填项，无法批量审批。";
                    }
                }
                else if (dataPowerDatum.getChildren() != null) {
                    if (dataPowerDatum.getRequire()) {
                        // A required sub-table fails when it is absent or has zero rows.
                        if (!allFormTableData.containsKey(dataPowerDatum.getFieldCode()) ||
                                allFormTableData.getJSONArray(dataPowerDatum.getFieldCode()).size() == 0) {
                            return "表单中有必填项，无法批量审批。";
                        } else {
                            //获取列表数据
                            JSONArray childDatas = allFormTableData.getJSONArray(dataPowerDatum.getFieldCode());

                            //表单列表的必填项
                            List<DataPower> children = dataPowerDatum.getChildren();
                            //循环列表的必填项
                            for (DataPower child : children) {
                                // Columns are checked only when their sub-table is required.
                                if (child.getRequire()) {
                                    //循环列表的数据 看是否都有值
                                    for (Object childDatum : childDatas) {
                                        Map childData = (Map) childDatum;
                                        // Every row must hold a non-empty value for each required
                                        // column, and the first blank one ends the check.
                                        if (!(childData.containsKey(child.getFieldCode()) &&
                                                !StString.isEmpty(StConvert.toStr(childData.get(child.getFieldCode())))
                                        )) {
                                            return "表单中有必填项，无法批量审批。";
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Any earlier non-empty message has already been thrown, so this returns an empty string,
        // meaning submit is allowed.
        return errorMsg;
    }


    /**
     * Unlike IsCanSubmit, the task must not be null here, and its state is not checked.
     */
    public String IsCanReject(StTaskitem ti) {
        String errorMsg = "";
        if (!StUserInfo.getUserCode().equals(ti.getParticipant())) {
            errorMsg += "审批人与参与者不一致！";
        }

        if (!(
                //审批
                ti.getItemType().equals(NodeType.AUDIT.getCode()) //填写
                        || ti.getItemType().equals(NodeType.WRITE.getCode())
        )) {
            // Uses the same index lookup into NodeType.values() as the submit check.
            errorMsg += "只有填写和审核节点需要提交，当前节点为：" + NodeType.values()[Integer.parseInt(ti.getItemType())];
        }
        // A non-empty result lists every reason the user cannot reject.
        return errorMsg;
    }

}
