package com.vmware.vim25;

/** Stand-in for the vim25 event type VmMigratedEvent (vSphere Web Services). */
public class VmMigratedEvent extends Event {
}
