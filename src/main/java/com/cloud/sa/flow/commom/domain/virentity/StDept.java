/*
 * Maps a row of st_dept through MyBatis-Plus; the dept_id key is supplied by the caller
 * (IdType.INPUT), not generated.
 */
package com.cloud.sa.flow.commom.domain.virentity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;

/**
 * 部门（编码以 dept_ 开头，fjm 每级 6 位）
 */
@Data
@TableName("st_dept")
public class StDept implements Serializable {
    @TableId(value = "dept_id", type = IdType.INPUT)
    private String deptId;
    private String deptCode;
    private String deptName;
    /** 上级部门 id，以 / 分隔 */
    private String parentIds;
    /**
     * With 6 characters per level, a department two levels deep has a 12-character fjm.
     */
    private String fjm;
    private Integer sort;
}
