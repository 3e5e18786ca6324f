/*
 * Keeps, for each thread, the id of the task item being acted on. A value stays until it is set
 * again on the same thread, because nothing here removes it.
 */
package com.cloud.sa.flow.commom.common.system;

/**
 * 当前线程正在处理的任务
 */
public class RequestContextHolder {

    private static final ThreadLocal<String> taskBeingManipulatedId = new ThreadLocal<>();

    public static String getTaskBeingManipulatedId() {
        return taskBeingManipulatedId.get();
    }

    public static void setTaskBeingManipulatedId(String taskItemId) {
        taskBeingManipulatedId.set(taskItemId);
    }
}
