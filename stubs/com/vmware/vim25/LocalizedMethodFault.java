package com.vmware.vim25;

/** Stand-in for the vim25 data object LocalizedMethodFault (vSphere Web Services); only the members the agent calls. */
public class LocalizedMethodFault extends DynamicData {
    protected String localizedMessage;

    public String getLocalizedMessage() {
        return localizedMessage;
    }

    public void setLocalizedMessage(String value) {
        this.localizedMessage = value;
    }
}
