package com.vmware.vim25;

/** Stand-in for the vim25 enumeration TaskFilterSpecTimeOption (vSphere Web Services). */
public enum TaskFilterSpecTimeOption {
    QUEUED_TIME("queuedTime"),
    STARTED_TIME("startedTime"),
    COMPLETED_TIME("completedTime");

    private final String value;

    TaskFilterSpecTimeOption(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static TaskFilterSpecTimeOption fromValue(String v) {
        for (TaskFilterSpecTimeOption c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
