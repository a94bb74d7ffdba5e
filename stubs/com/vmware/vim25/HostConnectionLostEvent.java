package com.vmware.vim25;

/** Stand-in for the vim25 event type HostConnectionLostEvent (vSphere Web Services). */
public class HostConnectionLostEvent extends Event {
}
