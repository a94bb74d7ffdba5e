package com.vmware.vim25;

/** Stand-in for the vim25 event type TaskEvent (vSphere Web Services). */
public class TaskEvent extends Event {
}
