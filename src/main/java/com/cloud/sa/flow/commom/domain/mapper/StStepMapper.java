/*
 * Flow steps through MyBatis-Plus CRUD, plus a full-row update and a per-instance step counter.
 * Unlike BaseMapper.updateById, which by default skips null fields, updateStStep writes every
 * listed column as given.
 */
package com.cloud.sa.flow.commom.domain.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cloud.sa.flow.commom.domain.entity.StStep;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface StStepMapper extends BaseMapper<StStep> {

    /**
     * 整行更新（空值也写入，取回时要清空完成时间）
     */
    @Update("UPDATE st_step SET stepid = #{stepid}, nodeid = #{nodeid}, instanceid = #{instanceid}, "
            + "biz_objectid = #{bizObjectid}, state = #{state}, approval = #{approval}, "
            + "activity_code = #{activityCode}, activity_name = #{activityName}, finish_time = #{finishTime}, "
            + "update_by = #{updateBy}, update_time = #{updateTime} WHERE objectid = #{objectid}")
    int updateStStep(StStep step);

    /**
     * COALESCE makes an instance with no steps return 0 instead of null, so the result can be used
     * in arithmetic directly.
     */
    @Select("SELECT COALESCE(MAX(stepid), 0) FROM st_step WHERE instanceid = #{instanceId}")
    Integer getMaxStepId(@Param("instanceId") String instanceId);
}
