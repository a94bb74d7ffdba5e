package com.vmware.vim25;

/** Stand-in for the vim25 enumeration LicenseReservationInfoState (vSphere Web Services). */
public enum LicenseReservationInfoState {
    NOT_USED("notUsed"),
    NO_LICENSE("noLicense"),
    UNLICENSED_USE("unlicensedUse"),
    LICENSED("licensed");

    private final String value;

    LicenseReservationInfoState(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static LicenseReservationInfoState fromValue(String v) {
        for (LicenseReservationInfoState c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
