/*
 * Registry of INodeStrategy implementations keyed by string; it starts as an empty
 * ConcurrentHashMap, and the setter swaps in the caller's map reference instead.
 */
package com.cloud.sa.flow.engine.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NodeStrategyDeal {

    private Map<String, INodeStrategy> strategyMap = new ConcurrentHashMap<>();

    public Map<String, INodeStrategy> getStrategyMap() {
        return strategyMap;
    }

    public void setStrategyMap(Map<String, INodeStrategy> strategyMap) {
        this.strategyMap = strategyMap;
    }
}
