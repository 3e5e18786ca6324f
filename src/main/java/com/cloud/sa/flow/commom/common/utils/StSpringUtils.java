/*
 * Gives static code access to Spring beans. As a BeanFactoryPostProcessor it receives the bean
 * factory early in startup. Once the application context is injected, lookups go through the
 * context instead. Both references are static, so a lookup before either is set fails with a
 * NullPointerException.
 */
package com.cloud.sa.flow.commom.common.utils;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 静态获取 Spring Bean；作为 BeanFactoryPostProcessor 在任何 Bean 创建之前拿到容器
 */
@Component
public class StSpringUtils implements BeanFactoryPostProcessor, ApplicationContextAware {

    private static ConfigurableListableBeanFactory beanFactory;

    private static ApplicationContext applicationContext;

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory factory) throws BeansException {
        beanFactory = factory;
    }

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    public static <T> T getBean(Class<T> clazz) {
        // Prefers the context when it is present. Either path throws when no bean, or more than
        // one bean, matches the type.
        return applicationContext != null ? applicationContext.getBean(clazz) : beanFactory.getBean(clazz);
    }

    public static Object getBean(String name) {
        return applicationContext != null ? applicationContext.getBean(name) : beanFactory.getBean(name);
    }
}
