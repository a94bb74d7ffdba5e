package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

/** Stand-in for the vim25 data object Event (vSphere Web Services); only the members the agent calls. */
public class Event extends DynamicData {
    protected int key;
    protected int chainId;
    protected XMLGregorianCalendar createdTime;
    protected String userName;
    protected DatacenterEventArgument datacenter;
    protected ComputeResourceEventArgument computeResource;
    protected HostEventArgument host;
    protected VmEventArgument vm;
    protected String fullFormattedMessage;

    public int getKey() {
        return key;
    }

    public void setKey(int value) {
        this.key = value;
    }

    public int getChainId() {
        return chainId;
    }

    public void setChainId(int value) {
        this.chainId = value;
    }

    public XMLGregorianCalendar getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(XMLGregorianCalendar value) {
        this.createdTime = value;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String value) {
        this.userName = value;
    }

    public DatacenterEventArgument getDatacenter() {
        return datacenter;
    }

    public void setDatacenter(DatacenterEventArgument value) {
        this.datacenter = value;
    }

    public ComputeResourceEventArgument getComputeResource() {
        return computeResource;
    }

    public void setComputeResource(ComputeResourceEventArgument value) {
        this.computeResource = value;
    }

    public HostEventArgument getHost() {
        return host;
    }

    public void setHost(HostEventArgument value) {
        this.host = value;
    }

    public VmEventArgument getVm() {
        return vm;
    }

    public void setVm(VmEventArgument value) {
        this.vm = value;
    }

    public String getFullFormattedMessage() {
        return fullFormattedMessage;
    }

    public void setFullFormattedMessage(String value) {
        this.fullFormattedMessage = value;
    }
}
