/*
 * Builds SQL text as plain strings for the form tables and for the trace and sequence tables.
 * Every identifier goes through name(), which throws IllegalArgumentException for anything but
 * letters, digits and underscores, and every value goes through value() or literal(), which quote
 * and escape it. Column lists for CREATE, ALTER and the batch INSERT come from the data model via
 * dataColumns, which drops child-table fields and system columns. The single-row INSERT and UPDATE
 * instead take their column names from the keys of the submitted JSON.
 */
package com.cloud.sa.flow.commom.service.genSql;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cloud.sa.flow.commom.domain.virentity.Column;
import com.cloud.sa.flow.commom.domain.virenum.DataType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * 生成表单数据表（m_流程编码 / m_子表编码）的 SQL 语句。
 * 语句交给 StCommonMapper（${sql}）执行：值以转义后的字符串字面量写入，表名和字段名只接受普通标识符。
 * 主表与子表结构相同：flow_id 主键，子表行用 flow_parent_id 指向主表 flow_id，sort_index 排序。
 */
@Service
public class SqlGeneratorService
{
    /**
     * \p{L} and \p{N} accept letters and digits of any script, so a field code in Chinese
     * characters passes, while a hyphen, space, dot or backtick fails the whole name.
     */
    private static final Pattern NAME = Pattern.compile("[\\p{L}\\p{N}_]+");

    /** 系统列：不从表单数据中写入 */
    private static final Set<String> SYSTEM_COLUMNS = Set.of("key", "flow_id", "flow_parent_id", "sort_index", "create_by", "create_time");

    /**
     * 表是否存在（结果 "1" 存在，"0" 不存在）
     */
    public String checkWhetherTableExists(String table)
    {
        // The table name is matched as a quoted literal against the tables of the current schema,
        // and the query returns the text '1' or '0'.
        return "SELECT CASE WHEN COUNT(*) > 0 THEN '1' ELSE '0' END FROM information_schema.TABLES"
                + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = " + literal(table);
    }

    /**
     * 建表语句
     */
    public String createTableStatement(String table, List<Column> columns)
    {
        // The system columns are written first, and dataColumns keeps data fields with the same
        // codes from being added a second time.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name(table)).append(" (")
                .append("`flow_id` VARCHAR(64) NOT NULL, ")
                .append("`flow_parent_id` VARCHAR(64), ")
                .append("`sort_index` INT, ")
                .append("`create_by` VARCHAR(64), ")
                .append("`create_time` DATETIME DEFAULT CURRENT_TIMESTAMP, ");
        // Example: amount (DECIMAL), due (DATETIME), items (CHILDREN) and note (any other type)
        // give `amount` DECIMAL(20,4), `due` DATETIME and `note` TEXT; items gets no column here.
        for (Column column : dataColumns(columns))
        {
            sql.append(name(column.getCode())).append(' ').append(sqlType(column)).append(", ");
        }
        sql.append("PRIMARY KEY (`flow_id`), KEY `idx_flow_parent_id` (`flow_parent_id`)")
                .append(") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
        return sql.toString();
    }

    /**
     * 增加字段
     */
    public String generateAddColumnSQL(String table, List<Column> columns)
    {
        List<String> adds = new ArrayList<>();
        for (Column column : dataColumns(columns))
        {
            // Each data column becomes one ADD COLUMN clause guarded by IF NOT EXISTS, and all
            // clauses are joined into a single ALTER TABLE.
            adds.add("ADD COLUMN IF NOT EXISTS " + name(column.getCode()) + " " + sqlType(column));
        }
        return "ALTER TABLE " + name(table) + " " + String.join(", ", adds);
    }

    /**
     * 主表新增
     */
    public String getInsertSql(String table, JSONObject data, String bizObjectId)
    {
        List<String> names = new ArrayList<>();
        List<String> values = new ArrayList<>();
        names.add("`flow_id`");
        // flow_id always comes from bizObjectId, never from the data.
        values.add(literal(bizObjectId));
        for (Map.Entry<String, Object> entry : data.entrySet())
        {
            // Column names come from the JSON keys, so each key must be a legal name or the whole
            // call throws; keys are not checked against the data model.
            if (!SYSTEM_COLUMNS.contains(entry.getKey()))
            {
                names.add(name(entry.getKey()));
                // value() writes empty strings as NULL and nested arrays or objects as JSON text.
                values.add(value(entry.getValue()));
            }
        }
        return "INSERT INTO " + name(table) + " (" + String.join(", ", names) + ") VALUES (" + String.join(", ", values) + ")";
    }

    /**
     * 按 flow_id 更新（主表行或子表行）
     */
    public String getUpdateSql(String table, JSONObject data, String id)
    {
        List<String> sets = new ArrayList<>();
        for (Map.Entry<String, Object> entry : data.entrySet())
        {
            if (!SYSTEM_COLUMNS.contains(entry.getKey()))
            {
                sets.add(name(entry.getKey()) + " = " + value(entry.getValue()));
            }
        }
        if (sets.isEmpty())
        {
            // A no-op assignment keeps the statement valid when the data held only system keys,
            // e.g. {"key":"x"} gives SET `flow_id` = `flow_id`.
            sets.add("`flow_id` = `flow_id`");
        }
        return "UPDATE " + name(table) + " SET " + String.join(", ", sets) + " WHERE `flow_id` = " + literal(id);
    }

    /**
     * 子表批量新增；每行的 key 为 flow_id，另带 flow_parent_id、sort_index
     */
    public String getBatchInsertSql(String table, String userCode, List<Column> columns, List<JSONObject> rows)
    {
        if (rows == null || rows.isEmpty())
        {
            // No rows yields an empty string rather than an INSERT, and callers can test for it.
            return "";
        }
        // Every row uses the same column list: a column missing from a row is written as NULL, and
        // row keys outside the data model are ignored.
        List<Column> cols = dataColumns(columns);
        List<String> names = new ArrayList<>(List.of("`flow_id`", "`flow_parent_id`", "`sort_index`", "`create_by`"));
        for (Column column : cols)
        {
            names.add(name(column.getCode()));
        }
        List<String> rowValues = new ArrayList<>();
        for (JSONObject row : rows)
        {
            List<String> values = new ArrayList<>();
            // The row's key becomes its flow_id; a missing key gives NULL through literal.
            values.add(literal(row.getString("key")));
            values.add(value(row.get("flow_parent_id")));
            values.add(value(row.get("sort_index")));
            // create_by comes from userCode for every row, and create_time falls back to the
            // column default.
            values.add(literal(userCode));
            for (Column column : cols)
            {
                values.add(value(row.get(column.getCode())));
            }
            rowValues.add("(" + String.join(", ", values) + ")");
        }
        return "INSERT INTO " + name(table) + " (" + String.join(", ", names) + ") VALUES " + String.join(", ", rowValues);
    }

    /**
     * 删除子表行
     */
    public String getDeleteSql(String table, String flowId)
    {
        return "DELETE FROM " + name(table) + " WHERE `flow_id` = " + literal(flowId);
    }

    /**
     * 主表数据
     */
    public String getMainFormTableSql(String flowCode, String bizObjectId)
    {
        // The name is built before validation: flow code "leave" becomes `m_leave`, and name()
        // checks the combined string.
        return "SELECT * FROM " + name("m_" + flowCode) + " WHERE `flow_id` = " + literal(bizObjectId);
    }

    /**
     * 子表数据（按 sort_index 排序）
     */
    public String getChildFormTableSql(String childFieldCode, String bizObjectId)
    {
        // A child field code "items" reads `m_items`, returning the rows of one parent ordered by
        // sort_index.
        return "SELECT * FROM " + name("m_" + childFieldCode) + " WHERE `flow_parent_id` = " + literal(bizObjectId) + " ORDER BY `sort_index`";
    }

    /**
     * 子表所有行的 flow_id
     */
    public String getAllChildTable(String table, String bizObjectId)
    {
        return "SELECT `flow_id` FROM " + name(table) + " WHERE `flow_parent_id` = " + literal(bizObjectId);
    }

    /**
     * 子表当前最大排序号（无行时 0）
     */
    public String getMaxSortIndex(String table, String bizObjectId)
    {
        // IFNULL turns MAX over no rows into 0, so an empty child table yields 0 rather than NULL.
        return "SELECT IFNULL(MAX(`sort_index`), 0) FROM " + name(table) + " WHERE `flow_parent_id` = " + literal(bizObjectId);
    }

    /**
     * 字段修改痕迹
     */
    public String getFieldTraceInsert(String bizObjectId, String oldValue, String newValue, String fieldCode, String userCode)
    {
        // All five values go through literal, so a null old or new value is stored as NULL;
        // create_time comes from NOW().
        return "INSERT INTO st_field_trace (biz_objectid, field_code, old_value, new_value, create_by, create_time) VALUES ("
                + literal(bizObjectId) + ", " + literal(fieldCode) + ", " + literal(oldValue) + ", " + literal(newValue) + ", "
                + literal(userCode) + ", NOW())";
    }

    public String getFieldTraceGet(String bizObjectId)
    {
        // Sorting by create_time and then id breaks ties between traces with the same timestamp.
        return "SELECT id, biz_objectid, field_code, old_value, new_value, create_by, create_time FROM st_field_trace"
                + " WHERE biz_objectid = " + literal(bizObjectId) + " ORDER BY create_time, id";
    }

    /**
     * 新建流程的流水号计数行（cur_code 为下一个可用号）
     */
    public String getIstSequenceSql(String flowCode, String nextValue)
    {
        // nextValue is inserted as a quoted string.
        return "INSERT INTO st_sequence_code (flow_code, cur_code) VALUES (" + literal(flowCode) + ", " + literal(nextValue) + ")";
    }

    /**
     * 流水号计数加一
     */
    public String getIncrementalSequenceSql(String flowCode)
    {
        // The increment is done by the database on the stored cur_code, not on a value read
        // earlier.
        return "UPDATE st_sequence_code SET cur_code = cur_code + 1 WHERE flow_code = " + literal(flowCode);
    }

    /**
     * Drops CHILDREN fields, which live in their own m_ table, and fields whose code is a system
     * column; a null list gives an empty result.
     */
    private static List<Column> dataColumns(List<Column> columns)
    {
        List<Column> result = new ArrayList<>();
        if (columns != null)
        {
            for (Column column : columns)
            {
                if (!DataType.CHILDREN.name().equals(column.getType()) && !SYSTEM_COLUMNS.contains(column.getCode()))
                {
                    result.add(column);
                }
            }
        }
        return result;
    }

    /**
     * Only DATETIME and DECIMAL get their own types; every other type, including ATTACH, IMAGE,
     * MULTI or null, is stored as TEXT.
     */
    private static String sqlType(Column column)
    {
        if (DataType.DATETIME.name().equals(column.getType()))
        {
            return "DATETIME";
        }
        if (DataType.DECIMAL.name().equals(column.getType()))
        {
            return "DECIMAL(20,4)";
        }
        return "TEXT";
    }

    /**
     * 表名/字段名：只接受字母、数字、下划线，加反引号
     */
    private static String name(String name)
    {
        // Example: "amount_1" becomes `amount_1`, while null, "" or "a b" throws
        // IllegalArgumentException.
        if (name == null || !NAME.matcher(name).matches())
        {
            throw new IllegalArgumentException("非法的表名或字段名：" + name);
        }
        return "`" + name + "`";
    }

    /**
     * 表单值：null 和空串写 NULL，数组/对象写 JSON 文本
     */
    private static String value(Object value)
    {
        if (value == null)
        {
            return "NULL";
        }
        String text;
        if (value instanceof BigDecimal)
        {
            // toPlainString avoids exponent notation, so a BigDecimal of 1E+3 is written as
            // '1000'.
            text = ((BigDecimal) value).toPlainString();
        }
        else if (value instanceof String || value instanceof Number || value instanceof Boolean)
        {
            // Numbers and booleans are quoted as well, e.g. 12 becomes '12' and true becomes
            // 'true'.
            text = value.toString();
        }
        else
        {
            // Any other object, such as an array of attachments, is stored as its JSON text.
            text = JSON.toJSONString(value);
        }
        return text.isEmpty() ? "NULL" : literal(text);
    }

    /**
     * 字符串字面量：转义反斜杠、单引号和 NUL；"#{" 拆成相邻字面量，免得 MyBatis 当作参数占位符
     */
    private static String literal(String text)
    {
        if (text == null)
        {
            return "NULL";
        }
        // Backslashes are doubled first, so the backslash added for NUL is not doubled again;
        // O'Brien becomes 'O''Brien'.
        String escaped = text.replace("\\", "\\\\").replace("'", "''").replace("\0", "\\0").replace("#{", "#' '{");
        return "'" + escaped + "'";
    }
}
