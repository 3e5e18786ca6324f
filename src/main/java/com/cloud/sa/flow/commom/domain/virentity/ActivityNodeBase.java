/*
 * Node summary with every field set by the all-args constructor in declaration order: id, name,
 * code, participants, nodeType. participants is a single string here.
 */
package com.cloud.sa.flow.commom.domain.virentity;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.io.Serializable;

/**
 * 节点简要信息
 */
@Data
@AllArgsConstructor
public class ActivityNodeBase implements Serializable {
    private String id;
    private String name;
    private String code;
    private String participants;
    private String nodeType;
}
