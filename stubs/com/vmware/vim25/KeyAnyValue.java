package com.vmware.vim25;

/** Stand-in for the vim25 data object KeyAnyValue (vSphere Web Services); only the members the agent calls. */
public class KeyAnyValue extends DynamicData {
    protected String key;
    protected Object value;

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
