/*
 * Request for dynamic data that names the flow and the form type, and carries dicStoredFlag and
 * storedIds as they were sent.
 */
package com.cloud.sa.flow.commom.domain.virentity;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 动态数据请求参数
 */
@Data
public class DynamicDataParam implements Serializable {
    private String flowCode;
    /** 表单类型："" PC, "isMobile" 移动端 */
    private String isMobile;
    private String dicStoredFlag;
    private List<String> storedIds;
}
