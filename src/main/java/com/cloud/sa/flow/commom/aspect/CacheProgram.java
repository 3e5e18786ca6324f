/*
 * Runtime-retained marker for methods or whole types. Its action value can be read through
 * reflection at run time to choose behavior by ActionType.
 */
package com.cloud.sa.flow.commom.aspect;

import com.cloud.sa.flow.commom.domain.virenum.ActionType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记需要经过动作策略处理的方法
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface CacheProgram {
    // Has no default, so every use must name an action.
    ActionType action();
}
