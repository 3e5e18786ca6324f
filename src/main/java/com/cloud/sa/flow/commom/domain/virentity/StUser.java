/*
 * Maps a row of st_user with department details copied alongside; StOrganizeService.GetUserByCode
 * caches these objects in a Redis hash keyed by userCode rather than by the userId primary key.
 */
package com.cloud.sa.flow.commom.domain.virentity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;

/**
 * 用户
 */
@Data
@TableName("st_user")
public class StUser implements Serializable {
    /**
     * user_id is supplied by the caller (IdType.INPUT), not generated.
     */
    @TableId(value = "user_id", type = IdType.INPUT)
    private String userId;
    private String userCode;
    private String userName;
    /** 所属部门 id */
    private String deptId;
    /** 所属部门名称 */
    private String userDept;
    /** 上级部门 id，以 / 分隔 */
    private String parentIds;
    /** 所属部门 fjm */
    private String fjm;
    private Integer sortId;
}
