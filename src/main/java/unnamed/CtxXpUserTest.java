package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The same as CtxXcXAUserTest for a Presentation Server host, with its own tables.
 */
public class CtxXpUserTest extends CtxXcXAUserTest {
    /** Reporting name to [cpu %, memory %, disk transfers/sec] of the ICA sessions (Doubles). */
    public static Hashtable sessionCpuMemoryHash = new Hashtable();
    /** Reporting name to when sessionCpuMemoryHash was last filled (Long, ms). */
    public static Hashtable sessionUserTimeHash = new Hashtable();

    public CtxXpUserTest(String[] args) {
        super(args);
    }

    public void computeMeasures(Hashtable h) {
        ArrayList usage = sessionUsage();
        if (usage != null) {
            sessionCpuMemoryHash.put(reportingName, usage);
            sessionUserTimeHash.put(reportingName, System.currentTimeMillis());
        }
    }
}
