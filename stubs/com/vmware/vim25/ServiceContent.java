package com.vmware.vim25;

/** Stand-in for the vim25 data object ServiceContent (vSphere Web Services); only the members the agent calls. */
public class ServiceContent extends DynamicData {
    protected AboutInfo about;
    protected ManagedObjectReference rootFolder;
    protected ManagedObjectReference propertyCollector;
    protected ManagedObjectReference taskManager;
    protected ManagedObjectReference eventManager;
    protected ManagedObjectReference licenseManager;
    protected ManagedObjectReference searchIndex;
    protected ManagedObjectReference sessionManager;

    public AboutInfo getAbout() {
        return about;
    }

    public void setAbout(AboutInfo value) {
        this.about = value;
    }

    public ManagedObjectReference getRootFolder() {
        return rootFolder;
    }

    public void setRootFolder(ManagedObjectReference value) {
        this.rootFolder = value;
    }

    public ManagedObjectReference getPropertyCollector() {
        return propertyCollector;
    }

    public void setPropertyCollector(ManagedObjectReference value) {
        this.propertyCollector = value;
    }

    public ManagedObjectReference getTaskManager() {
        return taskManager;
    }

    public void setTaskManager(ManagedObjectReference value) {
        this.taskManager = value;
    }

    public ManagedObjectReference getEventManager() {
        return eventManager;
    }

    public void setEventManager(ManagedObjectReference value) {
        this.eventManager = value;
    }

    public ManagedObjectReference getLicenseManager() {
        return licenseManager;
    }

    public void setLicenseManager(ManagedObjectReference value) {
        this.licenseManager = value;
    }

    public ManagedObjectReference getSearchIndex() {
        return searchIndex;
    }

    public void setSearchIndex(ManagedObjectReference value) {
        this.searchIndex = value;
    }

    public ManagedObjectReference getSessionManager() {
        return sessionManager;
    }

    public void setSessionManager(ManagedObjectReference value) {
        this.sessionManager = value;
    }
}
