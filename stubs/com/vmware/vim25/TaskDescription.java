package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the vim25 data object TaskDescription (vSphere Web Services); only the members the agent calls. */
public class TaskDescription extends DynamicData {
    protected List<ElementDescription> methodInfo;

    public List<ElementDescription> getMethodInfo() {
        if (methodInfo == null) {
            methodInfo = new ArrayList<ElementDescription>();
        }
        return methodInfo;
    }
}
