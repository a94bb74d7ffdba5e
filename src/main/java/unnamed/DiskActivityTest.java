package unnamed;

import com.egurkha.util.EgJNIUtil;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The host's disk activity: each run reads the perfmon counters "% Disk Time" and "Disk
 * Transfers/sec" of every PhysicalDisk instance and keeps those of the busiest disk, with the
 * time of the run, per reporting name for CtxCapPlanTest.
 */
public class DiskActivityTest extends GenericTest {
    /** Reporting name to [% disk time, disk transfers/sec] of the busiest disk (Doubles). */
    public static Hashtable diskHash = new Hashtable();
    /** Reporting name to when diskHash was last filled (Long, ms). */
    public static Hashtable diskLastRunHash = new Hashtable();

    public DiskActivityTest(String[] args) {
        super(args);
    }

    public void computeMeasures(Hashtable h) {
        String[] disks = EgJNIUtil.discoverInstances("PhysicalDisk");
        if (disks == null || disks.length == 0) {
            return;
        }
        double[][] values = new EgJNIUtil().getCounterValue("PhysicalDisk", disks, new String[] {"% Disk Time", "Disk Transfers/sec"});
        int busiest = -1;
        for (int i = 0; values != null && i < disks.length; i++) {
            if (values[i][0] >= 0 && values[i][1] >= 0 && (busiest < 0 || values[i][0] > values[busiest][0])) {
                busiest = i;
            }
        }
        if (busiest >= 0) {
            ArrayList disk = new ArrayList();
            disk.add(values[busiest][0]);
            disk.add(values[busiest][1]);
            diskHash.put(reportingName, disk);
            diskLastRunHash.put(reportingName, System.currentTimeMillis());
        }
    }
}
