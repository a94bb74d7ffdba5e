package com.vmware.vim25;

/** Stand-in for the vim25 data object HostEventArgument (vSphere Web Services); only the members the agent calls. */
public class HostEventArgument extends EntityEventArgument {
    protected ManagedObjectReference host;

    public ManagedObjectReference getHost() {
        return host;
    }

    public void setHost(ManagedObjectReference value) {
        this.host = value;
    }
}
