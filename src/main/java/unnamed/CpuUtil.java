package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Lists the processes of this machine with their resource usage, read from /proc. Each line of
 * execute is name|handles|threads|pid|priority|memory bytes|peak working set bytes|working set
 * bytes|page faults|page file bytes|cpu seconds|read bytes/s|read ops/s|write ops/s|other bytes/s|
 * write bytes/s|peak page file bytes, where handles are open file descriptors, memory the private
 * data, the working set the resident set, the page file the swap, and the rates are counted since
 * the previous listing (0 on the first). Windows has no /proc: there the listing is empty.
 */
public class CpuUtil {
    /** Per pid, [time ms, read bytes, read ops, write ops, write bytes] of the previous listing. */
    private static final Map<String, long[]> previous = new HashMap<String, long[]>();
    private final boolean allProcesses;
    private String os = System.getProperty("os.name");
    private final Hashtable pidMap = new Hashtable();
    private final Hashtable userMap = new Hashtable();

    /**
     * With allProcesses false, only the processes of the agent's own user are listed.
     */
    public CpuUtil(boolean allProcesses) {
        this.allProcesses = allProcesses;
    }

    public void setOS(String os) {
        this.os = os;
    }

    /**
     * The process lines; fills the pid maps as it goes. The argument asks for threads as
     * separate lines, which /proc listing does not give.
     */
    public ArrayList execute(boolean perThread) {
        ArrayList lines = new ArrayList();
        File[] dirs = new File("/proc").listFiles();
        if (os == null || os.toLowerCase().startsWith("windows") || dirs == null) {
            return lines;
        }
        String me = System.getProperty("user.name");
        double ticks = 100.0;
        long now = System.currentTimeMillis();
        synchronized (previous) {
            for (File dir : dirs) {
                String pid = dir.getName();
                if (!pid.matches("\\d+")) {
                    continue;
                }
                try {
                    Map<String, String> status = keyValues(dir.toPath().resolve("status"), ":");
                    String user = userName(status.get("Uid").trim().split("\\s+")[0]);
                    if (!allProcesses && !user.equals(me)) {
                        continue;
                    }
                    String stat = new String(Files.readAllBytes(dir.toPath().resolve("stat")));
                    String[] f = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
                    String[] fds = new File(dir, "fd").list();
                    Map<String, String> io = keyValues(dir.toPath().resolve("io"), ":");
                    long[] counters = {now, number(io.get("read_bytes")), number(io.get("syscr")), number(io.get("syscw")), number(io.get("write_bytes"))};
                    long[] before = previous.put(pid, counters);
                    double seconds = before == null ? 0 : (now - before[0]) / 1000.0;
                    double[] rates = new double[5];
                    for (int i = 1; i < 5 && seconds > 0; i++) {
                        rates[i] = Math.max(0, counters[i] - before[i]) / seconds;
                    }
                    String name = new String(Files.readAllBytes(dir.toPath().resolve("comm"))).trim();
                    lines.add(name + "|" + (fds == null ? -1 : fds.length) + "|" + kb(status.get("Threads")) + "|" + pid + "|" + f[15]
                            + "|" + 1024 * kb(status.get("VmData")) + "|" + 1024 * kb(status.get("VmHWM")) + "|" + 1024 * kb(status.get("VmRSS"))
                            + "|" + (Long.parseLong(f[7]) + Long.parseLong(f[9])) + "|" + 1024 * kb(status.get("VmSwap"))
                            + "|" + (Long.parseLong(f[11]) + Long.parseLong(f[12])) / ticks + "|" + rates[1] + "|" + rates[2] + "|" + rates[3]
                            + "|0|" + rates[4] + "|" + 1024 * kb(status.get("VmPeak")));
                    try {
                        pidMap.put(pid, Files.readSymbolicLink(dir.toPath().resolve("exe")).toString());
                    } catch (Exception e) {
                        pidMap.put(pid, name);
                    }
                    userMap.put(pid, hostName() + "\\" + user);
                } catch (Exception e) {
                    // The process ended while it was read.
                }
            }
        }
        return lines;
    }

    /**
     * Pid to the full path of the program, from the last listing.
     */
    public Hashtable getPidMap(String host) {
        return pidMap;
    }

    /**
     * Pid to "HOST\\user", from the last listing.
     */
    public Hashtable getUserMap(String host) {
        return userMap;
    }

    private static Map<String, String> keyValues(Path file, String sep) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            for (String line : Files.readAllLines(file)) {
                int i = line.indexOf(sep);
                if (i > 0) {
                    map.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
                }
            }
        } catch (Exception e) {
            // Not readable: the values count as missing.
        }
        return map;
    }

    /** The number at the start of a value such as "1234 kB"; -1 when missing. */
    private static long kb(String value) {
        return value == null ? -1 : number(value.trim().split("\\s+")[0]);
    }

    private static long number(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private static String userName(String uid) {
        try {
            List<String> lines = Files.readAllLines(Paths.get("/etc/passwd"));
            for (String line : lines) {
                String[] f = line.split(":");
                if (f.length > 2 && f[2].equals(uid)) {
                    return f[0];
                }
            }
        } catch (Exception e) {
            // Fall back to the number.
        }
        return uid;
    }

    private static String hostName() {
        try {
            return java.net.InetAddress.getLocalHost().getHostName().toUpperCase();
        } catch (Exception e) {
            return "LOCALHOST";
        }
    }
}
