/*
 * Runs caller-built SQL text; each method only chooses the MyBatis statement kind and how the
 * result is mapped. Every method puts the whole string in through ${sql}, so it goes into the
 * statement verbatim rather than as a bound parameter, and the caller must pass a complete
 * statement.
 */
package com.cloud.sa.flow.commom.domain.mapper;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

import java.util.List;
import java.util.Map;

/**
 * 执行 SqlGeneratorService 生成的语句（及字典配置的 SQL）
 */
@Mapper
public interface StCommonMapper {

    /**
     * No affected-row count is returned, so callers cannot tell how many rows were inserted.
     */
    @Insert("${sql}")
    void insertSql(@Param("sql") String sql);

    @Update("${sql}")
    void updateSql(@Param("sql") String sql);

    @Delete("${sql}")
    void deleteSql(@Param("sql") String sql);

    /**
     * DDL（建表、加字段）
     */
    @Update("${sql}")
    void executeSql(@Param("sql") String sql);

    /**
     * Single-value select: no rows gives null, and more than one row makes MyBatis throw
     * TooManyResultsException.
     */
    @Select("${sql}")
    String executeSqlString(@Param("sql") String sql);

    @Select("${sql}")
    Integer getSqlIntegerValue(@Param("sql") String sql);

    @Select("${sql}")
    List<String> getSqlStringList(@Param("sql") String sql);

    /**
     * One row as a column-to-value map: no rows gives null, and several rows make MyBatis throw.
     */
    @Select("${sql}")
    Map<String, Object> getSqlFieldValues(@Param("sql") String sql);

    /**
     * Every row as a string-keyed map; an empty result gives an empty list.
     */
    @Select("${sql}")
    List<Map<String, Object>> getChildSqlFieldValues(@Param("sql") String sql);

    @Select("${sql}")
    List<Map> getSqlMapList(@Param("sql") String sql);
}
