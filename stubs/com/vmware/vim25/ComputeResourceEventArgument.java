package com.vmware.vim25;

/** Stand-in for the vim25 data object ComputeResourceEventArgument (vSphere Web Services); only the members the agent calls. */
public class ComputeResourceEventArgument extends EntityEventArgument {
    protected ManagedObjectReference computeResource;

    public ManagedObjectReference getComputeResource() {
        return computeResource;
    }

    public void setComputeResource(ManagedObjectReference value) {
        this.computeResource = value;
    }
}
