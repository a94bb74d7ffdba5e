package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the vim25 data object ArrayOfEvent (vSphere Web Services); only the members the agent calls. */
public class ArrayOfEvent {
    protected List<Event> event;

    public List<Event> getEvent() {
        if (event == null) {
            event = new ArrayList<Event>();
        }
        return event;
    }
}
