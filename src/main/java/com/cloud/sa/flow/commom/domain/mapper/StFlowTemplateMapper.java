/*
 * Versioned flow templates per flow code: rows with published '1' are released versions and rows
 * with '0' are drafts. Callers can read the latest or a given version, find the newest released
 * version number and any pending draft, list released history, and insert rows or update them by
 * id. Released and draft rows share the version column, so getStFlowTemplate with a null version
 * may return a draft.
 */
package com.cloud.sa.flow.commom.domain.mapper;

import com.cloud.sa.flow.commom.domain.entity.StFlowTemplate;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

import java.util.List;
import java.util.Map;

@Mapper
public interface StFlowTemplateMapper {

    /**
     * 流程模板；version 为空时取最新版本（含未发布）
     */
    @Select("<script>SELECT * FROM st_flow_template WHERE flow_code = #{flowCode}"
            + "<if test='version != null'> AND version = #{version}</if>"
            + " ORDER BY version DESC, id DESC LIMIT 1</script>")
    StFlowTemplate getStFlowTemplate(@Param("flowCode") String flowCode, @Param("version") Integer version);

    /**
     * 最新已发布版本号，没有时为 null
     */
    @Select("SELECT MAX(version) FROM st_flow_template WHERE flow_code = #{flowCode} AND published = '1'")
    Integer getLastFlowVersion(@Param("flowCode") String flowCode);

    /**
     * 未发布的草稿（version、id），没有时为 null
     */
    @Select("SELECT version, id FROM st_flow_template WHERE flow_code = #{flowCode} AND published = '0' ORDER BY version DESC LIMIT 1")
    Map getUnPublishID(@Param("flowCode") String flowCode);

    /**
     * 已发布的版本，新版本在前
     */
    @Select("SELECT id, version, create_by, create_time, update_by, update_time FROM st_flow_template"
            + " WHERE flow_code = #{flowCode} AND published = '1' ORDER BY version DESC")
    List<Map> getHistoryPublished(@Param("flowCode") String flowCode);

    /**
     * version and published are written exactly as given; the statement fills only the timestamps.
     */
    @Insert("INSERT INTO st_flow_template (flow_code, version, content, main_content, published, create_by, create_time, update_by, update_time)"
            + " VALUES (#{flowCode}, #{version}, #{content}, #{mainContent}, #{published}, #{createBy}, NOW(), #{updateBy}, NOW())")
    void istStFlowTemplate(StFlowTemplate stFlowTemplate);

    /**
     * Updates by primary key, so version and published can change too; setting published to '1'
     * turns that draft row into a released version.
     */
    @Update("UPDATE st_flow_template SET version = #{version}, content = #{content}, main_content = #{mainContent},"
            + " published = #{published}, update_by = #{updateBy}, update_time = NOW() WHERE id = #{id}")
    void updateStFlowTemplate(StFlowTemplate stFlowTemplate);
}
