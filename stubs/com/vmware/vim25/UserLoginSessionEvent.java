package com.vmware.vim25;

/** Stand-in for the vim25 event type UserLoginSessionEvent (vSphere Web Services). */
public class UserLoginSessionEvent extends Event {
}
