/*
 * One approval comment as displayed: who wrote it, the text, a flag, when it was created and the
 * signature image address.
 */
package com.cloud.sa.flow.commom.domain.virentity;

import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 审批意见显示
 */
@Data
public class StCommentVo implements Serializable {
    private String userCode;
    private String userName;
    private String comment;
    private Integer flag;
    private LocalDateTime createTime;
    /** 签名图片地址 */
    private String imageUrl;
}
