package com.vmware.vim25;

/** Stand-in for the vim25 fault InvalidLoginFaultMsg (vSphere Web Services). */
public class InvalidLoginFaultMsg extends Exception {
    public InvalidLoginFaultMsg(String message) {
        super(message);
    }
}
