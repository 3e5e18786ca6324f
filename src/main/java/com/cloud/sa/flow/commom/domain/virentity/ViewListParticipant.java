/*
 * Pairs a user with whether that user has finished the step.
 */
package com.cloud.sa.flow.commom.domain.virentity;

import lombok.Data;

import java.io.Serializable;

/**
 * 步骤参与人
 */
@Data
public class ViewListParticipant implements Serializable {
    private StUser participant;
    private Boolean finish;
}
