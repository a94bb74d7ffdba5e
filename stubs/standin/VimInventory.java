/*
 * Answers vim25 calls from one inventory text file, parsed once into records keyed by field name,
 * with each record's kind under the empty key and entity records also indexed by id. A login sets
 * a single flag that the query calls check. createCollectorForTasks and createCollectorForEvents
 * filter the records once into a fixed item list held under the collector's id. retrieveProperties
 * reads that list back as latestPage, the last page-size items (10 unless setCollectorPageSize
 * changed it). retrievePropertiesEx hands results out in pages, keeping the remainder under a
 * token until continueRetrievePropertiesEx takes it.
 */
package standin;

import com.vmware.vim25.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Stand-in for a vCenter server's vim25 port (vSphere Web Services), which cannot be had here. It
 * answers from an inventory data file and applies the filters the caller passes: task and event
 * time windows, the entity and its recursion, event categories and chain ids, property paths,
 * page sizes and result paging.
 *
 * The file holds one record a line, "kind|key=value|key=value..."; '#' starts a comment line.
 * clock|time=T (the server's clock when a session opens and the file is read; it then runs on in real time),
 * about|apiVersion=V, login|user=U|password=P, service|licenseAssignmentManager=yes|no,
 * entity|type|id|name|parent[|ip|dns|state], taskdesc|key|label,
 * task|key|descriptionId|entity|state|queue|start|complete|chain|name|reason=user:U,alarm:A,schedule:S,system|error,
 * event|type (a vim25 event class)|key|category|time|chain|user|datacenter|computeResource|host|vm (entity ids)|msg,
 * license|key|edition|name|total|used|costUnit|label|features=k:v,k:v,
 * assignment|entityId|scope|entityDisplayName|license, hostlicense|host|license,
 * usage|host (or -)|remainingHours|reserve=key:state,..., availability|feature|description|total|available,
 * evaluation|key=value (expirationDate is a time). Times are ISO 8601. Every call but
 * retrieveServiceContent and login needs a login with a user and password of the file.
 */
public class VimInventory implements VimPortType {
    private final Data data;
    private final Map<String, List<Object>> collectors = new HashMap<String, List<Object>>();
    private final Map<String, Integer> pageSizes = new HashMap<String, Integer>();
    private final Map<String, List<ObjectContent>> pending = new HashMap<String, List<ObjectContent>>();
    private int counter;
    /**
     * One flag serves the whole object, so a single successful login authenticates every caller
     * and logout ends it for all of them, unlike vCenter, where each session is authenticated on
     * its own.
     */
    private boolean loggedIn;

    /** The parsed file, with the instant it was loaded. */
    static class Data {
        long loadedAt = System.currentTimeMillis();
        List<Map<String, String>> records = new ArrayList<Map<String, String>>();
        Map<String, Map<String, String>> entities = new LinkedHashMap<String, Map<String, String>>();

        List<Map<String, String>> all(String kind) {
            List<Map<String, String>> list = new ArrayList<Map<String, String>>();
            for (Map<String, String> r : records) {
                if (kind.equals(r.get(""))) {
                    list.add(r);
                }
            }
            return list;
        }

        String first(String kind, String key) {
            List<Map<String, String>> list = all(kind);
            return list.isEmpty() ? null : list.get(0).get(key);
        }
    }

    public VimInventory() {
        String path = com.eg.EgInstallInfo.getSetting("VIM25_INVENTORY");
        if (path == null) {
            String bin = com.eg.EgInstallInfo.getSetting("EG_STANDIN_BIN");
            path = new File(bin == null ? "stubs/bin" : bin, "../data/vim25/inventory.txt").getPath();
        }
        this.data = load(new File(path));
    }

    private static Data load(File file) {
        Data data = new Data();
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\\|");
                Map<String, String> record = new HashMap<String, String>();
                record.put("", parts[0].trim());
                for (int i = 1; i < parts.length; i++) {
                    int eq = parts[i].indexOf('=');
                    if (eq > 0) {
                        record.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
                    }
                }
                data.records.add(record);
                if ("entity".equals(record.get(""))) {
                    data.entities.put(record.get("id"), record);
                }
            }
        } catch (Exception e) {
            // A missing file is a server with nothing in it: every login fails.
        }
        return data;
    }

    private static ManagedObjectReference mor(String type, String value) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType(type);
        mor.setValue(value);
        return mor;
    }

    private ManagedObjectReference entityMor(String id) {
        Map<String, String> e = id == null ? null : data.entities.get(id);
        return e == null ? null : mor(e.get("type"), id);
    }

    private String entityName(String id) {
        Map<String, String> e = id == null ? null : data.entities.get(id);
        return e == null ? null : e.get("name");
    }

    private static XMLGregorianCalendar time(String text) {
        try {
            return text == null || text.isEmpty() ? null : DatatypeFactory.newInstance().newXMLGregorianCalendar(text);
        } catch (Exception e) {
            return null;
        }
    }

    private static long millis(XMLGregorianCalendar t) {
        return t.toGregorianCalendar().getTimeInMillis();
    }

    /** Whether the time lies in [begin, end]; a missing bound is open, a missing time never lies in a bounded window. */
    private static boolean inWindow(XMLGregorianCalendar t, XMLGregorianCalendar begin, XMLGregorianCalendar end) {
        if (begin == null && end == null) {
            return true;
        }
        if (t == null) {
            return false;
        }
        return (begin == null || millis(t) >= millis(begin)) && (end == null || millis(t) <= millis(end));
    }

    /** Whether the entity id lies under the filter's entity with the given recursion ("self", "children", "all"). */
    private boolean inScope(String id, ManagedObjectReference root, String recursion) {
        if (root == null) {
            return true;
        }
        if (id == null) {
            return false;
        }
        if (id.equals(root.getValue())) {
            return true;
        }
        Map<String, String> e = data.entities.get(id);
        if ("self".equals(recursion) || e == null) {
            return false;
        }
        if ("children".equals(recursion)) {
            return root.getValue().equals(e.get("parent"));
        }
        for (String p = e.get("parent"); p != null && data.entities.containsKey(p); p = data.entities.get(p).get("parent")) {
            if (p.equals(root.getValue())) {
                return true;
            }
        }
        return false;
    }

    private void checkLoggedIn() throws RuntimeFaultFaultMsg {
        if (!loggedIn) {
            throw new RuntimeFaultFaultMsg("The session is not authenticated.");
        }
    }

    public ServiceContent retrieveServiceContent(ManagedObjectReference serviceInstance) {
        ServiceContent sc = new ServiceContent();
        AboutInfo about = new AboutInfo();
        about.setApiVersion(data.first("about", "apiVersion"));
        sc.setAbout(about);
        sc.setRootFolder(mor("Folder", data.entities.isEmpty() ? "group-d1" : data.entities.keySet().iterator().next()));
        sc.setPropertyCollector(mor("PropertyCollector", "propertyCollector"));
        sc.setTaskManager(mor("TaskManager", "TaskManager"));
        sc.setEventManager(mor("EventManager", "EventManager"));
        sc.setLicenseManager(mor("LicenseManager", "LicenseManager"));
        sc.setSearchIndex(mor("SearchIndex", "SearchIndex"));
        sc.setSessionManager(mor("SessionManager", "SessionManager"));
        return sc;
    }

    public UserSession login(ManagedObjectReference sessionManager, String userName, String password, String locale) throws InvalidLoginFaultMsg {
        for (Map<String, String> login : data.all("login")) {
            if (login.get("user").equalsIgnoreCase(userName) && login.get("password").equals(password)) {
                UserSession session = new UserSession();
                session.setUserName(userName);
                loggedIn = true;
                return session;
            }
        }
        throw new InvalidLoginFaultMsg("Cannot complete login due to an incorrect user name or password.");
    }

    public void logout(ManagedObjectReference sessionManager) {
        loggedIn = false;
    }

    public XMLGregorianCalendar currentTime(ManagedObjectReference serviceInstance) throws RuntimeFaultFaultMsg {
        checkLoggedIn();
        XMLGregorianCalendar clock = time(data.first("clock", "time"));
        if (clock == null) {
            throw new RuntimeFaultFaultMsg("No server clock");
        }
        java.util.GregorianCalendar now = clock.toGregorianCalendar();
        now.setTimeInMillis(millis(clock) + System.currentTimeMillis() - data.loadedAt);
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(now);
        } catch (Exception e) {
            throw new RuntimeFaultFaultMsg(e.toString());
        }
    }

    private synchronized ManagedObjectReference newCollector(String type, List<Object> items) {
        ManagedObjectReference collector = mor(type, "session[" + hashCode() + "]" + (++counter));
        collectors.put(collector.getValue(), items);
        return collector;
    }

    public ManagedObjectReference createCollectorForTasks(ManagedObjectReference taskManager, TaskFilterSpec filter) throws RuntimeFaultFaultMsg {
        checkLoggedIn();
        List<Object> items = new ArrayList<Object>();
        for (Map<String, String> t : data.all("task")) {
            TaskInfo info = new TaskInfo();
            info.setKey(t.get("key"));
            info.setTask(mor("Task", t.get("key")));
            info.setName(t.get("name"));
            info.setDescriptionId(t.get("descriptionId"));
            info.setEntity(entityMor(t.get("entity")));
            info.setEntityName(entityName(t.get("entity")));
            info.setState(TaskInfoState.fromValue(t.get("state")));
            info.setQueueTime(time(t.get("queue")));
            info.setStartTime(time(t.get("start")));
            info.setCompleteTime(time(t.get("complete")));
            info.setEventChainId(Integer.parseInt(t.getOrDefault("chain", "0")));
            if (t.get("error") != null) {
                LocalizedMethodFault fault = new LocalizedMethodFault();
                fault.setLocalizedMessage(t.get("error"));
                info.setError(fault);
            }
            String reason = t.getOrDefault("reason", "system");
            String who = reason.substring(reason.indexOf(':') + 1);
            if (reason.startsWith("user:")) {
                TaskReasonUser r = new TaskReasonUser();
                r.setUserName(who);
                info.setReason(r);
            } else if (reason.startsWith("alarm:")) {
                TaskReasonAlarm r = new TaskReasonAlarm();
                r.setAlarmName(who);
                info.setReason(r);
            } else if (reason.startsWith("schedule:")) {
                TaskReasonSchedule r = new TaskReasonSchedule();
                r.setName(who);
                info.setReason(r);
            } else {
                info.setReason(new TaskReasonSystem());
            }
            TaskFilterSpecByTime byTime = filter.getTime();
            if (byTime != null) {
                TaskFilterSpecTimeOption option = byTime.getTimeType();
                XMLGregorianCalendar when = option == TaskFilterSpecTimeOption.STARTED_TIME ? info.getStartTime()
                        : option == TaskFilterSpecTimeOption.COMPLETED_TIME ? info.getCompleteTime() : info.getQueueTime();
                if (!inWindow(when, byTime.getBeginTime(), byTime.getEndTime())) {
                    continue;
                }
            }
            TaskFilterSpecByEntity byEntity = filter.getEntity();
            if (byEntity != null && !inScope(t.get("entity"), byEntity.getEntity(), byEntity.getRecursion() == null ? "self" : byEntity.getRecursion().value())) {
                continue;
            }
            items.add(info);
        }
        // The items are fixed when the collector is made, so tasks recorded later never appear in
        // it, unlike a vCenter history collector, which goes on collecting.
        return newCollector("TaskHistoryCollector", items);
    }

    public ManagedObjectReference createCollectorForEvents(ManagedObjectReference eventManager, EventFilterSpec filter) throws RuntimeFaultFaultMsg {
        checkLoggedIn();
        List<Object> items = new ArrayList<Object>();
        for (Map<String, String> e : data.all("event")) {
            Event event;
            try {
                event = (Event) Class.forName("com.vmware.vim25." + e.get("type")).getDeclaredConstructor().newInstance();
            } catch (Exception ex) {
                throw new RuntimeFaultFaultMsg("Unknown event type " + e.get("type"));
            }
            event.setKey(Integer.parseInt(e.get("key")));
            event.setChainId(Integer.parseInt(e.getOrDefault("chain", e.get("key"))));
            event.setCreatedTime(time(e.get("time")));
            event.setUserName(e.get("user"));
            event.setFullFormattedMessage(e.get("msg"));
            if (e.get("datacenter") != null) {
                DatacenterEventArgument a = new DatacenterEventArgument();
                a.setDatacenter(entityMor(e.get("datacenter")));
                a.setName(entityName(e.get("datacenter")));
                event.setDatacenter(a);
            }
            if (e.get("computeResource") != null) {
                ComputeResourceEventArgument a = new ComputeResourceEventArgument();
                a.setComputeResource(entityMor(e.get("computeResource")));
                a.setName(entityName(e.get("computeResource")));
                event.setComputeResource(a);
            }
            if (e.get("host") != null) {
                HostEventArgument a = new HostEventArgument();
                a.setHost(entityMor(e.get("host")));
                a.setName(entityName(e.get("host")));
                event.setHost(a);
            }
            if (e.get("vm") != null) {
                VmEventArgument a = new VmEventArgument();
                a.setVm(entityMor(e.get("vm")));
                a.setName(entityName(e.get("vm")));
                event.setVm(a);
            }
            EventFilterSpecByTime byTime = filter.getTime();
            if (byTime != null && !inWindow(event.getCreatedTime(), byTime.getBeginTime(), byTime.getEndTime())) {
                continue;
            }
            if (!filter.getCategory().isEmpty() && !filter.getCategory().contains(e.get("category"))) {
                continue;
            }
            if (filter.getEventChainId() != null && filter.getEventChainId().intValue() != event.getChainId()) {
                continue;
            }
            EventFilterSpecByEntity byEntity = filter.getEntity();
            if (byEntity != null) {
                String recursion = byEntity.getRecursion() == null ? "self" : byEntity.getRecursion().value();
                // An event about no entity (a login, say) is an event of the root folder.
                boolean found = e.get("vm") == null && e.get("host") == null && e.get("computeResource") == null && e.get("datacenter") == null
                        && !data.entities.isEmpty() && inScope(data.entities.keySet().iterator().next(), byEntity.getEntity(), recursion);
                for (String arg : new String[] {"vm", "host", "computeResource", "datacenter"}) {
                    found |= e.get(arg) != null && inScope(e.get(arg), byEntity.getEntity(), recursion);
                }
                if (!found) {
                    continue;
                }
            }
            items.add(event);
        }
        // As with tasks, the event list is fixed here and does not grow as a vCenter event
        // collector would.
        return newCollector("EventHistoryCollector", items);
    }

    public synchronized void setCollectorPageSize(ManagedObjectReference collector, int maxCount) throws RuntimeFaultFaultMsg {
        if (!collectors.containsKey(collector.getValue())) {
            throw new RuntimeFaultFaultMsg("The object has already been deleted or has not been completely created");
        }
        pageSizes.put(collector.getValue(), maxCount);
    }

    /**
     * An id that names no collector is ignored here, whereas vCenter faults on a managed object
     * that does not exist.
     */
    public synchronized void destroyCollector(ManagedObjectReference collector) throws RuntimeFaultFaultMsg {
        collectors.remove(collector.getValue());
        pageSizes.remove(collector.getValue());
    }

    /** The value of one property path of an object, or null when it has none. */
    private synchronized Object property(ManagedObjectReference obj, String path) {
        String id = obj.getValue();
        Map<String, String> e = data.entities.get(id);
        if (e != null) {
            if (path.equals("name")) {
                return e.get("name");
            }
            if (path.equals("parent")) {
                return entityMor(e.get("parent"));
            }
            if (path.equals("runtime.connectionState") && e.get("state") != null) {
                return HostSystemConnectionState.fromValue(e.get("state"));
            }
            return null;
        }
        if (collectors.containsKey(id) && path.equals("latestPage")) {
            List<Object> items = collectors.get(id);
            int size = pageSizes.getOrDefault(id, 10);
            List<Object> page = items.subList(Math.max(0, items.size() - size), items.size());
            if (obj.getType().equals("TaskHistoryCollector")) {
                ArrayOfTaskInfo array = new ArrayOfTaskInfo();
                for (Object o : page) {
                    array.getTaskInfo().add((TaskInfo) o);
                }
                return array;
            }
            ArrayOfEvent array = new ArrayOfEvent();
            for (Object o : page) {
                array.getEvent().add((Event) o);
            }
            return array;
        }
        if (obj.getType().equals("TaskManager") && path.equals("description")) {
            TaskDescription description = new TaskDescription();
            for (Map<String, String> d : data.all("taskdesc")) {
                ElementDescription element = new ElementDescription();
                element.setKey(d.get("key"));
                element.setLabel(d.get("label"));
                description.getMethodInfo().add(element);
            }
            return description;
        }
        if (obj.getType().equals("LicenseManager") && path.equals("licenseAssignmentManager")) {
            return "yes".equals(data.first("service", "licenseAssignmentManager")) ? mor("LicenseAssignmentManager", "LicenseAssignmentManager") : null;
        }
        if (obj.getType().equals("LicenseManager") && path.equals("evaluation")) {
            LicenseManagerEvaluationInfo evaluation = new LicenseManagerEvaluationInfo();
            for (Map<String, String> r : data.all("evaluation")) {
                for (Map.Entry<String, String> kv : r.entrySet()) {
                    if (!kv.getKey().isEmpty()) {
                        KeyAnyValue value = new KeyAnyValue();
                        value.setKey(kv.getKey());
                        value.setValue(kv.getKey().equals("expirationDate") ? time(kv.getValue()) : kv.getValue());
                        evaluation.getProperties().add(value);
                    }
                }
            }
            return evaluation;
        }
        return null;
    }

    public List<ObjectContent> retrieveProperties(ManagedObjectReference propertyCollector, List<PropertyFilterSpec> specSet) throws RuntimeFaultFaultMsg {
        checkLoggedIn();
        List<ObjectContent> result = new ArrayList<ObjectContent>();
        for (PropertyFilterSpec spec : specSet) {
            List<ManagedObjectReference> objects = new ArrayList<ManagedObjectReference>();
            for (ObjectSpec os : spec.getObjectSet()) {
                if (!Boolean.TRUE.equals(os.getSkip())) {
                    objects.add(os.getObj());
                }
                // The traversal specs themselves are never read: vCenter follows only the paths
                // they name, while here any non-empty select set pulls in every entity below the
                // object.
                if (!os.getSelectSet().isEmpty()) {
                    // Any traversal from an object walks the inventory tree below it.
                    for (String id : data.entities.keySet()) {
                        if (!id.equals(os.getObj().getValue()) && inScope(id, os.getObj(), "all")) {
                            objects.add(entityMor(id));
                        }
                    }
                }
            }
            for (ManagedObjectReference obj : objects) {
                for (PropertySpec ps : spec.getPropSet()) {
                    if (ps.getType() != null && !ps.getType().equals(obj.getType())) {
                        continue;
                    }
                    ObjectContent content = new ObjectContent();
                    content.setObj(obj);
                    for (String path : ps.getPathSet()) {
                        // A path that property() does not know gives no DynamicProperty and the
                        // object is still returned, whereas vCenter faults with InvalidProperty on
                        // an unknown path.
                        Object value = property(obj, path);
                        if (value != null) {
                            DynamicProperty dp = new DynamicProperty();
                            dp.setName(path);
                            dp.setVal(value);
                            content.getPropSet().add(dp);
                        }
                    }
                    result.add(content);
                }
            }
        }
        return result;
    }

    public RetrieveResult retrievePropertiesEx(ManagedObjectReference propertyCollector, List<PropertyFilterSpec> specSet, RetrieveOptions options) throws RuntimeFaultFaultMsg {
        List<ObjectContent> all = retrieveProperties(propertyCollector, specSet);
        if (all.isEmpty()) {
            return null;
        }
        int max = options == null || options.getMaxObjects() == null || options.getMaxObjects() <= 0 ? Integer.MAX_VALUE : options.getMaxObjects();
        return page(new ArrayList<ObjectContent>(all), max);
    }

    private synchronized RetrieveResult page(List<ObjectContent> rest, int max) {
        RetrieveResult result = new RetrieveResult();
        int n = Math.min(max, rest.size());
        result.getObjects().addAll(rest.subList(0, n));
        if (n < rest.size()) {
            String token = "token" + (++counter);
            pending.put(token, new ArrayList<ObjectContent>(rest.subList(n, rest.size())));
            pageSizes.put(token, max);
            result.setToken(token);
        }
        return result;
    }

    /**
     * No login is checked here, unlike vCenter, where every property collector call needs an
     * authenticated session.
     */
    public synchronized RetrieveResult continueRetrievePropertiesEx(ManagedObjectReference propertyCollector, String token) throws RuntimeFaultFaultMsg {
        List<ObjectContent> rest = pending.remove(token);
        if (rest == null) {
            throw new RuntimeFaultFaultMsg("Invalid token " + token);
        }
        return page(rest, pageSizes.remove(token));
    }

    private LicenseManagerLicenseInfo license(String key) {
        for (Map<String, String> l : data.all("license")) {
            if (l.get("key").equals(key)) {
                LicenseManagerLicenseInfo info = new LicenseManagerLicenseInfo();
                info.setLicenseKey(key);
                info.setEditionKey(l.get("edition"));
                info.setName(l.get("name"));
                info.setTotal(Integer.parseInt(l.getOrDefault("total", "0")));
                info.setUsed(l.get("used") == null ? null : Integer.valueOf(l.get("used")));
                info.setCostUnit(l.get("costUnit"));
                if (l.get("label") != null) {
                    KeyValue label = new KeyValue();
                    label.setKey("label");
                    label.setValue(l.get("label"));
                    info.getLabels().add(label);
                }
                if (l.get("features") != null) {
                    for (String f : l.get("features").split(",")) {
                        KeyValue feature = new KeyValue();
                        feature.setKey(f.substring(0, f.indexOf(':')));
                        feature.setValue(f.substring(f.indexOf(':') + 1));
                        KeyAnyValue property = new KeyAnyValue();
                        property.setKey("feature");
                        property.setValue(feature);
                        info.getProperties().add(property);
                    }
                }
                return info;
            }
        }
        return null;
    }

    public LicenseUsageInfo queryLicenseUsage(ManagedObjectReference licenseManager, ManagedObjectReference host) throws RuntimeFaultFaultMsg {
        checkLoggedIn();
        String hostId = host == null ? "-" : host.getValue();
        for (Map<String, String> u : data.all("usage")) {
            if (u.get("host").equals(hostId)) {
                LicenseUsageInfo usage = new LicenseUsageInfo();
                if (u.get("remainingHours") != null) {
                    EvaluationLicenseSource source = new EvaluationLicenseSource();
                    source.setRemainingHours(Long.valueOf(u.get("remainingHours")));
                    usage.setSource(source);
                } else {
                    usage.setSource(new LicenseSource());
                }
                if (u.get("reserve") != null) {
                    for (String r : u.get("reserve").split(",")) {
                        LicenseReservationInfo info = new LicenseReservationInfo();
                        info.setKey(r.substring(0, r.indexOf(':')));
                        info.setState(LicenseReservationInfoState.fromValue(r.substring(r.indexOf(':') + 1)));
                        usage.getReservationInfo().add(info);
                    }
                }
                return usage;
            }
        }
        return null;
    }

    public List<LicenseAssignmentManagerLicenseAssignment> queryAssignedLicenses(ManagedObjectReference assignmentManager, String entityId) throws RuntimeFaultFaultMsg {
        checkLoggedIn();
        List<LicenseAssignmentManagerLicenseAssignment> list = new ArrayList<LicenseAssignmentManagerLicenseAssignment>();
        for (Map<String, String> a : data.all("assignment")) {
            if (entityId == null || entityId.equals(a.get("entityId"))) {
                LicenseAssignmentManagerLicenseAssignment assignment = new LicenseAssignmentManagerLicenseAssignment();
                assignment.setEntityId(a.get("entityId"));
                assignment.setScope(a.get("scope"));
                assignment.setEntityDisplayName(a.get("entityDisplayName"));
                assignment.setAssignedLicense(license(a.get("license")));
                list.add(assignment);
            }
        }
        return list;
    }

    public HostConnectInfo queryHostConnectionInfo(ManagedObjectReference host) throws RuntimeFaultFaultMsg {
        checkLoggedIn();
        Map<String, String> e = data.entities.get(host.getValue());
        if (e == null || !"connected".equals(e.get("state"))) {
            throw new RuntimeFaultFaultMsg("The host is not connected");
        }
        HostConnectInfo info = new HostConnectInfo();
        for (Map<String, String> h : data.all("hostlicense")) {
            if (h.get("host").equals(host.getValue())) {
                HostLicenseConnectInfo license = new HostLicenseConnectInfo();
                license.setLicense(license(h.get("license")));
                license.setEvaluation((LicenseManagerEvaluationInfo) property(mor("LicenseManager", "LicenseManager"), "evaluation"));
                info.setLicense(license);
            }
        }
        return info;
    }

    /**
     * The host argument is ignored, so every host gets the same list of availability records,
     * whereas vCenter answers for the host given.
     */
    public List<LicenseAvailabilityInfo> queryLicenseSourceAvailability(ManagedObjectReference licenseManager, ManagedObjectReference host) throws RuntimeFaultFaultMsg {
        checkLoggedIn();
        List<LicenseAvailabilityInfo> list = new ArrayList<LicenseAvailabilityInfo>();
        for (Map<String, String> a : data.all("availability")) {
            LicenseFeatureInfo feature = new LicenseFeatureInfo();
            feature.setFeatureName(a.get("feature"));
            feature.setFeatureDescription(a.get("description"));
            LicenseAvailabilityInfo info = new LicenseAvailabilityInfo();
            info.setFeature(feature);
            info.setTotal(Integer.parseInt(a.get("total")));
            info.setAvailable(Integer.parseInt(a.get("available")));
            list.add(info);
        }
        return list;
    }

    private ManagedObjectReference findHost(String key, String value) {
        for (Map<String, String> e : data.entities.values()) {
            if ("HostSystem".equals(e.get("type")) && value.equalsIgnoreCase(e.get(key))) {
                return entityMor(e.get("id"));
            }
        }
        return null;
    }

    public ManagedObjectReference findByIp(ManagedObjectReference searchIndex, ManagedObjectReference datacenter, String ip, boolean vmSearch) throws RuntimeFaultFaultMsg {
        checkLoggedIn();
        // A virtual machine search always gives null here, whereas vCenter searches the virtual
        // machines for the address.
        return vmSearch ? null : findHost("ip", ip);
    }

    public ManagedObjectReference findByDnsName(ManagedObjectReference searchIndex, ManagedObjectReference datacenter, String dnsName, boolean vmSearch) throws RuntimeFaultFaultMsg {
        checkLoggedIn();
        // As in findByIp, a virtual machine search always gives null rather than a lookup among
        // virtual machines.
        return vmSearch ? null : findHost("dns", dnsName);
    }
}
