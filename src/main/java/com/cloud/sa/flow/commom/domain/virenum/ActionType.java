/*
 * Names the flow actions, from submit and reject to form loading and publishing, as plain
 * constants without codes.
 */
package com.cloud.sa.flow.commom.domain.virenum;

/**
 * 流程动作（@CacheProgram 标记的动作）
 */
public enum ActionType {
    SUBMIT,
    SAVE,
    AUTO_SAVE,
    RETRIEVE,
    REJECT,
    REJECT_SPECIFY,
    ADJUST,
    FINISH,
    CANCEL,
    EXCEPTION,
    VIEW_FLOW,
    FORM_LOAD,
    FORM_TEMPLATE_LOAD,
    PUBLISH_FLOW,
    PUBLISH_FORM
}
