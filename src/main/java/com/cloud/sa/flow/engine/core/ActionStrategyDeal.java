/*
 * Registry mapping each ActionType to the IActionStrategy that handles it; it starts as an empty
 * ConcurrentHashMap, and the setter replaces that map reference outright.
 */
package com.cloud.sa.flow.engine.core;

import com.cloud.sa.flow.commom.domain.virenum.ActionType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActionStrategyDeal {

    private Map<ActionType, IActionStrategy> actionStrategyMap = new ConcurrentHashMap<>();

    public Map<ActionType, IActionStrategy> getActionStrategyMap() {
        return actionStrategyMap;
    }

    public void setActionStrategyMap(Map<ActionType, IActionStrategy> actionStrategyMap) {
        this.actionStrategyMap = actionStrategyMap;
    }
}
