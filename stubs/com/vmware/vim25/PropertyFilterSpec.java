package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the vim25 data object PropertyFilterSpec (vSphere Web Services); only the members the agent calls. */
public class PropertyFilterSpec extends DynamicData {
    protected List<PropertySpec> propSet;
    protected List<ObjectSpec> objectSet;

    public List<PropertySpec> getPropSet() {
        if (propSet == null) {
            propSet = new ArrayList<PropertySpec>();
        }
        return propSet;
    }

    public List<ObjectSpec> getObjectSet() {
        if (objectSet == null) {
            objectSet = new ArrayList<ObjectSpec>();
        }
        return objectSet;
    }
}
