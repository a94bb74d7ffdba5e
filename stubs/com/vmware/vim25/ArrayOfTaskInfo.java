package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the vim25 data object ArrayOfTaskInfo (vSphere Web Services); only the members the agent calls. */
public class ArrayOfTaskInfo {
    protected List<TaskInfo> taskInfo;

    public List<TaskInfo> getTaskInfo() {
        if (taskInfo == null) {
            taskInfo = new ArrayList<TaskInfo>();
        }
        return taskInfo;
    }
}
