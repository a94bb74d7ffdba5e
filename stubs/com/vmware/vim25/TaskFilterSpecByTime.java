package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

/** Stand-in for the vim25 data object TaskFilterSpecByTime (vSphere Web Services); only the members the agent calls. */
public class TaskFilterSpecByTime extends DynamicData {
    protected TaskFilterSpecTimeOption timeType;
    protected XMLGregorianCalendar beginTime;
    protected XMLGregorianCalendar endTime;

    public TaskFilterSpecTimeOption getTimeType() {
        return timeType;
    }

    public void setTimeType(TaskFilterSpecTimeOption value) {
        this.timeType = value;
    }

    public XMLGregorianCalendar getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(XMLGregorianCalendar value) {
        this.beginTime = value;
    }

    public XMLGregorianCalendar getEndTime() {
        return endTime;
    }

    public void setEndTime(XMLGregorianCalendar value) {
        this.endTime = value;
    }
}
