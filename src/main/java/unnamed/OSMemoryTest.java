package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The host's physical memory: each run reads the total and free physical memory (KB) from
 * "wmic OS get FreePhysicalMemory,TotalVisibleMemorySize /value" and keeps, per reporting name,
 * the total and available memory in MB and the percentage used, with the time of the run, for
 * CtxCapPlanTest.
 */
public class OSMemoryTest extends GenericTest {
    /** Reporting name to [total MB, available MB, used %] (Doubles). */
    public static Hashtable memoryHash = new Hashtable();
    /** Reporting name to when memoryHash was last filled (Long, ms). */
    public static Hashtable memoryLastRunHash = new Hashtable();

    public OSMemoryTest(String[] args) {
        super(args);
    }

    public void computeMeasures(Hashtable h) {
        double total = wmicValue("TotalVisibleMemorySize");
        double free = wmicValue("FreePhysicalMemory");
        if (total > 0 && free >= 0) {
            ArrayList values = new ArrayList();
            values.add(total / 1024.0);
            values.add(free / 1024.0);
            values.add((total - free) * 100.0 / total);
            memoryHash.put(reportingName, values);
            memoryLastRunHash.put(reportingName, System.currentTimeMillis());
        }
    }

    /**
     * The value wmic prints as "name=value" for the operating system; -1 when it prints none.
     */
    static double wmicValue(String name) {
        ArrayList result = EgUtilities.createInstance().getExecOutputLines("wmic.exe OS get FreePhysicalMemory,TotalVisibleMemorySize /value");
        for (Object line : (ArrayList) result.get(0)) {
            String text = ((String) line).trim();
            if (text.toLowerCase().startsWith(name.toLowerCase() + "=")) {
                try {
                    return Double.parseDouble(text.substring(name.length() + 1).trim());
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }
}
