package com.vmware.vim25;

/** Stand-in for the vim25 data object EventFilterSpecByEntity (vSphere Web Services); only the members the agent calls. */
public class EventFilterSpecByEntity extends DynamicData {
    protected ManagedObjectReference entity;
    protected EventFilterSpecRecursionOption recursion;

    public ManagedObjectReference getEntity() {
        return entity;
    }

    public void setEntity(ManagedObjectReference value) {
        this.entity = value;
    }

    public EventFilterSpecRecursionOption getRecursion() {
        return recursion;
    }

    public void setRecursion(EventFilterSpecRecursionOption value) {
        this.recursion = value;
    }
}
