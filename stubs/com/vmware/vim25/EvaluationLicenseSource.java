package com.vmware.vim25;

/** Stand-in for the vim25 data object EvaluationLicenseSource (vSphere Web Services); only the members the agent calls. */
public class EvaluationLicenseSource extends LicenseSource {
    protected Long remainingHours;

    public Long getRemainingHours() {
        return remainingHours;
    }

    public void setRemainingHours(Long value) {
        this.remainingHours = value;
    }
}
