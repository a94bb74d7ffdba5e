package com.vmware.vim25;

/** Stand-in for the vim25 data object TaskReason (vSphere Web Services); only the members the agent calls. */
public class TaskReason extends DynamicData {
}
