package com.vmware.vim25;

import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Stand-in for the vim25 port of the vSphere Web Services (vCenter / ESX), which cannot be had
 * here: only the operations the agent calls. {@link VimService} gives the implementation that
 * answers from an inventory data file.
 */
public interface VimPortType {
    ServiceContent retrieveServiceContent(ManagedObjectReference serviceInstance) throws RuntimeFaultFaultMsg;

    /**
     * In the vim25 port, login also declares InvalidLocaleFaultMsg; this stub declares only the
     * invalid-login and runtime faults.
     */
    UserSession login(ManagedObjectReference sessionManager, String userName, String password, String locale) throws InvalidLoginFaultMsg, RuntimeFaultFaultMsg;

    void logout(ManagedObjectReference sessionManager) throws RuntimeFaultFaultMsg;

    XMLGregorianCalendar currentTime(ManagedObjectReference serviceInstance) throws RuntimeFaultFaultMsg;

    ManagedObjectReference createCollectorForTasks(ManagedObjectReference taskManager, TaskFilterSpec filter) throws RuntimeFaultFaultMsg;

    ManagedObjectReference createCollectorForEvents(ManagedObjectReference eventManager, EventFilterSpec filter) throws RuntimeFaultFaultMsg;

    void setCollectorPageSize(ManagedObjectReference collector, int maxCount) throws RuntimeFaultFaultMsg;

    void destroyCollector(ManagedObjectReference collector) throws RuntimeFaultFaultMsg;

    /**
     * The real retrieveProperties, retrievePropertiesEx and continueRetrievePropertiesEx also
     * declare InvalidPropertyFaultMsg, which this stub leaves out, so code compiled against it
     * need not catch that fault.
     */
    List<ObjectContent> retrieveProperties(ManagedObjectReference propertyCollector, List<PropertyFilterSpec> specSet) throws RuntimeFaultFaultMsg;

    RetrieveResult retrievePropertiesEx(ManagedObjectReference propertyCollector, List<PropertyFilterSpec> specSet, RetrieveOptions options) throws RuntimeFaultFaultMsg;

    RetrieveResult continueRetrievePropertiesEx(ManagedObjectReference propertyCollector, String token) throws RuntimeFaultFaultMsg;

    LicenseUsageInfo queryLicenseUsage(ManagedObjectReference licenseManager, ManagedObjectReference host) throws RuntimeFaultFaultMsg;

    List<LicenseAssignmentManagerLicenseAssignment> queryAssignedLicenses(ManagedObjectReference assignmentManager, String entityId) throws RuntimeFaultFaultMsg;

    HostConnectInfo queryHostConnectionInfo(ManagedObjectReference host) throws RuntimeFaultFaultMsg;

    List<LicenseAvailabilityInfo> queryLicenseSourceAvailability(ManagedObjectReference licenseManager, ManagedObjectReference host) throws RuntimeFaultFaultMsg;

    ManagedObjectReference findByIp(ManagedObjectReference searchIndex, ManagedObjectReference datacenter, String ip, boolean vmSearch) throws RuntimeFaultFaultMsg;

    ManagedObjectReference findByDnsName(ManagedObjectReference searchIndex, ManagedObjectReference datacenter, String dnsName, boolean vmSearch) throws RuntimeFaultFaultMsg;
}
