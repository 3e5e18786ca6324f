/*
 * Thin wrapper over the shared RedisTemplate that stores plain values, lists and hashes under
 * string keys with JDK-serialized values. The generic getters cast without checking, so a wrong
 * type parameter only fails where the caller uses the result. setCacheList appends instead of
 * replacing, so writing the same list twice doubles it unless the key is deleted first.
 */
package com.cloud.sa.flow.commom.common.redis;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Redis 缓存
 */
@Component
public class StRedisCache {

    @Autowired
    RedisTemplate<Object, Object> redisTemplate;

    public void set(String key, Object value) {
        redisTemplate.opsForValue().set(key, value);
    }

    public void set(String key, Object value, long timeout, TimeUnit unit) {
        redisTemplate.opsForValue().set(key, value, timeout, unit);
    }

    public Object get(String key) {
        return redisTemplate.opsForValue().get(key);
    }

    public <T> void setCacheObject(String key, T value) {
        set(key, value);
    }

    /**
     * timeout is unboxed to long, so passing a null timeout throws a NullPointerException.
     */
    public <T> void setCacheObject(String key, T value, Integer timeout, TimeUnit unit) {
        set(key, value, timeout, unit);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCacheObject(String key) {
        return (T) get(key);
    }

    public Boolean hasKey(String key) {
        return redisTemplate.hasKey(key);
    }

    public void deleteObject(String key) {
        redisTemplate.delete(key);
    }

    /**
     * 删除以 prefix 开头的全部键（prefix 可含通配符）
     */
    public void deleteKeysWithPrefix(String prefix) {
        // The prefix is glob syntax, so *, ? and [ inside it also act as wildcards. KEYS scans the
        // whole keyspace; for example, "st:flow:" matches "st:flow:node:A:1".
        Set<Object> keys = redisTemplate.keys(prefix + "*");
        // With no match, delete is skipped, so it is never called with an empty set.
        if (keys != null && !keys.isEmpty()) {
            redisTemplate.delete(keys);
        }
    }

    /**
     * 追加到列表末尾
     */
    public <T> void setCacheList(String key, List<T> list) {
        // Copying into an ArrayList<Object> fits List<T> to the template's Object-typed signature.
        redisTemplate.opsForList().rightPushAll(key, new ArrayList<Object>(list));
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getCacheList(String key) {
        // The range 0 to -1 reads the whole list, and wrapping it in a new ArrayList gives the
        // caller a mutable copy.
        return new ArrayList<>((List<T>) redisTemplate.opsForList().range(key, 0, -1));
    }

    public void setCacheMap(String key, Map<String, Object> map) {
        // A null or empty map is not sent, because a hash write with no fields is rejected by
        // Redis.
        if (map != null && !map.isEmpty()) {
            redisTemplate.opsForHash().putAll(key, map);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> Map<String, T> getCacheMap(String key) {
        // The double cast through Map<?, ?> reinterprets the Object-keyed result. The keys really
        // are strings because of the hash-key serializer.
        return (Map<String, T>) (Map<?, ?>) redisTemplate.opsForHash().entries(key);
    }

    public void setCacheMapValue(String key, String hashKey, Object value) {
        redisTemplate.opsForHash().put(key, hashKey, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCacheMapValue(String key, String hashKey) {
        return (T) redisTemplate.opsForHash().get(key, hashKey);
    }
}
