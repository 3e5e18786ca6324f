/*
 * Maps a row of st_post through MyBatis-Plus; post_code is the caller-supplied primary key
 * (IdType.INPUT), and fjm is kept alongside the owning department id.
 */
package com.cloud.sa.flow.commom.domain.virentity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;

/**
 * 岗位（编码以 post_ 开头）
 */
@Data
@TableName("st_post")
public class StPost implements Serializable {
    @TableId(value = "post_code", type = IdType.INPUT)
    private String postCode;
    private String postName;
    /** 所属部门 id */
    private String postDept;
    private String fjm;
}
