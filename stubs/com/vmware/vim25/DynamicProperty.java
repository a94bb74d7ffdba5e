package com.vmware.vim25;

/** Stand-in for the vim25 data object DynamicProperty (vSphere Web Services); only the members the agent calls. */
public class DynamicProperty {
    protected String name;
    protected Object val;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public Object getVal() {
        return val;
    }

    public void setVal(Object value) {
        this.val = value;
    }
}
