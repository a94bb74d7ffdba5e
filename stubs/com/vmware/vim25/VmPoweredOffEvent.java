package com.vmware.vim25;

/** Stand-in for the vim25 event type VmPoweredOffEvent (vSphere Web Services). */
public class VmPoweredOffEvent extends Event {
}
