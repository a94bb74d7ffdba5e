package com.vmware.vim25;

/** Stand-in for the vim25 data object LicenseFeatureInfo (vSphere Web Services); only the members the agent calls. */
public class LicenseFeatureInfo extends DynamicData {
    protected String featureName;
    protected String featureDescription;

    public String getFeatureName() {
        return featureName;
    }

    public void setFeatureName(String value) {
        this.featureName = value;
    }

    public String getFeatureDescription() {
        return featureDescription;
    }

    public void setFeatureDescription(String value) {
        this.featureDescription = value;
    }
}
