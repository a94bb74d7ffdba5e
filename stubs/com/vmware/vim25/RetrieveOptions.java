package com.vmware.vim25;

/** Stand-in for the vim25 data object RetrieveOptions (vSphere Web Services); only the members the agent calls. */
public class RetrieveOptions extends DynamicData {
    protected Integer maxObjects;

    public Integer getMaxObjects() {
        return maxObjects;
    }
}
