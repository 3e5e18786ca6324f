/*
 * Reads numbering settings: the single global sequence configuration, taken as the lowest-id row,
 * and the per-flow current counter from st_sequence_code. The counter is null for a flow that has
 * no counter row yet.
 */
package com.cloud.sa.flow.commom.domain.mapper;

import com.cloud.sa.flow.commom.domain.entity.setting.StSequence;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface StSequenceMapper {

    /**
     * 单号全局设置（唯一一行）
     */
    @Select("SELECT id, code_begin, code_length, data_format FROM st_sequence ORDER BY id LIMIT 1")
    StSequence getGlobalSequenceSetting();

    /**
     * 流程当前流水号（下一个可用的号），没有则为 null
     */
    @Select("SELECT cur_code FROM st_sequence_code WHERE flow_code = #{flowCode}")
    Integer getCurSequenceCode(String flowCode);
}
