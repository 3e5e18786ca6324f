/*
 * Holds one template connection line; the constructor copies the ids, takes the condition from the
 * edge's data object and keeps the target id.
 */
package com.cloud.sa.flow.commom.domain.virentity;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import java.io.Serializable;

/**
 * 模板连线（缓存于 Redis）
 */
@Data
public class ActivityLine implements Serializable {
    private String flowCode;
    private String id;
    private String nodeType;
    /** 连线条件，空为无条件 */
    private String condition;
    private String targetId;

    public ActivityLine(String flowCode, String id, String nodeType, JSONObject data, String source, String target) {
        this.flowCode = flowCode;
        this.id = id;
        this.nodeType = nodeType;
        // data must be non-null; a missing condition key leaves condition null, which counts as no
        // condition.
        this.condition = data.getString("condition");
        this.targetId = target;
    }
}
