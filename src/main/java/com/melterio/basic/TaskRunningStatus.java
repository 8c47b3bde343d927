package com.melterio.basic;

/**
 * The state of a server background task, as its "status" field names it.
 */
public enum TaskRunningStatus {
    RUNNING,
    COMPLETED,
    FAILED;

    /** An unknown status ends the polling as a failure. */
    public static TaskRunningStatus toEnum(String status) {
        for (TaskRunningStatus value : values()) {
            if (value.name().equalsIgnoreCase(status)) {
                return value;
            }
        }
        return FAILED;
    }
}
