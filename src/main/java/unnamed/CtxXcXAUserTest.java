package unnamed;

import com.egurkha.util.EgJNIUtil;
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * What the users' ICA sessions on a XenApp/XenDesktop server use together: each run finds the ICA
 * sessions ("sessionId;session;user" lines of TSClientUserNames.exe, sessions starting with "ica-"
 * that have a user), their processes and memory ("tasklist /fo csv /nh": image, PID, session
 * name, session number, memory in K) and the processes' perfmon counters (Process: ID Process,
 * % Processor Time, IO Data Operations/sec). It keeps, per reporting name, the sessions' CPU use
 * (percent of all processors), memory use (percent of the physical memory that wmic reports) and
 * disk transfers/sec, with the time of the run, for CtxCapPlanTest.
 */
public class CtxXcXAUserTest extends GenericTest {
    /** Reporting name to [cpu %, memory %, disk transfers/sec] of the ICA sessions (Doubles). */
    public static Hashtable sessionCpuMemoryHash = new Hashtable();
    /** Reporting name to when sessionCpuMemoryHash was last filled (Long, ms). */
    public static Hashtable sessionUserTimeHash = new Hashtable();

    public CtxXcXAUserTest(String[] args) {
        super(args);
    }

    public void computeMeasures(Hashtable h) {
        ArrayList usage = sessionUsage();
        if (usage != null) {
            sessionCpuMemoryHash.put(reportingName, usage);
            sessionUserTimeHash.put(reportingName, System.currentTimeMillis());
        }
    }

    /**
     * [cpu %, memory %, disk transfers/sec] of the ICA sessions' processes; null when the host's
     * memory or processors cannot be read.
     */
    ArrayList sessionUsage() {
        EgCtxClient client = new EgCtxClient(EgInstallInfo.getInstallDir() + "/lib/TSClientUserNames.exe localhost");
        client.execute(com.eg.EgConfigInfo.msecPerMin);
        Set<String> sessions = new HashSet<String>();
        for (Object line : client.getLines()) {
            String[] fields = ((String) line).trim().toLowerCase().split(";");
            if (fields.length >= 3 && fields[1].startsWith("ica-") && !fields[2].equals("-")) {
                sessions.add(fields[1]);
            }
        }
        Set<Double> pids = new HashSet<Double>();
        double memoryKB = 0;
        ArrayList tasks = EgUtilities.createInstance().getExecOutputLines("tasklist.exe /fo csv /nh");
        for (Object line : (ArrayList) tasks.get(0)) {
            String text = ((String) line).trim();
            String[] fields = text.length() > 1 ? text.substring(1, text.length() - 1).split("\",\"") : new String[0];
            if (fields.length >= 5 && sessions.contains(fields[2].toLowerCase())) {
                try {
                    pids.add(Double.parseDouble(fields[1]));
                    memoryKB += Double.parseDouble(fields[4].replaceAll("[^0-9]", ""));
                } catch (NumberFormatException e) {
                    // A row without numbers is not a process.
                }
            }
        }
        double totalKB = OSMemoryTest.wmicValue("TotalVisibleMemorySize");
        String[] processors = EgJNIUtil.discoverInstances("Processor");
        if (totalKB <= 0 || processors == null || processors.length == 0) {
            return null;
        }
        double cpu = 0;
        double io = 0;
        String[] processes = EgJNIUtil.discoverInstances("Process");
        double[][] values = processes == null ? null : new EgJNIUtil().getCounterValue("Process", processes, new String[] {"ID Process", "% Processor Time", "IO Data Operations/sec"});
        for (int i = 0; values != null && i < processes.length; i++) {
            if (pids.contains(values[i][0])) {
                cpu += Math.max(0, values[i][1]);
                io += Math.max(0, values[i][2]);
            }
        }
        ArrayList usage = new ArrayList();
        int cpus = 0;
        for (String processor : processors) {
            cpus += processor.equalsIgnoreCase("_Total") ? 0 : 1;
        }
        usage.add(cpu / cpus);
        usage.add(memoryKB * 100.0 / totalKB);
        usage.add(io);
        return usage;
    }
}
