package com.vmware.vim25;

/** Stand-in for the vim25 data object UserSession (vSphere Web Services); only the members the agent calls. */
public class UserSession extends DynamicData {
    protected String userName;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String value) {
        this.userName = value;
    }
}
