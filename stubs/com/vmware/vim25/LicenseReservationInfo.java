package com.vmware.vim25;

/** Stand-in for the vim25 data object LicenseReservationInfo (vSphere Web Services); only the members the agent calls. */
public class LicenseReservationInfo extends DynamicData {
    protected String key;
    protected LicenseReservationInfoState state;

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public LicenseReservationInfoState getState() {
        return state;
    }

    public void setState(LicenseReservationInfoState value) {
        this.state = value;
    }
}
