package com.vmware.vim25;

/** Stand-in for the vim25 data object TaskReasonSchedule (vSphere Web Services); only the members the agent calls. */
public class TaskReasonSchedule extends TaskReason {
    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }
}
