/*
 * Approval comment row in st_comment that links a business object, an instance and a task item to
 * the user who commented. The convenience constructor sets every field except id and createTime.
 * id therefore comes from database auto-increment, and createTime stays null unless it is set
 * before insert.
 */
package com.cloud.sa.flow.commom.domain.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 审批意见
 */
@Data
@NoArgsConstructor
@TableName("st_comment")
public class StComment implements Serializable {
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    private String bizObjectid;
    private String instanceid;
    private String taskItemId;
    private String userCode;
    private String comment;
    /** 1 正常, -1 驳回 */
    private Integer flag;
    private LocalDateTime createTime;

    public StComment(String bizObjectid, String instanceid, String taskItemId, String userCode, String comment, Integer flag) {
        this.bizObjectid = bizObjectid;
        this.instanceid = instanceid;
        this.taskItemId = taskItemId;
        this.userCode = userCode;
        this.comment = comment;
        this.flag = flag;
    }
}
