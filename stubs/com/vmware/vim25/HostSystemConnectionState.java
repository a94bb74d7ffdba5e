package com.vmware.vim25;

/** Stand-in for the vim25 enumeration HostSystemConnectionState (vSphere Web Services). */
public enum HostSystemConnectionState {
    CONNECTED("connected"),
    NOT_RESPONDING("notResponding"),
    DISCONNECTED("disconnected");

    private final String value;

    HostSystemConnectionState(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static HostSystemConnectionState fromValue(String v) {
        for (HostSystemConnectionState c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
