/*
 * Plain holder for a code, edge lists, a type, participants, data and operate powers and four
 * partner settings.
 */
package com.cloud.sa.flow.engine.mop.flow;

import com.cloud.sa.flow.commom.domain.virentity.DataPower;
import com.cloud.sa.flow.commom.domain.virentity.OperatePower;

import java.util.List;

/**
 * Written fully qualified because this class is itself named Data; Lombok generates getters,
 * setters, equals, hashCode and toString.
 */
@lombok.Data
public class Data {
    private String code;
    private List<String> targetEdges;
    private List<String> sourceEdges;
    private String nodeType;
    private List<String> participants;
    private List<DataPower> dataPowerData;
    private String partnerNoUser;
    private String partnerInitiator;
    private String partnerPreAction;
    private String partnerAction;
    private OperatePower operatePowerData;
}
