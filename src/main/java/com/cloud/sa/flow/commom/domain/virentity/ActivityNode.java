/*
 * Converts one node's JSON data into typed fields in the constructor. Lists built from missing
 * arrays become empty mutable lists rather than null, while operatePower and childFlowData stay
 * null when their keys are absent. dataEvent keeps only the event ids, each wrapped in its own
 * DataEvent.
 */
package com.cloud.sa.flow.commom.domain.virentity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 模板节点（由 x6 节点的 data 构建，缓存于 Redis）
 */
@Data
public class ActivityNode implements Serializable {
    private String flowCode;
    private String id;
    private String code;
    private String name;
    /** NodeType 编码 */
    private String nodeType;
    /** 流出连线 id */
    private List<String> cellTargets;
    /** 参与人表达式（取第一个） */
    private List<String> participants;
    private List<DataPower> dataPowerData;
    private OperatePower operatePower;
    /** ActivityPartnerState 编码：无参与人时 */
    private String partnerNoUser;
    /** ActivityPartnerState 编码：参与人为发起人时 */
    private String partnerInitiator;
    /** ActivityPartnerState 编码：参与人已审批过时 */
    private String partnerAction;
    /** PassConditionType 编码 */
    private String passAction;
    private ChildFlowData childFlowData;
    private List<DataEvent> dataEvent;

    public ActivityNode(String flowCode, String id, String nodeType, JSONObject data, String txt) {
        this.flowCode = flowCode;
        this.id = id;
        this.nodeType = nodeType;
        // The name comes from the txt argument, not from data.
        this.name = txt;
        this.code = data.getString("code");
        // The JSON key is targetEdges, not cellTargets.
        this.cellTargets = toStringList(data.getJSONArray("targetEdges"));
        this.participants = toStringList(data.getJSONArray("participants"));
        JSONArray powers = data.getJSONArray("dataPowerData");
        this.dataPowerData = powers == null ? new ArrayList<>() : new ArrayList<>(powers.toJavaList(DataPower.class));
        // The JSON key is operatePowerData; an absent key leaves operatePower null.
        this.operatePower = data.getObject("operatePowerData", OperatePower.class);
        this.partnerNoUser = data.getString("partnerNoUser");
        this.partnerInitiator = data.getString("partnerInitiator");
        this.partnerAction = data.getString("partnerAction");
        this.passAction = data.getString("passAction");
        this.childFlowData = data.getObject("childFlowData", ChildFlowData.class);
        this.dataEvent = new ArrayList<>();
        // For example, ["3","7"] yields two DataEvent objects with ids "3" and "7"; a missing
        // array yields none.
        for (String eventId : toStringList(data.getJSONArray("dataEvent"))) {
            DataEvent de = new DataEvent();
            de.setId(eventId);
            this.dataEvent.add(de);
        }
    }

    /**
     * Copies into a new ArrayList so the list can be changed without touching the JSON array, and
     * each element is converted to String by fastjson.
     */
    private static List<String> toStringList(JSONArray array) {
        return array == null ? new ArrayList<>() : new ArrayList<>(array.toJavaList(String.class));
    }
}
