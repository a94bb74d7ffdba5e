package com.vmware.vim25;

/** Stand-in for the vim25 event type VmRelocatedEvent (vSphere Web Services). */
public class VmRelocatedEvent extends Event {
}
