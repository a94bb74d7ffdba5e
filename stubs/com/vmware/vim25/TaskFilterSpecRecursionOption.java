package com.vmware.vim25;

/** Stand-in for the vim25 enumeration TaskFilterSpecRecursionOption (vSphere Web Services). */
public enum TaskFilterSpecRecursionOption {
    SELF("self"),
    CHILDREN("children"),
    ALL("all");

    private final String value;

    TaskFilterSpecRecursionOption(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static TaskFilterSpecRecursionOption fromValue(String v) {
        for (TaskFilterSpecRecursionOption c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
