/*
 * Looks up one query configuration by query code; LIMIT 1 has no ordering, so duplicates give an
 * unspecified row, and a missing code gives null.
 */
package com.cloud.sa.flow.commom.domain.mapper;

import com.cloud.sa.flow.commom.domain.entity.setting.StQueryMain;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface StSettingMapper {

    @Select("SELECT * FROM st_query_main WHERE query_code = #{queryCode} LIMIT 1")
    StQueryMain getSingleQueryMainByCode(@Param("queryCode") String queryCode);
}
