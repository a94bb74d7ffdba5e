package com.vmware.vim25;

/** Stand-in for the vim25 data object ElementDescription (vSphere Web Services); only the members the agent calls. */
public class ElementDescription extends DynamicData {
    protected String key;
    protected String label;

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String value) {
        this.label = value;
    }
}
