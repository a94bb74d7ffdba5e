package com.vmware.vim25;

/** Stand-in for the vim25 data object TaskFilterSpecByEntity (vSphere Web Services); only the members the agent calls. */
public class TaskFilterSpecByEntity extends DynamicData {
    protected ManagedObjectReference entity;
    protected TaskFilterSpecRecursionOption recursion;

    public ManagedObjectReference getEntity() {
        return entity;
    }

    public void setEntity(ManagedObjectReference value) {
        this.entity = value;
    }

    public TaskFilterSpecRecursionOption getRecursion() {
        return recursion;
    }

    public void setRecursion(TaskFilterSpecRecursionOption value) {
        this.recursion = value;
    }
}
