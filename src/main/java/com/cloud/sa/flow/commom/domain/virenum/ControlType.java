/*
 * Lists form control kinds, each with the string code the form uses for it.
 */
package com.cloud.sa.flow.commom.domain.virenum;

import java.util.ArrayList;
import java.util.List;

/**
 * 表单控件类型
 */
public enum ControlType {
    DATE("date"),
    TIME("time"),
    NUMBER("number"),
    UPLOAD_FILE("uploadFile"),
    UPLOAD_IMG("uploadImg"),
    INPUT("input"),
    TABLE("table");

    private final String type;

    ControlType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the codes in declaration order as a new list (date, time, number, uploadFile,
     * uploadImg, input, table), so callers may change it without touching the enum.
     */
    public static List<String> getAllType() {
        List<String> types = new ArrayList<>();
        for (ControlType value : values()) {
            types.add(value.type);
        }
        return types;
    }
}
