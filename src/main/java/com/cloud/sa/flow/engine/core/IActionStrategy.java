/*
 * Three callbacks for before, after and throwing phases, each receiving an argument array.
 */
package com.cloud.sa.flow.engine.core;

public interface IActionStrategy {

    void applyBefore(Object[] args);

    void applyAfter(Object[] args);

    void applyThrowing(Object[] args);
}
