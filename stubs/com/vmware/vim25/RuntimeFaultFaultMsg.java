package com.vmware.vim25;

/** Stand-in for the vim25 fault RuntimeFaultFaultMsg (vSphere Web Services). */
public class RuntimeFaultFaultMsg extends Exception {
    public RuntimeFaultFaultMsg(String message) {
        super(message);
    }
}
