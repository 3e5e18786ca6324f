/*
 * Maintains flow menu entries keyed by flow code and placed in a tree by the fjm path string.
 * getMaxFjm reads the numeric tail of sibling paths under a parent so a caller can build the next
 * child path. For example, parent "001" with fjmLength 6 and children "001001" and "001004" gives
 * 4, and 0 when there is no such child.
 */
package com.cloud.sa.flow.commom.domain.mapper;

import com.cloud.sa.flow.commom.domain.entity.StFlowMenu;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface StFlowMenuMapper {

    /**
     * With duplicate flow codes, the lowest id wins; null when none exists.
     */
    @Select("SELECT * FROM st_flow_menu WHERE flow_code = #{flowCode} ORDER BY id LIMIT 1")
    StFlowMenu getStFlowMenuByFlowCode(@Param("flowCode") String flowCode);

    /**
     * parent_id and fjm are taken as set on the entity; only the timestamps come from NOW().
     */
    @Insert("INSERT INTO st_flow_menu (parent_id, fjm, menu_type, flow_code, flow_name, flow_name_prefix, flow_name_setting,"
            + " create_by, create_time, update_by, update_time)"
            + " VALUES (#{parentId}, #{fjm}, #{menuType}, #{flowCode}, #{flowName}, #{flowNamePrefix}, #{flowNameSetting},"
            + " #{createBy}, NOW(), #{updateBy}, NOW())")
    void istStFlowMenu(StFlowMenu stFlowMenu);

    /**
     * 按流程编码更新名称、类型和命名设置（菜单位置 fjm/parent_id 不变）
     */
    @Update("UPDATE st_flow_menu SET flow_name = #{flowName}, menu_type = #{menuType}, flow_name_prefix = #{flowNamePrefix},"
            + " flow_name_setting = #{flowNameSetting}, update_by = #{updateBy}, update_time = NOW() WHERE flow_code = #{flowCode}")
    void updateStFlowMenuByFlowCode(StFlowMenu stFlowMenu);

    /**
     * 父级 fjm 下、长度为 fjmLength 的子级末段最大值，没有时为 0
     */
    @Select("SELECT IFNULL(MAX(CAST(SUBSTRING(fjm, CHAR_LENGTH(#{parentFjm}) + 1) AS UNSIGNED)), 0) FROM st_flow_menu"
            + " WHERE CHAR_LENGTH(fjm) = #{fjmLength} AND LEFT(fjm, CHAR_LENGTH(#{parentFjm})) = #{parentFjm}")
    Integer getMaxFjm(@Param("fjmLength") int fjmLength, @Param("parentFjm") String parentFjm);
}
