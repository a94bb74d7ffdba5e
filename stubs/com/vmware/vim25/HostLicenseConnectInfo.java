package com.vmware.vim25;

/** Stand-in for the vim25 data object HostLicenseConnectInfo (vSphere Web Services); only the members the agent calls. */
public class HostLicenseConnectInfo extends DynamicData {
    protected LicenseManagerLicenseInfo license;
    protected LicenseManagerEvaluationInfo evaluation;

    public LicenseManagerLicenseInfo getLicense() {
        return license;
    }

    public void setLicense(LicenseManagerLicenseInfo value) {
        this.license = value;
    }

    public LicenseManagerEvaluationInfo getEvaluation() {
        return evaluation;
    }

    public void setEvaluation(LicenseManagerEvaluationInfo value) {
        this.evaluation = value;
    }
}
