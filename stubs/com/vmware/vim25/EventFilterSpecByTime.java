package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

/** Stand-in for the vim25 data object EventFilterSpecByTime (vSphere Web Services); only the members the agent calls. */
public class EventFilterSpecByTime extends DynamicData {
    protected XMLGregorianCalendar beginTime;
    protected XMLGregorianCalendar endTime;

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
