package unnamed;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimService;

import java.net.URL;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One logged-in session with a vCenter's web services (vim25). Vm25ConnectionPool hands it out;
 * the helpers that share it serialize their calls through its lock.
 */
public class Vm25Connection {
    /** Set when a caller gave up waiting on this connection; the pool then drops it. */
    public volatile boolean isAnyTimeout = false;
    final URL url;
    final String user;
    VimPortType service;
    ServiceContent serviceContent;
    final ManagedObjectReference serviceInstance = new ManagedObjectReference();
    final ReentrantLock lock = new ReentrantLock();
    boolean inUse;

    Vm25Connection(URL url, String user) {
        this.url = url;
        this.user = user;
        serviceInstance.setType("ServiceInstance");
        serviceInstance.setValue("ServiceInstance");
    }

    /**
     * Logs in; false with the reason logged when the server refuses or cannot be reached.
     */
    boolean connect(String password) {
        try {
            service = new VimService().getVimPort();
            serviceContent = service.retrieveServiceContent(serviceInstance);
            service.login(serviceContent.getSessionManager(), user, password, null);
            return true;
        } catch (Exception e) {
            System.err.println("[Vm25Connection] cannot log in to " + url + " as " + user + ": " + e.getMessage());
            return false;
        }
    }

    void disconnect() {
        try {
            if (service != null && serviceContent != null) {
                service.logout(serviceContent.getSessionManager());
            }
        } catch (Exception e) {
            // The session ends with the connection either way.
        }
        service = null;
        serviceContent = null;
    }
}
