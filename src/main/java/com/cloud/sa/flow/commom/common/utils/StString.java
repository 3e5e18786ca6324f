/*
 * Small string helpers that tolerate null input.
 */
package com.cloud.sa.flow.commom.common.utils;

import java.util.UUID;

/**
 * 字符串工具
 */
public class StString {

    public static String getUUID() {
        // Removing the hyphens leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * 按分隔符拆分，空串得到空数组
     */
    public static String[] split(String str, String separator) {
        if (isEmpty(str)) {
            return new String[0];
        }
        // The separator is quoted, so "." or "|" splits literally. String.split drops trailing
        // empty parts, so "a,b,," gives ["a", "b"].
        return str.split(java.util.regex.Pattern.quote(separator));
    }

    /**
     * null 转为空串
     */
    public static String toString(Object obj) {
        return obj == null ? "" : obj.toString();
    }
}
