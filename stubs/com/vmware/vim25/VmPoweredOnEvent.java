package com.vmware.vim25;

/** Stand-in for the vim25 event type VmPoweredOnEvent (vSphere Web Services). */
public class VmPoweredOnEvent extends Event {
}
