/*
 * Metadata for one uploaded file; the url getter adds a shared static prefix, so the stored url
 * stays relative.
 */
package com.cloud.sa.flow.engine.mop.data;

import lombok.Data;

import java.io.Serializable;

/**
 * 上传文件信息（图片字段值的元素）
 */
@Data
public class FileUploadInfo implements Serializable {
    /** 文件访问前缀，序列化前设置 */
    public static String fileBaseUrl;

    private String uid;
    private String name;
    private String url;
    private String status;

    public String getUrl() {
        // With a base of "/f/" and a url of "a.png" the getter returns "/f/a.png"; if either is
        // null, url comes back unchanged.
        return fileBaseUrl == null || url == null ? url : fileBaseUrl + url;
    }
}
