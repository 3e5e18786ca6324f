/*
 * Stores one data template per flow code; the lookup, insert and update all key on flow_code, and
 * timestamps come from the database clock.
 */
package com.cloud.sa.flow.commom.domain.mapper;

import com.cloud.sa.flow.commom.domain.entity.StDataTemplate;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface StDataTemplateMapper {

    /**
     * Without ORDER BY, duplicate flow_code rows make the returned row unspecified; null when none
     * exists.
     */
    @Select("SELECT * FROM st_data_template WHERE flow_code = #{flowCode} LIMIT 1")
    StDataTemplate getStDataTemplate(@Param("flowCode") String flowCode);

    @Insert("INSERT INTO st_data_template (flow_code, table_name, content, create_by, create_time, update_by, update_time)"
            + " VALUES (#{flowCode}, #{tableName}, #{content}, #{createBy}, NOW(), #{updateBy}, NOW())")
    void istStDataTemplate(StDataTemplate stDataTemplate);

    /**
     * Matches on flow_code, so every row with that code is updated; create_by and create_time are
     * left unchanged.
     */
    @Update("UPDATE st_data_template SET table_name = #{tableName}, content = #{content}, update_by = #{updateBy}, update_time = NOW()"
            + " WHERE flow_code = #{flowCode}")
    void updateStDataTemplate(StDataTemplate stDataTemplate);
}
