package unnamed;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the helper that reads a remote Windows host's network interface performance
 * counters (through the native performance-counter bridge), which cannot be had here. It reads
 * this machine's interfaces from /proc/net/dev instead: the interface names, and per interface the
 * packets received and sent so far.
 */
public class NetworkTrafficTestHelper {
    private static final String COUNTERS = "/proc/net/dev";

    /**
     * The host is the target's NetBIOS name and os its operating system; the stand-in reads this
     * machine.
     */
    public NetworkTrafficTestHelper(String host, String os) {
    }

    /**
     * The interface names; null when they cannot be read.
     */
    public String[] getNetworkInterfaces() {
        List<String[]> rows = read();
        if (rows == null) {
            return null;
        }
        String[] names = new String[rows.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = rows.get(i)[0];
        }
        return names;
    }

    /**
     * Per interface [packets received, packets sent] so far, -1 for an interface that is gone;
     * null when the counters cannot be read.
     */
    public double[][] getNtkInterfaceMeasures(String[] interfaces) {
        List<String[]> rows = read();
        if (rows == null || interfaces == null) {
            return null;
        }
        double[][] measures = new double[interfaces.length][];
        for (int i = 0; i < interfaces.length; i++) {
            measures[i] = new double[]{-1, -1};
            for (String[] row : rows) {
                if (row[0].equals(interfaces[i])) {
                    measures[i] = new double[]{Double.parseDouble(row[2]), Double.parseDouble(row[10])};
                }
            }
        }
        return measures;
    }

    /**
     * Frees the counter handles; the stand-in holds none.
     */
    public void removeHandles() {
    }

    /**
     * The interface lines of /proc/net/dev as [name, receive fields..., transmit fields...].
     */
    private static List<String[]> read() {
        try {
            List<String[]> rows = new ArrayList<String[]>();
            for (String line : Files.readAllLines(Paths.get(COUNTERS))) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    rows.add((line.substring(0, colon).trim() + " " + line.substring(colon + 1).trim()).split("\\s+"));
                }
            }
            return rows;
        } catch (Exception e) {
            return null;
        }
    }
}
