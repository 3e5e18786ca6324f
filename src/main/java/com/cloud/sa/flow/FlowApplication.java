/*
 * Starts the Spring Boot application and has MyBatis scan the mapper package. It also registers
 * two shared beans. The first is a RedisTemplate whose keys and hash keys are plain strings and
 * whose values are JDK-serialized; the cache wrapper uses it for every read and write. The second
 * is a bounded thread pool registered under an explicit bean name, so injection points must ask
 * for it by that name.
 */
package com.cloud.sa.flow;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 流程引擎启动类
 */
@SpringBootApplication
@MapperScan("com.cloud.sa.flow.commom.domain.mapper")
public class FlowApplication {

    public static void main(String[] args) {
        SpringApplication.run(FlowApplication.class, args);
    }

    /**
     * 键与哈希键用字符串，值用 JDK 序列化
     */
    @Bean
    public RedisTemplate<Object, Object> redisTemplate(RedisConnectionFactory connectionFactory) {
        // Every setter runs before the template is returned, because Spring initializes the bean
        // only after this method ends, and the template must be fully configured by then.
        RedisTemplate<Object, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(connectionFactory);
        template.setKeySerializer(new StringRedisSerializer());
        template.setHashKeySerializer(new StringRedisSerializer());
        // Using this class's loader lets deserialization resolve application classes. Any value
        // written through this serializer must implement Serializable, as the entity classes here
        // do.
        JdkSerializationRedisSerializer valueSerializer = new JdkSerializationRedisSerializer(getClass().getClassLoader());
        template.setValueSerializer(valueSerializer);
        template.setHashValueSerializer(valueSerializer);
        return template;
    }

    /**
     * 子表批量插入用的线程池
     */
    @Bean("StThreadPoolTaskExecutor")
    public ThreadPoolTaskExecutor stThreadPoolTaskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Up to 4 threads run tasks before new ones queue. Up to 1000 tasks wait in the queue, and
        // only a full queue grows the pool toward 8 threads. A task submitted beyond that is
        // rejected by the executor's default abort policy.
        executor.setCorePoolSize(4);
        executor.setMaxPoolSize(8);
        executor.setQueueCapacity(1000);
        executor.setThreadNamePrefix("st-pool-");
        return executor;
    }
}
