/*
 * Spring AOP aspect that routes every method or class marked with CacheProgram to the action
 * strategy registered for the annotation's action type. Each advice takes the join point's
 * arguments, resolves the annotation, looks up the strategy in the map held by ActionStrategyDeal
 * and forwards the arguments to the matching hook. @After runs whether the method returns or
 * throws, so on failure both applyThrowing and applyAfter of the strategy run.
 */
package com.cloud.sa.flow.engine.engine.action;

import com.cloud.sa.flow.commom.aspect.CacheProgram;
import com.cloud.sa.flow.commom.common.utils.StSpringUtils;
import com.cloud.sa.flow.commom.domain.virenum.ActionType;
import com.cloud.sa.flow.engine.core.ActionStrategyDeal;
import com.cloud.sa.flow.engine.core.IActionStrategy;
import com.cloud.sa.flow.engine.service.StFlowService;

import java.util.Map;
import java.util.Objects;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;

/**
 * 通过 CacheProgram 注解按行为类型调用对应的缓存处理策略
 *
 */
@Aspect
@Component
public class CacheProgramAspect {

    protected Logger logger = LoggerFactory.getLogger(CacheProgramAspect.class);

	@Autowired
	StFlowService service;

    /**
     * CacheProgram 切入点
	 */
	@Pointcut("@annotation(com.cloud.sa.flow.commom.aspect.CacheProgram)"
			+ "|| @within(com.cloud.sa.flow.commom.aspect.CacheProgram)")
	public void cacheProgramPointCut() {

	}

	/**
	 * Runs before the target method, so the strategy's cache preparation is in place when the
	 * method body starts; an exception thrown here stops the method from running.
	 */
	@Before("cacheProgramPointCut()")
	public void applyBefore(JoinPoint joinPoint) throws Throwable {
		Object[] args = joinPoint.getArgs();
		CacheProgram cacheProgram = getCacheProgram(joinPoint);
		ActionStrategyDeal actionStrategyDeal = StSpringUtils.getBean(ActionStrategyDeal.class);
		Map<ActionType, IActionStrategy> actionStrategyMap = actionStrategyDeal.getActionStrategyMap();
		actionStrategyMap.get(cacheProgram.action()).applyBefore(args);
	}

	@After("cacheProgramPointCut()")
	public void applyAfter(JoinPoint joinPoint) throws Throwable {
		Object[] args = joinPoint.getArgs();
		CacheProgram cacheProgram = getCacheProgram(joinPoint);
		ActionStrategyDeal actionStrategyDeal = StSpringUtils.getBean(ActionStrategyDeal.class);
		Map<ActionType, IActionStrategy> actionStrategyMap = actionStrategyDeal.getActionStrategyMap();
		actionStrategyMap.get(cacheProgram.action()).applyAfter(args);
	}

	/**
	 * ex is bound only to satisfy the throwing attribute. The strategy receives the arguments, not
	 * the exception, and the original exception still propagates after this advice.
	 */
	@AfterThrowing(throwing = "ex", pointcut = "cacheProgramPointCut()")
	public void applyThrowing(JoinPoint point, Throwable ex) {
		Object[] args = point.getArgs();
		CacheProgram cacheProgram = getCacheProgram(point);
		ActionStrategyDeal actionStrategyDeal = StSpringUtils.getBean(ActionStrategyDeal.class);
		Map<ActionType, IActionStrategy> actionStrategyMap = actionStrategyDeal.getActionStrategyMap();
		actionStrategyMap.get(cacheProgram.action()).applyThrowing(args);
	}

	/**
	 * 获取方法或类上注解
	 */
	public CacheProgram getCacheProgram(JoinPoint point){
		// The cast holds because Spring AOP matches only method executions.
		MethodSignature signature = (MethodSignature) point.getSignature();
		CacheProgram cacheProgram = AnnotationUtils.findAnnotation(signature.getMethod(),
				CacheProgram.class);
		// An annotation on the method wins over one on the class; the class lookup covers the
		// @within case, where only the type carries the annotation.
		if (Objects.nonNull(cacheProgram))
			return cacheProgram;

		return AnnotationUtils.findAnnotation(signature.getDeclaringType(), CacheProgram.class);
	}
	

}
