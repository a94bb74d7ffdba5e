package unnamed;

import com.egurkha.util.EgJNIUtil;

import java.util.Hashtable;

/**
 * The host's network use: each run reads the perfmon counters "Bytes Total/sec" and "Current
 * Bandwidth" (bits/sec) of every Network Interface instance and keeps the highest use of an
 * interface's bandwidth in percent, with the time of the run, per reporting name for
 * CtxCapPlanTest.
 */
public class WinNetworkTrafficTest extends GenericTest {
    /** Reporting name to the highest bandwidth use of an interface, in percent (Double). */
    public static Hashtable winNetworkHash = new Hashtable();
    /** Reporting name to when winNetworkHash was last filled (Long, ms). */
    public static Hashtable winNetworkLastRunHash = new Hashtable();

    public WinNetworkTrafficTest(String[] args) {
        super(args);
    }

    public void computeMeasures(Hashtable h) {
        String[] interfaces = EgJNIUtil.discoverInstances("Network Interface");
        if (interfaces == null || interfaces.length == 0) {
            return;
        }
        double[][] values = new EgJNIUtil().getCounterValue("Network Interface", interfaces, new String[] {"Bytes Total/sec", "Current Bandwidth"});
        double highest = -1;
        for (int i = 0; values != null && i < interfaces.length; i++) {
            if (values[i][0] >= 0 && values[i][1] > 0) {
                highest = Math.max(highest, values[i][0] * 8 * 100 / values[i][1]);
            }
        }
        if (highest >= 0) {
            winNetworkHash.put(reportingName, highest);
            winNetworkLastRunHash.put(reportingName, System.currentTimeMillis());
        }
    }
}
