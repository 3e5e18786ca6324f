/*
 * Task items of flow instances: MyBatis-Plus CRUD, a full-row update, and reads that join each
 * task to its step on instanceid plus stepid to reach the template node id. The caller passes the
 * approved and rejected state codes and the fill-in activity code, so these queries fix none of
 * those values. Tasks at the fill-in activity are left out of the approval history.
 * getLastOperation returns only the most recent match by finish_time, with stepid breaking ties,
 * while getLastApprovalInformation returns every match.
 */
package com.cloud.sa.flow.commom.domain.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cloud.sa.flow.commom.domain.entity.StTaskitem;
import com.cloud.sa.flow.commom.domain.virentity.FormLoadTemplate;
import com.cloud.sa.flow.commom.domain.virentity.TaskItemDisplay;
import com.cloud.sa.flow.commom.domain.virentity.ViewListPassed;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

import java.util.List;
import java.util.Map;

@Mapper
public interface StTaskitemMapper extends BaseMapper<StTaskitem> {

    /**
     * 整行更新（空值也写入，取回时要清空完成人和完成时间）
     */
    @Update("UPDATE st_taskitem SET instanceid = #{instanceid}, biz_objectid = #{bizObjectid}, flow_code = #{flowCode}, "
            + "flow_version = #{flowVersion}, stepid = #{stepid}, activity_code = #{activityCode}, activity_name = #{activityName}, "
            + "item_type = #{itemType}, form_code = #{formCode}, originator = #{originator}, participant = #{participant}, "
            + "finisher = #{finisher}, delegent = #{delegent}, forwarder = #{forwarder}, state = #{state}, auto_pass = #{autoPass}, "
            + "source_task_id = #{sourceTaskId}, receive_time = #{receiveTime}, start_time = #{startTime}, finish_time = #{finishTime}, "
            + "update_by = #{updateBy}, update_time = #{updateTime} WHERE objectid = #{objectid}")
    int updateStTaskitem(StTaskitem taskitem);

    /**
     * 除填写节点外最新一个已处理（通过或打回）的任务：状态和所在步骤的节点ID
     */
    @Select("SELECT s.nodeid, t.state FROM st_taskitem t "
            + "JOIN st_step s ON s.instanceid = t.instanceid AND s.stepid = t.stepid "
            + "WHERE t.instanceid = #{instanceId} AND t.state IN (#{approved}, #{reject}) AND t.activity_code <> #{writeCode} "
            + "ORDER BY t.finish_time DESC, t.stepid DESC LIMIT 1")
    Map<String, Object> getLastOperation(@Param("instanceId") String instanceId, @Param("approved") Integer approved,
                                         @Param("reject") Integer reject, @Param("writeCode") String writeCode);

    /**
     * DISTINCT collapses a user who approved several tasks into one entry, and only the approved
     * state counts.
     */
    @Select("SELECT DISTINCT participant FROM st_taskitem WHERE instanceid = #{instanceId} AND state = #{approved}")
    List<String> getParticipantPassed(@Param("instanceId") String instanceId, @Param("approved") Integer approved);

    /**
     * Uses the same filter as getLastOperation but returns every match, ordered by step and then
     * finish time so it reads as a history; activity_name is aliased to node_name for
     * ViewListPassed.
     */
    @Select("SELECT t.stepid, t.activity_name AS node_name, t.participant, t.state, s.nodeid, t.activity_code "
            + "FROM st_taskitem t JOIN st_step s ON s.instanceid = t.instanceid AND s.stepid = t.stepid "
            + "WHERE t.instanceid = #{instanceId} AND t.state IN (#{approved}, #{reject}) AND t.activity_code <> #{writeCode} "
            + "ORDER BY t.stepid, t.finish_time")
    List<ViewListPassed> getLastApprovalInformation(@Param("instanceId") String instanceId, @Param("approved") Integer approved,
                                                    @Param("reject") Integer reject, @Param("writeCode") String writeCode);

    /**
     * The LEFT JOIN keeps the task's flow code and version even when its step row is missing, in
     * which case node_id is null; null when the task id is unknown.
     */
    @Select("SELECT t.flow_code, t.flow_version, s.nodeid AS node_id FROM st_taskitem t "
            + "LEFT JOIN st_step s ON s.instanceid = t.instanceid AND s.stepid = t.stepid "
            + "WHERE t.objectid = #{taskId} LIMIT 1")
    FormLoadTemplate getFormLoadTemplate(@Param("taskId") String taskId);

    /**
     * participant shows the user's name when a matching user exists and falls back to the raw user
     * code otherwise; rows are ordered by step and then receive time.
     */
    @Select("SELECT t.objectid, t.activity_name, t.state, t.item_type, t.receive_time, t.finish_time, t.delegent, t.forwarder, "
            + "COALESCE(u.user_name, t.participant) AS participant "
            + "FROM st_taskitem t LEFT JOIN st_user u ON u.user_code = t.participant "
            + "WHERE t.instanceid = #{instanceId} ORDER BY t.stepid, t.receive_time")
    List<TaskItemDisplay> getStTaskitemListByInstanceid(@Param("instanceId") String instanceId);
}
