package com.vmware.vim25;

/** Stand-in for the vim25 data object HostConnectInfo (vSphere Web Services); only the members the agent calls. */
public class HostConnectInfo extends DynamicData {
    protected HostLicenseConnectInfo license;

    public HostLicenseConnectInfo getLicense() {
        return license;
    }

    public void setLicense(HostLicenseConnectInfo value) {
        this.license = value;
    }
}
