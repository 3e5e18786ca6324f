/*
 * Persists current form templates, their version history, per-flow scripts with history, and
 * dictionary lookups. Current templates are keyed by flow code plus type, and a null type is
 * stored and matched as '' through IFNULL, so null and '' address the same row. The history tables
 * expose their current maximum version, 0 when empty, so the caller can number the next version
 * before inserting it. The history list also maps the current-template types '' and 'isMobile'
 * onto 'pc' and 'mobile'. Scripts are upserted with REPLACE, and a missing objectid is generated
 * from a dash-free UUID.
 */
package com.cloud.sa.flow.commom.domain.mapper;

import com.cloud.sa.flow.commom.domain.entity.StFormTemplate;
import com.cloud.sa.flow.commom.domain.entity.StFormTemplateHistory;
import com.cloud.sa.flow.commom.domain.entity.StScript;
import com.cloud.sa.flow.commom.domain.entity.StScriptHistory;
import com.cloud.sa.flow.commom.domain.virentity.DictionaryMain;
import com.cloud.sa.flow.commom.domain.virentity.DictionaryParam;
import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

import java.util.List;
import java.util.Map;

/**
 * 表单模板（type: "" PC, "isMobile" 移动端）、表单模板历史（type: "pc" / "mobile"）、表单脚本和字典
 */
@Mapper
public interface StFormTemplateMapper {

    /**
     * A null type is treated as ''; without ORDER BY, duplicate rows make the pick unspecified;
     * null when none exists.
     */
    @Select("SELECT * FROM st_form_template WHERE flow_code = #{flowCode} AND type = IFNULL(#{type}, '') LIMIT 1")
    StFormTemplate getStFormTemplate(@Param("flowCode") String flowCode, @Param("type") String type);

    /**
     * 模板行数（0 不存在）
     */
    @Select("SELECT COUNT(*) FROM st_form_template WHERE flow_code = #{flowCode} AND type = IFNULL(#{type}, '')")
    Integer existStFormTemplate(@Param("flowCode") String flowCode, @Param("type") String type);

    /**
     * createTime falls back to NOW() only when it is null, while updateTime is written as given,
     * even when null.
     */
    @Insert("INSERT INTO st_form_template (flow_code, type, content, create_by, create_time, update_by, update_time)"
            + " VALUES (#{flowCode}, IFNULL(#{type}, ''), #{content}, #{createBy}, IFNULL(#{createTime}, NOW()), #{updateBy}, #{updateTime})")
    void istStFormTemplate(StFormTemplate stFormTemplate);

    /**
     * Updates every row for the flow and type; only content and the update fields change, and a
     * null updateTime becomes NOW().
     */
    @Update("UPDATE st_form_template SET content = #{content}, update_by = #{updateBy}, update_time = IFNULL(#{updateTime}, NOW())"
            + " WHERE flow_code = #{flowCode} AND type = IFNULL(#{type}, '')")
    void updateStFormTemplate(StFormTemplate stFormTemplate);

    /**
     * Reads only flowCode and type from the entity.
     */
    @Delete("DELETE FROM st_form_template WHERE flow_code = #{flowCode} AND type = IFNULL(#{type}, '')")
    void deleteStFormTemplate(StFormTemplate stFormTemplate);

    /**
     * 该流程、该端已有的最大历史版本号，没有时为 0
     */
    @Select("SELECT IFNULL(MAX(version), 0) FROM st_form_template_history WHERE flow_code = #{flowCode} AND type = #{type}")
    Integer getFormTemplateNum(StFormTemplateHistory formTemplateHistory);

    /**
     * Unlike the current template, type is stored as given without IFNULL, and createTime has no
     * database default, so the caller sets version and time.
     */
    @Insert("INSERT INTO st_form_template_history (flow_code, type, version, content, create_by, create_time)"
            + " VALUES (#{flowCode}, #{type}, #{version}, #{content}, #{createBy}, #{createTime})")
    void istStFormTemplateHistory(StFormTemplateHistory formTemplateHistory);

    /**
     * 历史版本列表（不含内容），新版本在前；type 可为 "pc"/"mobile"，也可为 ""/"isMobile"
     */
    @Select("SELECT id, flow_code, type, version, create_by, create_time FROM st_form_template_history"
            + " WHERE flow_code = #{flowCode} AND type = CASE WHEN #{type} = 'isMobile' THEN 'mobile'"
            + " WHEN IFNULL(#{type}, '') = '' THEN 'pc' ELSE #{type} END ORDER BY version DESC")
    List<StFormTemplateHistory> getFormTemplateHistory(@Param("flowCode") String flowCode, @Param("type") String type);

    /**
     * Content of one history version by id; null when the id is absent.
     */
    @Select("SELECT content FROM st_form_template_history WHERE id = #{id}")
    String getFormTemplateContentHistory(@Param("id") Long id);

    /**
     * key is quoted with backticks because KEY is a reserved word in MySQL; ordering by it gives a
     * stable script order.
     */
    @Select("SELECT * FROM st_script WHERE flow_code = #{flowCode} ORDER BY `key`")
    List<StScript> getScriptByFlowCode(@Param("flowCode") String flowCode);

    /**
     * Content by objectid; null when absent.
     */
    @Select("SELECT content FROM st_script WHERE objectid = #{objectid}")
    String getScript(@Param("objectid") String objectid);

    @Delete("DELETE FROM st_script WHERE objectid = #{objectid}")
    void deleteScript(@Param("objectid") String objectid);

    /**
     * 删除再新增脚本：替换 objectid 相同（或流程编码 + key 相同）的行；也接受 StScriptHistory
     */
    @Insert("REPLACE INTO st_script (objectid, flow_code, `key`, content, create_by, create_time, update_by, update_time)"
            + " VALUES (IFNULL(#{objectid}, REPLACE(UUID(), '-', '')), #{flowCode}, #{key}, #{content}, #{createBy}, IFNULL(#{createTime}, NOW()), #{updateBy}, NOW())")
    void deleteAndInsertScript(StScript script);

    /**
     * 该脚本（流程编码 + key）已有的最大历史版本号，没有时为 0
     */
    @Select("SELECT IFNULL(MAX(version), 0) FROM st_script_history WHERE flow_code = #{flowCode} AND `key` = #{key}")
    Integer getHistoryScriptNum(StScriptHistory script);

    /**
     * objectid is stored as given, unlike st_script where a missing one is generated; timestamps
     * come from NOW().
     */
    @Insert("INSERT INTO st_script_history (objectid, flow_code, `key`, content, version, create_by, create_time, update_by, update_time)"
            + " VALUES (#{objectid}, #{flowCode}, #{key}, #{content}, #{version}, #{createBy}, NOW(), #{updateBy}, NOW())")
    void historyScript(StScriptHistory script);

    /**
     * Newest version first; an empty list when the script has no history.
     */
    @Select("SELECT * FROM st_script_history WHERE flow_code = #{flowCode} AND `key` = #{key} ORDER BY version DESC")
    List<StScriptHistory> getScriptHistory(@Param("flowCode") String flowCode, @Param("key") String key);

    /**
     * sourceType '0' means options come from getDictByType; any other value means sourceSql holds
     * the SQL to run for the options.
     */
    @Select("SELECT source_type, source_sql FROM st_dict_main WHERE dict_type = #{type} LIMIT 1")
    DictionaryMain getDictMainByType(@Param("type") String type);

    /**
     * Options sort by sort_id, and id breaks ties so equal sort ids keep their insertion order.
     */
    @Select("SELECT label, `value` FROM st_dict WHERE dict_type = #{type} ORDER BY sort_id, id")
    List<DictionaryParam> getDictByType(@Param("type") String type);

    /**
     * 所有字典：label 为名称，value 为字典类型（表单模板 dynamicKey）
     */
    @Select("SELECT dict_name AS label, dict_type AS `value` FROM st_dict_main ORDER BY id")
    List<Map<String, String>> getAllDict();
}
