package com.vmware.vim25;

/** Stand-in for the vim25 data object DatacenterEventArgument (vSphere Web Services); only the members the agent calls. */
public class DatacenterEventArgument extends EntityEventArgument {
    protected ManagedObjectReference datacenter;

    public ManagedObjectReference getDatacenter() {
        return datacenter;
    }

    public void setDatacenter(ManagedObjectReference value) {
        this.datacenter = value;
    }
}
