/*
 * Reads a flow's data model, a JSON array of Column stored in st_data_template.content, and caches
 * its published fields in one Redis hash per flow. IstDataTemplateCache fills that hash only when
 * it is missing, so removeDataTemplateCache or removeFlowDataTemplate has to run after the data
 * model changes, or the earlier published fields stay cached.
 */
package com.cloud.sa.flow.commom.service.data;

import com.alibaba.fastjson.JSON;
import com.cloud.sa.flow.commom.common.redis.StRedisCache;
import com.cloud.sa.flow.commom.common.utils.StString;
import com.cloud.sa.flow.commom.domain.common.RedisKeys;
import com.cloud.sa.flow.commom.domain.entity.StDataTemplate;
import com.cloud.sa.flow.commom.domain.mapper.StDataTemplateMapper;
import com.cloud.sa.flow.commom.domain.virentity.Column;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据模型（st_data_template.content：Column 的 JSON 数组）
 */
@Service
public class StDataService
{
    @Autowired
    StDataTemplateMapper dataTemplateMapper;

    @Autowired
    StRedisCache rd;

    /**
     * 数据模型的全部字段
     *
     * @param flowCode
     * @return 没有数据模型时为空列表
     */
    public List<Column> getStDataColumn(String flowCode)
    {
        StDataTemplate dataTemplate = dataTemplateMapper.getStDataTemplate(flowCode);
        // A missing template row and empty content both give a new empty list instead of a parse.
        if (dataTemplate == null || StString.isEmpty(dataTemplate.getContent()))
        {
            return new ArrayList<>();
        }
        return JSON.parseArray(dataTemplate.getContent(), Column.class);
    }

    /**
     * 缓存已发布字段（字段编码 -> Column），只有已发布的字段在数据表中有列
     *
     * @param flowCode
     */
    public void IstDataTemplateCache(String flowCode)
    {
        String templateFieldKey = RedisKeys.getTemplateFieldData(flowCode);
        // An existing hash is left as it is, even if the template has changed since.
        if (!rd.hasKey(templateFieldKey))
        {
            // LinkedHashMap keeps the template's field order; a code that appears twice keeps the
            // later Column.
            Map<String, Object> fieldMap = new LinkedHashMap<>();
            for (Column column : getStDataColumn(flowCode))
            {
                if ("1".equals(column.getPublish()))
                {
                    fieldMap.put(column.getCode(), column);
                }
            }
            // With no published fields nothing is written, so every later call parses the template
            // again.
            if (!fieldMap.isEmpty())
            {
                rd.setCacheMap(templateFieldKey, fieldMap);
            }
        }
    }

    /**
     * 清除字段缓存
     *
     * @param flowCode
     */
    public void removeDataTemplateCache(String flowCode)
    {
        rd.deleteObject(RedisKeys.getTemplateFieldData(flowCode));
    }

    /**
     * 清除流程的数据模型缓存（数据模型只缓存在字段缓存中）
     *
     * @param flowCode
     */
    public void removeFlowDataTemplate(String flowCode)
    {
        removeDataTemplateCache(flowCode);
    }
}
