/*
 * Turns an exception into the two strings an exception record stores: the innermost cause's
 * message and the full stack-trace text.
 */
package com.cloud.sa.flow.engine.core;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常信息工具
 */
public class StExceptionUtil {

    /**
     * 最内层原因的信息
     */
    public static String getRootErrorMessage(Exception e) {
        Throwable root = e;
        // Stopping at a self-referencing cause avoids an endless loop. For example, a wrapper
        // caused by IOException("b") yields "b".
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        // When the root has no message, toString supplies at least the class name, so the result
        // is never null.
        return root.getMessage() == null ? root.toString() : root.getMessage();
    }

    /**
     * 完整堆栈文本
     */
    public static String getExceptionMessage(Exception e) {
        StringWriter sw = new StringWriter();
        // printStackTrace writes the whole cause chain, and try-with-resources closes the writer
        // before its text is read.
        try (PrintWriter pw = new PrintWriter(sw)) {
            e.printStackTrace(pw);
        }
        return sw.toString();
    }
}
