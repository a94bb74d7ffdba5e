package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the vim25 data object LicenseUsageInfo (vSphere Web Services); only the members the agent calls. */
public class LicenseUsageInfo extends DynamicData {
    protected LicenseSource source;
    protected List<LicenseReservationInfo> reservationInfo;

    public LicenseSource getSource() {
        return source;
    }

    public void setSource(LicenseSource value) {
        this.source = value;
    }

    public List<LicenseReservationInfo> getReservationInfo() {
        if (reservationInfo == null) {
            reservationInfo = new ArrayList<LicenseReservationInfo>();
        }
        return reservationInfo;
    }
}
