/*
 * Wraps one event id so that ActivityNode can hold its events as objects.
 */
package com.cloud.sa.flow.commom.domain.virentity;

import lombok.Data;

import java.io.Serializable;

/**
 * 节点业务动作（st_event_additive 的 id）
 */
@Data
public class DataEvent implements Serializable {
    private String id;
}
