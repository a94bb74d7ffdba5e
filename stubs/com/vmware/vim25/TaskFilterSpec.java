package com.vmware.vim25;

/** Stand-in for the vim25 data object TaskFilterSpec (vSphere Web Services); only the members the agent calls. */
public class TaskFilterSpec extends DynamicData {
    protected TaskFilterSpecByEntity entity;
    protected TaskFilterSpecByTime time;

    public TaskFilterSpecByEntity getEntity() {
        return entity;
    }

    public void setEntity(TaskFilterSpecByEntity value) {
        this.entity = value;
    }

    public TaskFilterSpecByTime getTime() {
        return time;
    }

    public void setTime(TaskFilterSpecByTime value) {
        this.time = value;
    }
}
