package com.vmware.vim25;

/** Stand-in for the vim25 data object ManagedObjectReference (vSphere Web Services); only the members the agent calls. */
public class ManagedObjectReference {
    protected String type;
    protected String value;

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
