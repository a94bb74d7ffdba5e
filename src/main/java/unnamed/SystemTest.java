package unnamed;

import com.egurkha.util.EgJNIUtil;

import java.util.Hashtable;

/**
 * The host's CPU: each run reads the perfmon counter Processor(_Total)\% Processor Time and keeps
 * it, with the time of the run, per reporting name for the tests that plan capacity from it
 * (CtxCapPlanTest).
 */
public class SystemTest extends GenericTest {
    /** Reporting name to the total CPU use in percent (Double). */
    public static Hashtable systemHash = new Hashtable();
    /** Reporting name to when systemHash was last filled (Long, ms). */
    public static Hashtable systemLastRunHash = new Hashtable();

    public SystemTest(String[] args) {
        super(args);
    }

    public void computeMeasures(Hashtable h) {
        double[][] values = new EgJNIUtil().getCounterValue("Processor", new String[] {"_Total"}, new String[] {"% Processor Time"});
        if (values != null && values[0][0] >= 0) {
            systemHash.put(reportingName, values[0][0]);
            systemLastRunHash.put(reportingName, System.currentTimeMillis());
        }
    }
}
