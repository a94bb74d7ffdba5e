package com.vmware.vim25;

/** Stand-in for the vim25 data object SelectionSpec (vSphere Web Services); only the members the agent calls. */
public class SelectionSpec extends DynamicData {
    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }
}
