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
	public void dsPointCut() {

	}

	/**
	 * The intercepted method's raw argument array is passed on, so each strategy casts the
	 * argument positions it expects.
	 */
	@Before("dsPointCut()")
	public void logBefore(JoinPoint proJoinPoint) throws Throwable {
		Object[] args = proJoinPoint.getArgs();
		CacheProgram executionTimeMsg = getExecutionTimeMsg(proJoinPoint);
		ActionStrategyDeal actionStrategy = StSpringUtils.getBean(ActionStrategyDeal.class);
		Map<ActionType, IActionStrategy> actionStrategyMap = actionStrategy.getActionStrategyMap();
		// An ActionType with no registered strategy yields null here, and the call throws
		// NullPointerException.
		actionStrategyMap.get(executionTimeMsg.action()).applyBefore(args);
	}

	@After("dsPointCut()")
	public void logAfter(JoinPoint proJoinPoint) throws Throwable {
		Object[] args = proJoinPoint.getArgs();
		CacheProgram executionTimeMsg = getExecutionTimeMsg(proJoinPoint);
		ActionStrategyDeal actionStrategy = StSpringUtils.getBean(ActionStrategyDeal.class);
		Map<ActionType, IActionStrategy> actionStrategyMap = actionStrategy.getActionStrategyMap();
		actionStrategyMap.get(executionTimeMsg.action()).applyAfter(args);
	}

	@AfterThrowing(throwing = "ex", pointcut = "dsPointCut()")
	public void afterThrowingFun(JoinPoint point, Throwable ex) {
		Object[] args = point.getArgs();
		CacheProgram executionTimeMsg = getExecutionTimeMsg(point);
		ActionStrategyDeal actionStrategy = StSpringUtils.getBean(ActionStrategyDeal.class);
		Map<ActionType, IActionStrategy> actionStrategyMap = actionStrategy.getActionStrategyMap();
		actionStrategyMap.get(executionTimeMsg.action()).applyThrowing(args);
	}

	/**
	 * 获取方法或类上注解
	 */
	public CacheProgram getExecutionTimeMsg(JoinPoint point){
		// A method-level annotation takes precedence. The class-level one is the fallback for
		// matches made through @within.
		MethodSignature signature = (MethodSignature) point.getSignature();
		CacheProgram executionTime = AnnotationUtils.findAnnotation(signature.getMethod(),
				CacheProgram.class);
		if (Objects.nonNull(executionTime))
			return executionTime;

		return AnnotationUtils.findAnnotation(signature.getDeclaringType(), CacheProgram.class);
	}
	

}
