/*
 * Carries an instance and its main-form data into a business-action call, identifying the
 * instance, business object, flow version, state, originator and sequence number.
 */
package com.cloud.sa.flow.commom.domain.virentity;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import java.io.Serializable;

/**
 * 业务动作调用参数
 */
@Data
public class StInstanceEvent implements Serializable {
    private String objectid;
    private String bizObjectid;
    private String flowCode;
    private Integer flowVersion;
    private Integer state;
    private String originator;
    private String sequenceNo;
    private JSONObject mainFormData;
}
