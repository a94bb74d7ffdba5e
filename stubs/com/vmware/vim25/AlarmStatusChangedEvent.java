package com.vmware.vim25;

/** Stand-in for the vim25 event type AlarmStatusChangedEvent (vSphere Web Services). */
public class AlarmStatusChangedEvent extends Event {
}
