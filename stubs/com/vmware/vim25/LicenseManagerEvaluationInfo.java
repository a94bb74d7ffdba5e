package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the vim25 data object LicenseManagerEvaluationInfo (vSphere Web Services); only the members the agent calls. */
public class LicenseManagerEvaluationInfo extends DynamicData {
    protected List<KeyAnyValue> properties;

    public List<KeyAnyValue> getProperties() {
        if (properties == null) {
            properties = new ArrayList<KeyAnyValue>();
        }
        return properties;
    }
}
