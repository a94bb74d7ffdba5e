package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

/** Stand-in for the vim25 data object TaskInfo (vSphere Web Services); only the members the agent calls. */
public class TaskInfo extends DynamicData {
    /**
     * Only some members of the vim25 TaskInfo are kept here. The real data object also carries
     * fields such as progress, result, cancelled, cancelable, description and the parent and root
     * task keys, which this stub does not have.
     */
    protected String key;
    protected ManagedObjectReference task;
    protected String name;
    protected String descriptionId;
    protected ManagedObjectReference entity;
    protected String entityName;
    protected TaskInfoState state;
    protected LocalizedMethodFault error;
    protected TaskReason reason;
    protected XMLGregorianCalendar queueTime;
    protected XMLGregorianCalendar startTime;
    protected XMLGregorianCalendar completeTime;
    protected int eventChainId;

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public ManagedObjectReference getTask() {
        return task;
    }

    public void setTask(ManagedObjectReference value) {
        this.task = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public void setDescriptionId(String value) {
        this.descriptionId = value;
    }

    public ManagedObjectReference getEntity() {
        return entity;
    }

    public void setEntity(ManagedObjectReference value) {
        this.entity = value;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String value) {
        this.entityName = value;
    }

    public TaskInfoState getState() {
        return state;
    }

    public void setState(TaskInfoState value) {
        this.state = value;
    }

    public LocalizedMethodFault getError() {
        return error;
    }

    public void setError(LocalizedMethodFault value) {
        this.error = value;
    }

    public TaskReason getReason() {
        return reason;
    }

    public void setReason(TaskReason value) {
        this.reason = value;
    }

    public XMLGregorianCalendar getQueueTime() {
        return queueTime;
    }

    public void setQueueTime(XMLGregorianCalendar value) {
        this.queueTime = value;
    }

    public XMLGregorianCalendar getStartTime() {
        return startTime;
    }

    public void setStartTime(XMLGregorianCalendar value) {
        this.startTime = value;
    }

    public XMLGregorianCalendar getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(XMLGregorianCalendar value) {
        this.completeTime = value;
    }

    public int getEventChainId() {
        return eventChainId;
    }

    public void setEventChainId(int value) {
        this.eventChainId = value;
    }
}
