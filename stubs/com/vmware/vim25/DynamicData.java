package com.vmware.vim25;

/** Stand-in for the vim25 data object DynamicData (vSphere Web Services); only the members the agent calls. */
public class DynamicData {
}
