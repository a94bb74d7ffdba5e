package com.vmware.vim25;

/** Stand-in for the vim25 data object LicenseAvailabilityInfo (vSphere Web Services); only the members the agent calls. */
public class LicenseAvailabilityInfo extends DynamicData {
    protected LicenseFeatureInfo feature;
    protected int total;
    protected int available;

    public LicenseFeatureInfo getFeature() {
        return feature;
    }

    public void setFeature(LicenseFeatureInfo value) {
        this.feature = value;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int value) {
        this.total = value;
    }

    public int getAvailable() {
        return available;
    }

    public void setAvailable(int value) {
        this.available = value;
    }
}
