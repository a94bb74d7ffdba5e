/*
 * Wraps one Vm25Connection and turns its vim25 calls into simple results. The constructor derives
 * a major.minor API version from the service content, and that version later chooses between the
 * older and the paged property-retrieval calls. getCurrentVCTime and each call through retrieve
 * take the connection's lock for the service call and release it in finally. Property look-ups
 * build a PropertyFilterSpec from object specs and property paths, either for given objects or for
 * the whole inventory reached from the root folder. Service-call failures surface as null or -1
 * rather than exceptions.
 */
package unnamed;

import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RetrieveOptions;
import com.vmware.vim25.RetrieveResult;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.VimPortType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The calls the vCenter collections make over one Vm25Connection: its service and service
 * content, the server's clock and version, and property retrieval. Callers hold lock(...) around
 * each service call so that threads sharing the connection take turns.
 */
public class VCHelper {
    /**
     * Every service call goes through this connection, and its lock is the one that lock and
     * unlock act on.
     */
    private final Vm25Connection conn;
    /** The server's API version, e.g. 6.7; 0 when unknown. */
    public float vcVersion;

    public VCHelper(Vm25Connection conn) {
        this.conn = conn;
        try {
            String[] parts = conn.serviceContent.getAbout().getApiVersion().split("\\.");
            // Only the first two dotted parts count: "6.7.3" gives 6.7, and a bare "7" gives 7.0.
            vcVersion = Float.parseFloat(parts[0] + "." + (parts.length > 1 ? parts[1] : "0"));
        } catch (Exception e) {
            // Any failure, such as a missing about object or a non-numeric part, leaves 0. That is
            // at most 4.0, so retrieve then takes the older retrieveProperties path.
            vcVersion = 0f;
        }
    }

    public ServiceContent getServiceContent() {
        return conn.serviceContent;
    }

    public VimPortType getService() {
        return conn.service;
    }

    public void lock(String who) {
        // The who argument is not used; this blocks until the connection's lock is acquired.
        conn.lock.lock();
    }

    public void unlock(String who) {
        // Unlocking only when this thread holds the lock means an unlock without a matching lock
        // does nothing instead of throwing.
        if (conn.lock.isHeldByCurrentThread()) {
            conn.lock.unlock();
        }
    }

    /**
     * The server's current time in milliseconds, or -1 when it cannot be read.
     */
    public long getCurrentVCTime() {
        XMLGregorianCalendar time = getCurrentVCTime(true);
        // The -1 sentinel stands for an unreadable time; otherwise the calendar is converted to
        // epoch milliseconds.
        return time == null ? -1 : time.toGregorianCalendar().getTimeInMillis();
    }

    /**
     * The server's current time, or null when it cannot be read.
     */
    public XMLGregorianCalendar getCurrentVCTime(boolean asCalendar) {
        // The asCalendar flag is not read. The lock covers only the currentTime call, and finally
        // releases it even when that call throws.
        lock("getCurrentVCTime");
        try {
            return conn.service.currentTime(conn.serviceInstance);
        } catch (Exception e) {
            return null;
        } finally {
            unlock("getCurrentVCTime");
        }
    }

    /**
     * The value of one property of an object, or null.
     */
    public Object getDynamicProperty(ManagedObjectReference mor, String path) {
        // The property type comes from the reference itself, and retrieve gives null for both an
        // empty result and a failure.
        ObjectContent[] contents = retrieve(mor.getType(), new ObjectSpec[] {objectSpec(mor)}, new String[] {path});
        if (contents != null) {
            for (ObjectContent content : contents) {
                for (DynamicProperty dp : content.getPropSet()) {
                    // Only an exact name match counts, and the first matching property wins.
                    if (path.equals(dp.getName())) {
                        return dp.getVal();
                    }
                }
            }
        }
        return null;
    }

    /**
     * The properties of every object of the type in the inventory, or null.
     */
    public ObjectContent[] getObjectContent(String type, String[] props) {
        ObjectSpec root = objectSpec(conn.serviceContent.getRootFolder());
        // Skipping the root folder keeps it out of the results. The traversals below walk outward
        // from it, and the type filter in retrieve keeps only objects of the requested type.
        root.setSkip(Boolean.TRUE);
        TraversalSpec walk = new TraversalSpec();
        walk.setName("folderTraversal");
        walk.setType("Folder");
        walk.setPath("childEntity");
        walk.setSkip(Boolean.FALSE);
        // These selection specs refer to other traversals by name, so the names must match exactly
        // those given to the specs added to the same select set.
        addSelections(walk, "folderTraversal", "dcToHostFolder", "dcToVmFolder", "crToHost");
        root.getSelectSet().add(walk);
        root.getSelectSet().add(traversal("dcToHostFolder", "Datacenter", "hostFolder"));
        root.getSelectSet().add(traversal("dcToVmFolder", "Datacenter", "vmFolder"));
        root.getSelectSet().add(traversal("crToHost", "ComputeResource", "host"));
        // Each traversal below points back to folderTraversal, so folders nested under datacenters
        // and compute resources are walked too.
        return retrieve(type, new ObjectSpec[] {root}, props);
    }

    /**
     * The properties of the given objects, or null.
     */
    public ObjectContent[] getObjectContentForSpecifiedMorefs(String type, ManagedObjectReference[] mors, String[] props) {
        ObjectSpec[] specs = new ObjectSpec[mors.length];
        for (int i = 0; i < mors.length; i++) {
            specs[i] = objectSpec(mors[i]);
        }
        return retrieve(type, specs, props);
    }

    /**
     * Adds the objects of the result to the list, following its token page by page.
     */
    public ArrayList getResultFromRetrieveResult(ArrayList list, RetrieveResult result, ManagedObjectReference pc) {
        // A non-null token means more pages are waiting. This method takes no lock of its own, so
        // only calls made from inside retrieve run under the connection's lock.
        while (result != null) {
            list.addAll(result.getObjects());
            String token = result.getToken();
            if (token == null) {
                break;
            }
            try {
                result = conn.service.continueRetrievePropertiesEx(pc, token);
            } catch (Exception e) {
                // A failure while paging keeps the pages already added, so the caller gets a
                // partial list.
                break;
            }
        }
        return list;
    }

    private static TraversalSpec traversal(String name, String type, String path) {
        TraversalSpec spec = new TraversalSpec();
        spec.setName(name);
        spec.setType(type);
        spec.setPath(path);
        spec.setSkip(Boolean.FALSE);
        addSelections(spec, "folderTraversal");
        return spec;
    }

    private static void addSelections(TraversalSpec spec, String... names) {
        for (String name : names) {
            SelectionSpec selection = new SelectionSpec();
            selection.setName(name);
            spec.getSelectSet().add(selection);
        }
    }

    private static ObjectSpec objectSpec(ManagedObjectReference mor) {
        ObjectSpec spec = new ObjectSpec();
        spec.setObj(mor);
        // Skip false puts the object itself in the result, not only what is reached from it.
        spec.setSkip(Boolean.FALSE);
        return spec;
    }

    private ObjectContent[] retrieve(String type, ObjectSpec[] objects, String[] props) {
        PropertySpec propSpec = new PropertySpec();
        propSpec.setType(type);
        // With all set to false, only the listed paths are returned.
        propSpec.setAll(Boolean.FALSE);
        propSpec.getPathSet().addAll(Arrays.asList(props));
        PropertyFilterSpec filter = new PropertyFilterSpec();
        filter.getPropSet().add(propSpec);
        filter.getObjectSet().addAll(Arrays.asList(objects));
        ManagedObjectReference pc = conn.serviceContent.getPropertyCollector();
        lock("retrieve");
        try {
            List<ObjectContent> contents;
            // A version of 4.0 or less, including the unknown 0, uses retrieveProperties without
            // paging. Newer servers use retrievePropertiesEx with default options, and
            // getResultFromRetrieveResult follows its tokens.
            if (vcVersion <= 4.0f) {
                contents = conn.service.retrieveProperties(pc, Arrays.asList(filter));
            } else {
                contents = getResultFromRetrieveResult(new ArrayList(), conn.service.retrievePropertiesEx(pc, Arrays.asList(filter), new RetrieveOptions()), pc);
            }
            // An empty result becomes null, so callers see the same null for "nothing found" and
            // for a failed call.
            return contents == null || contents.isEmpty() ? null : contents.toArray(new ObjectContent[0]);
        } catch (Exception e) {
            return null;
        } finally {
            unlock("retrieve");
        }
    }
}
