/*
 * Exposes StTaskAgent records through the inherited MyBatis-Plus CRUD methods, adding no queries
 * of its own.
 */
package com.cloud.sa.flow.commom.domain.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cloud.sa.flow.commom.domain.entity.StTaskAgent;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface StTaskAgentMapper extends BaseMapper<StTaskAgent> {
}
