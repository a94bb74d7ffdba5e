package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the vim25 data object EventFilterSpec (vSphere Web Services); only the members the agent calls. */
public class EventFilterSpec extends DynamicData {
    protected EventFilterSpecByEntity entity;
    protected EventFilterSpecByTime time;
    protected Integer eventChainId;
    protected List<String> category;

    public EventFilterSpecByEntity getEntity() {
        return entity;
    }

    public void setEntity(EventFilterSpecByEntity value) {
        this.entity = value;
    }

    public EventFilterSpecByTime getTime() {
        return time;
    }

    public void setTime(EventFilterSpecByTime value) {
        this.time = value;
    }

    public Integer getEventChainId() {
        return eventChainId;
    }

    public void setEventChainId(Integer value) {
        this.eventChainId = value;
    }

    public List<String> getCategory() {
        if (category == null) {
            category = new ArrayList<String>();
        }
        return category;
    }
}
