/*
 * Builds every Redis key from fixed prefixes. They fall into four groups: flow template parts
 * keyed by code and version, form data keyed by flow code or business object id, per-instance
 * state keyed by instance id, and two fixed organization keys. Each group shares a prefix, so one
 * prefix delete clears it; for example, st:flow:node: removes node entries for every flow and
 * version.
 */
package com.cloud.sa.flow.commom.domain.common;

/**
 * Redis 键；都以 st: 开头，带流程编码的键含流程编码。labels 只是调用处的备注，不改变键。
 */
public class RedisKeys {

    public static String getFlowTempContent(String flowCode, Integer flowVersion, String... labels) {
        // Plain concatenation renders a null version as "null", so code A with a null version
        // gives st:flow:content:A:null.
        return "st:flow:content:" + flowCode + ":" + flowVersion;
    }

    public static String getTempBeginNodeEntity(String flowCode, Integer flowVersion, String... labels) {
        return "st:flow:begin:" + flowCode + ":" + flowVersion;
    }

    public static String getTempNodeEntity(String flowCode, Integer flowVersion, String... labels) {
        return "st:flow:node:" + flowCode + ":" + flowVersion;
    }

    public static String getTempLineEntity(String flowCode, Integer flowVersion, String... labels) {
        return "st:flow:line:" + flowCode + ":" + flowVersion;
    }

    public static String getTemplateFieldData(String flowCode) {
        return "st:data:field:" + flowCode;
    }

    public static String getFormTemplate(String flowCode, String type) {
        // type is appended unchanged, so each form type of a flow gets its own key.
        return "st:form:template:" + flowCode + ":" + type;
    }

    public static String getFormScript(String flowCode) {
        return "st:form:script:" + flowCode;
    }

    public static String getMainFormData(String bizObjectId) {
        return "st:form:data:" + bizObjectId;
    }

    public static String getInstanceStepMap(String instanceId) {
        return "st:instance:step:" + instanceId;
    }

    public static String getEstStep(String instanceId) {
        return "st:instance:estStep:" + instanceId;
    }

    public static String getEstParticipants(String instanceId) {
        return "st:instance:estParticipants:" + instanceId;
    }

    public static String getCurStepId(String instanceId) {
        return "st:instance:curStepId:" + instanceId;
    }

    public static String getViewList(String instanceId) {
        return "st:instance:viewList:" + instanceId;
    }

    /**
     * Both organization keys take no arguments, so every caller shares the same key.
     */
    public static String getUserByCode() {
        return "st:org:userByCode";
    }

    public static String getPrefixOrganize() {
        return "st:org:prefixOrganize";
    }
}
