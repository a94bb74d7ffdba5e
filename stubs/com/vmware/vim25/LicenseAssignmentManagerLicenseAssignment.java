package com.vmware.vim25;

/** Stand-in for the vim25 data object LicenseAssignmentManagerLicenseAssignment (vSphere Web Services); only the members the agent calls. */
public class LicenseAssignmentManagerLicenseAssignment extends DynamicData {
    protected String entityId;
    protected String scope;
    protected String entityDisplayName;
    protected LicenseManagerLicenseInfo assignedLicense;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String value) {
        this.entityId = value;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String value) {
        this.scope = value;
    }

    public String getEntityDisplayName() {
        return entityDisplayName;
    }

    public void setEntityDisplayName(String value) {
        this.entityDisplayName = value;
    }

    public LicenseManagerLicenseInfo getAssignedLicense() {
        return assignedLicense;
    }

    public void setAssignedLicense(LicenseManagerLicenseInfo value) {
        this.assignedLicense = value;
    }
}
