package com.vmware.vim25;

/** Stand-in for the vim25 data object AboutInfo (vSphere Web Services); only the members the agent calls. */
public class AboutInfo extends DynamicData {
    protected String apiVersion;

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String value) {
        this.apiVersion = value;
    }
}
