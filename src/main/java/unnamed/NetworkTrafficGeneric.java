package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Packet rates of the network interfaces of a remote Unix host, read over TestGeneric. Each call
 * reads the interfaces' packet counters and returns one line per interface,
 * "ifName#receivedPerSecond#sentPerSecond": the change since the previous call divided by the
 * seconds between the calls. An interface seen for the first time gives 0.0, a counter that went
 * down, or a negative time, -5.0. Null when the command gives no output.
 */
public class NetworkTrafficGeneric extends TestGeneric {
    private static final Pattern RX = Pattern.compile("RX packets[: ]\\s*(\\d+)");
    private static final Pattern TX = Pattern.compile("TX packets[: ]\\s*(\\d+)");

    private final Hashtable<String, double[]> previous = new Hashtable<String, double[]>();

    public NetworkTrafficGeneric(String connectionType, String hostName, int port, String userName, String password) {
        super(connectionType, hostName, port, userName, password);
    }

    /**
     * Linux: the counters of ifconfig while the test's isIfconfigCmd holds; a host without
     * ifconfig output clears it, and from then on /proc/net/dev is read.
     */
    public ArrayList getActualResultsOnLinux(double timeSinceLastTest, NetworkTrafficTest test) {
        if (test.isIfconfigCmd) {
            ArrayList lines = execCommand("/sbin/ifconfig -a");
            Map<String, double[]> counters = parseIfconfig(lines);
            if (!counters.isEmpty()) {
                return rates(counters, timeSinceLastTest);
            }
            if (lines == null) {
                return null;
            }
            test.isIfconfigCmd = false;
        }
        ArrayList lines = execCommand("cat /proc/net/dev");
        if (lines == null || lines.isEmpty()) {
            return null;
        }
        Map<String, double[]> counters = new LinkedHashMap<String, double[]>();
        for (Object item : lines) {
            String line = (String) item;
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String[] fields = line.substring(colon + 1).trim().split("\\s+");
            if (fields.length >= 10) {
                // receive: bytes packets ...; transmit starts at field 8: bytes packets ...
                counters.put(line.substring(0, colon).trim(), new double[]{Double.parseDouble(fields[1]), Double.parseDouble(fields[9])});
            }
        }
        return rates(counters, timeSinceLastTest);
    }

    public ArrayList getActualResultsOnSolaris(double timeSinceLastTest) {
        return netstatRates(timeSinceLastTest);
    }

    public ArrayList getActualResultsOnTru64(double timeSinceLastTest) {
        return netstatRates(timeSinceLastTest);
    }

    public ArrayList getActualResultsOnHPUnix(double timeSinceLastTest) {
        return netstatRates(timeSinceLastTest);
    }

    public ArrayList getActualResultsOnAix(double timeSinceLastTest) {
        return netstatRates(timeSinceLastTest);
    }

    /**
     * "netstat -i": the columns Ipkts and Opkts of the header, counted from the end of the line
     * since the Network and Address columns may be empty. An interface listed on several lines
     * (one per address) counts once.
     */
    private ArrayList netstatRates(double timeSinceLastTest) {
        ArrayList lines = execCommand("netstat -i");
        if (lines == null || lines.isEmpty()) {
            return null;
        }
        Map<String, double[]> counters = new LinkedHashMap<String, double[]>();
        int inFromEnd = -1;
        int outFromEnd = -1;
        for (Object item : lines) {
            String[] fields = ((String) item).trim().split("\\s+");
            int in = java.util.Arrays.asList(fields).indexOf("Ipkts");
            int out = java.util.Arrays.asList(fields).indexOf("Opkts");
            if (in >= 0 && out >= 0) {
                inFromEnd = fields.length - 1 - in;
                outFromEnd = fields.length - 1 - out;
                continue;
            }
            if (inFromEnd < 0 || fields.length <= Math.max(inFromEnd, outFromEnd) || counters.containsKey(fields[0])) {
                continue;
            }
            try {
                counters.put(fields[0], new double[]{Double.parseDouble(fields[fields.length - 1 - inFromEnd]), Double.parseDouble(fields[fields.length - 1 - outFromEnd])});
            } catch (NumberFormatException e) {
                // not an interface line
            }
        }
        return rates(counters, timeSinceLastTest);
    }

    private static Map<String, double[]> parseIfconfig(ArrayList lines) {
        Map<String, double[]> counters = new LinkedHashMap<String, double[]>();
        String name = null;
        for (int i = 0; lines != null && i < lines.size(); i++) {
            String line = (String) lines.get(i);
            if (line.length() > 0 && !Character.isWhitespace(line.charAt(0))) {
                name = new StringTokenizer(line, ": \t").nextToken();
                counters.put(name, new double[]{-1, -1});
            }
            Matcher rx = RX.matcher(line);
            Matcher tx = TX.matcher(line);
            if (name != null && rx.find()) {
                counters.get(name)[0] = Double.parseDouble(rx.group(1));
            }
            if (name != null && tx.find()) {
                counters.get(name)[1] = Double.parseDouble(tx.group(1));
            }
        }
        counters.values().removeIf(c -> c[0] < 0 || c[1] < 0);
        return counters;
    }

    private ArrayList rates(Map<String, double[]> counters, double timeSinceLastTest) {
        ArrayList result = new ArrayList();
        for (Map.Entry<String, double[]> entry : counters.entrySet()) {
            double[] now = entry.getValue();
            double[] before = previous.put(entry.getKey(), now);
            result.add(entry.getKey() + "#" + rate(now[0], before == null ? -1 : before[0], timeSinceLastTest)
                    + "#" + rate(now[1], before == null ? -1 : before[1], timeSinceLastTest));
        }
        return result;
    }

    private static double rate(double now, double before, double seconds) {
        if (before < 0) {
            return 0.0;
        }
        if (now < before || seconds < 0) {
            return -5.0;
        }
        return (now - before) / seconds;
    }
}
