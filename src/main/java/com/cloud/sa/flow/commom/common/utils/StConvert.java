/*
 * Lenient conversions that return null, or a supplied default, where parsing fails instead of
 * throwing.
 */
package com.cloud.sa.flow.commom.common.utils;

/**
 * 类型转换工具
 */
public class StConvert {

    /**
     * 转为整数，无法转换时返回 null
     */
    public static Integer toInt(Object value) {
        if (value == null) {
            return null;
        }
        // Numbers are narrowed with intValue: 3.9 becomes 3, and a long beyond int range wraps.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            // Text is trimmed first, so " 42 " gives 42, while "4.2" or "" gives null.
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static int toInt(Object value, int defaultValue) {
        Integer result = toInt(value);
        return result == null ? defaultValue : result;
    }

    public static String toStr(Object value) {
        return value == null ? null : value.toString();
    }
}
