package com.vmware.vim25;

/** Stand-in for the vim25 data object VmEventArgument (vSphere Web Services); only the members the agent calls. */
public class VmEventArgument extends EntityEventArgument {
    protected ManagedObjectReference vm;

    public ManagedObjectReference getVm() {
        return vm;
    }

    public void setVm(ManagedObjectReference value) {
        this.vm = value;
    }
}
