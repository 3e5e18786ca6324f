/*
 * Popup query definition in st_query_main, holding a code, a name, SQL text and a JSON list of
 * columns. queryColumnList is not a table column, so it stays null after a read until initList
 * parses the JSON into it. Callers that use the list must call initList first.
 */
package com.cloud.sa.flow.commom.domain.entity.setting;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.cloud.sa.flow.commom.domain.virentity.QueryColumn;
import lombok.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 弹窗查询定义
 */
@Data
@TableName("st_query_main")
public class StQueryMain implements Serializable {
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;
    private String queryCode;
    private String queryName;
    private String querySql;
    /** 查询列 JSON 数组（QueryColumn） */
    private String queryColumns;
    @TableField(exist = false)
    private List<QueryColumn> queryColumnList;

    /**
     * 将查询列 JSON 解析为 queryColumnList
     */
    public void initList() {
        // Null or empty text yields an empty mutable list, not null.
        if (queryColumns == null || queryColumns.isEmpty()) {
            queryColumnList = new ArrayList<>();
        } else {
            queryColumnList = JSON.parseArray(queryColumns, QueryColumn.class);
        }
    }
}
