/*
 * Reads the column definition of one form field of a flow type from Redis, picking the entry by
 * field name within that flow's hash.
 */
package com.cloud.sa.flow.engine.subs;

import com.cloud.sa.flow.commom.common.redis.StRedisCache;
import com.cloud.sa.flow.commom.domain.common.RedisKeys;
import com.cloud.sa.flow.commom.domain.virentity.Column;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description: 记录redis key的索引 .用来获取到指定的缓存key
 */

@Component("RedisKeyMap")
public class RedisKeyMap {


    @Autowired
    private StRedisCache rd;

    /**
     * 获取流程指定类型 表单指定的字段
     * @param flowCode 流程类型
     * @param field 字段名
     * @return
     */
    public Column getTemplateFieldEntityInfo(String flowCode, String field) {
        // The key depends only on the flow code, so all fields of one flow type share one hash.
        String templateFieldKey = RedisKeys.getTemplateFieldData(flowCode);
        return  rd.getCacheMapValue(templateFieldKey, field);
    }
}
