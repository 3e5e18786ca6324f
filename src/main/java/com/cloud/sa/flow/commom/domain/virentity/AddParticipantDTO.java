/*
 * Request naming a user to add as an extra participant on an instance's activity, identified by
 * instanceId and activityCode.
 */
package com.cloud.sa.flow.commom.domain.virentity;

import lombok.Data;

import java.io.Serializable;

/**
 * 加签人员
 */
@Data
public class AddParticipantDTO implements Serializable {
    private Long id;
    private String instanceId;
    private String activityCode;
    private StUser user;
}
