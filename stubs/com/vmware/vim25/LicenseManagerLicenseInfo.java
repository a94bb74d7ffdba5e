package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the vim25 data object LicenseManagerLicenseInfo (vSphere Web Services); only the members the agent calls. */
public class LicenseManagerLicenseInfo extends DynamicData {
    protected String licenseKey;
    protected String editionKey;
    protected String name;
    protected int total;
    protected Integer used;
    protected String costUnit;
    protected List<KeyAnyValue> properties;
    protected List<KeyValue> labels;

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String value) {
        this.licenseKey = value;
    }

    public String getEditionKey() {
        return editionKey;
    }

    public void setEditionKey(String value) {
        this.editionKey = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int value) {
        this.total = value;
    }

    public Integer getUsed() {
        return used;
    }

    public void setUsed(Integer value) {
        this.used = value;
    }

    public String getCostUnit() {
        return costUnit;
    }

    public void setCostUnit(String value) {
        this.costUnit = value;
    }

    public List<KeyAnyValue> getProperties() {
        if (properties == null) {
            properties = new ArrayList<KeyAnyValue>();
        }
        return properties;
    }

    public List<KeyValue> getLabels() {
        if (labels == null) {
            labels = new ArrayList<KeyValue>();
        }
        return labels;
    }
}
