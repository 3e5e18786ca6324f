package com.cloud.sa.flow.commom.domain.virentity;

import com.alibaba.fastjson.JSONArray;
import lombok.Data;

import java.io.Serializable;

/**
 * 节点子流程设置（data.childFlowData）
 */
@Data
public class ChildFlowData implements Serializable {
    /** 子流程编码，空为无子流程 */
    private String flowCode;
    /** 异步：生成子流程后父流程直接流转 */
    private Boolean async = false;
    /** 子流程待办自动提交 */
    private Boolean autoSubmit = false;
    /** 字段映射 [{"mainField":..,"childField":..}] */
    private JSONArray mapping = new JSONArray();
}
