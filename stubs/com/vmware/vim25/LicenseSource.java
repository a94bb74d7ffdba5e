package com.vmware.vim25;

/** Stand-in for the vim25 data object LicenseSource (vSphere Web Services); only the members the agent calls. */
public class LicenseSource extends DynamicData {
}
