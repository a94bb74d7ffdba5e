package com.vmware.vim25;

/** Stand-in for the vim25 data object TaskReasonUser (vSphere Web Services); only the members the agent calls. */
public class TaskReasonUser extends TaskReason {
    protected String userName;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String value) {
        this.userName = value;
    }
}
