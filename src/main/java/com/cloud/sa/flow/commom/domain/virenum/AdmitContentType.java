/*
 * Gives each permission target kind its lowercase string code, "dept", "emp" or "post", read
 * through getCode.
 */
package com.cloud.sa.flow.commom.domain.virenum;

/**
 * 权限内容类型
 */
public enum AdmitContentType {
    /** 部门 */
    DEPT("dept"),
    /** 人员 */
    EMP("emp"),
    /** 岗位 */
    POST("post");

    private final String code;

    AdmitContentType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
