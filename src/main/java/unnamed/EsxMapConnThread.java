package unnamed;

/**
 * One licence collection for VCHostLicenseDetails, run in its own thread so the caller can give
 * up after a timeout. The thread starts itself: it connects to the vCenter, collects, returns the
 * connection and sets done.
 */
public class EsxMapConnThread extends Thread {
    public volatile boolean done = false;
    private final ESX3iInfo esx;
    private final VCHostLicenseDetails details;
    private final boolean isVc;

    public EsxMapConnThread(ESX3iInfo esx, VCHostLicenseDetails details, boolean isVc) {
        super("EsxMapConnThread-" + esx.reportingName);
        this.esx = esx;
        this.details = details;
        this.isVc = isVc;
        setDaemon(true);
        start();
    }

    public void run() {
        try {
            if (details.getEsxConnection(esx.getVirtualCenterUrl(), esx.getRootUser(), esx.getRootPassword())) {
                details.toMonitorVmPerformance(isVc);
            }
        } catch (Exception e) {
            System.err.println("[EsxMapConnThread] " + EgInstallInfo.getStackTraceAsString(e));
        } finally {
            details.disconnectEsx();
            done = true;
        }
    }
}
