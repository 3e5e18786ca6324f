/*
 * Reads and writes approval comments for flow instances, adding two annotated statements to the
 * inherited MyBatis-Plus CRUD. The read joins the user table for display data and sorts by
 * create_time, with id breaking ties between rows from the same moment.
 */
package com.cloud.sa.flow.commom.domain.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cloud.sa.flow.commom.domain.entity.StComment;
import com.cloud.sa.flow.commom.domain.virentity.StCommentVo;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import java.util.List;

@Mapper
public interface StCommentMapper extends BaseMapper<StComment> {

    /**
     * 实例的审批意见，按时间先后，带意见人姓名
     */
    @Select("SELECT c.user_code, u.user_name, u.image_url, c.comment, c.flag, c.create_time FROM st_comment c "
            + "LEFT JOIN st_user u ON u.user_code = c.user_code "
            + "WHERE c.instanceid = #{instanceId} ORDER BY c.create_time, c.id")
    List<StCommentVo> getStCommentByInstanceid(@Param("instanceId") String instanceId);

    /**
     * create_time comes from the database clock through NOW(), so any createTime set on the entity
     * is ignored; id is not listed and is left to the table.
     */
    @Insert("INSERT INTO st_comment (biz_objectid, instanceid, task_item_id, user_code, comment, flag, create_time) "
            + "VALUES (#{bizObjectid}, #{instanceid}, #{taskItemId}, #{userCode}, #{comment}, #{flag}, NOW())")
    void istStComment(StComment comment);
}
