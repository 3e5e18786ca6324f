/*
 * Event-additive rows through MyBatis-Plus CRUD, plus one query that returns an event's name and
 * callback url as a map keyed eventName and url. That query gives null when the id has no row.
 */
package com.cloud.sa.flow.commom.domain.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cloud.sa.flow.commom.domain.entity.setting.StEventAdditive;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

import java.util.Map;

@Mapper
public interface StEventAdditiveMapper extends BaseMapper<StEventAdditive> {

    /**
     * 事件名称与回调地址（键 eventName、url）
     */
    @Select("SELECT event_name AS eventName, url FROM st_event_additive WHERE id = #{id}")
    Map<String, String> selectEventUrl(Integer id);
}
