package com.vmware.vim25;

/** Stand-in for the vim25 data object TaskReasonAlarm (vSphere Web Services); only the members the agent calls. */
public class TaskReasonAlarm extends TaskReason {
    protected String alarmName;

    public String getAlarmName() {
        return alarmName;
    }

    public void setAlarmName(String value) {
        this.alarmName = value;
    }
}
