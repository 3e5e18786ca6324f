/*
 * Write-node form strategy taking the audit strategy's arguments plus the task item; its body is
 * empty, so a call leaves the form module and its content unchanged.
 */
package com.cloud.sa.flow.engine.service.form.strategy;

import com.cloud.sa.flow.commom.domain.entity.StTaskitem;
import com.cloud.sa.flow.commom.domain.virentity.ActivityNode;
import com.cloud.sa.flow.commom.domain.virentity.DataPower;
import com.cloud.sa.flow.commom.domain.virentity.StFormModule;

import java.util.List;

public class FormLoadWrite {
    public static void logicDeal(List<DataPower> dataPowerData, StFormModule stFormModule, StTaskitem taskitem, ActivityNode activityNode) {
    }
}
