package unnamed;

/**
 * One task and event collection for VCTaskAndEventBase, run in its own thread so the caller can
 * give up after a timeout. The thread starts itself: it connects to the vCenter, collects, and
 * returns the connection, then sets status (whether it connected) and done.
 */
public class VCConnectionThread extends Thread {
    public volatile boolean done = false;
    public volatile boolean status = false;
    private final ESX3iInfo esx;
    private final VCTaskAndEventBase base;

    public VCConnectionThread(ESX3iInfo esx, VCTaskAndEventBase base) {
        super("VCConnectionThread-" + esx.reportingName);
        this.esx = esx;
        this.base = base;
        setDaemon(true);
        start();
    }

    public void run() {
        try {
            if (base.getVCConnection(esx.getVirtualCenterUrl(), esx.getRootUser(), esx.getRootPassword())) {
                base.toMonitorVcEvents();
                status = true;
            }
        } catch (Exception e) {
            base.logToErrorFile("ERROR", "VCConnectionThread", EgInstallInfo.getStackTraceAsString(e));
        } finally {
            base.disconnectVC();
            done = true;
        }
    }
}
