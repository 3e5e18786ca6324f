/*
 * Plain MyBatis-Plus CRUD mapper for StInstance rows; every query is inherited from BaseMapper.
 */
package com.cloud.sa.flow.commom.domain.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.cloud.sa.flow.commom.domain.entity.StInstance;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface StInstanceMapper extends BaseMapper<StInstance> {
}
