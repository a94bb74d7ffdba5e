package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the vim25 data object RetrieveResult (vSphere Web Services); only the members the agent calls. */
public class RetrieveResult extends DynamicData {
    protected String token;
    protected List<ObjectContent> objects;

    public String getToken() {
        return token;
    }

    public void setToken(String value) {
        this.token = value;
    }

    public List<ObjectContent> getObjects() {
        if (objects == null) {
            objects = new ArrayList<ObjectContent>();
        }
        return objects;
    }
}
