package com.vmware.vim25;

/** Stand-in for the vim25 data object KeyValue (vSphere Web Services); only the members the agent calls. */
public class KeyValue extends DynamicData {
    protected String key;
    protected String value;

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
