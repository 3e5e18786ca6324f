package com.cloud.sa.flow.commom.domain.virentity;

import lombok.Data;

import java.io.Serializable;

/**
 * 节点操作权限
 */
@Data
public class OperatePower implements Serializable {
    /** 驳回后再提交时直接回到驳回节点 */
    private boolean submitToReject;
}
