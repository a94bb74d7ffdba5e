package unnamed;

import java.net.InetAddress;
import java.util.Date;
import java.util.Hashtable;

/**
 * The base of every test. It reads the test's "-name value" arguments, holds what the test
 * reports in {@link #results} until the agent has sent it on, and gives the hooks the agent calls
 * each measure period: {@link #executeTest()}, then {@link #freeTest()}.
 */
public class EgTest {
    private final Hashtable<String, String> params = new Hashtable<String, String>();

    public String targetHost;
    public String portNo;
    public String reportingName;
    public String entity;
    public String siteName;
    public String siteAndInfoSeparator = "|";
    public String infoFieldSeparator = "+";
    public String nbtName;
    public String errorMsg;
    public String alos;
    public String os;
    public String aluser;
    public String alpassword;
    public String alencrypt;
    public String alkeyfile;
    public int sshPort = 22;
    /** The measure period in milliseconds. */
    public long measurePeriod = 300000L;
    public int measureCount;
    /** Seconds since the previous run; the measure period before the first. */
    public double timeSinceLastTest;
    public boolean meAgentless;
    public boolean isPerfmon;
    public boolean isSNMP;
    public boolean isSSH;
    public boolean isRexec;
    public boolean configError;
    public boolean isNewDynamicInfoTest;
    public boolean isDynamicInfoTest;
    public boolean needAgentlessDD;
    /** What the current run reported: info key (site, separator, "+", descriptor) to EgResultSet. */
    public Hashtable results = new Hashtable();
    boolean testStopped;

    public EgTest(String[] args) {
        for (int i = 0; args != null && i + 1 < args.length; i += 2) {
            if (args[i] != null && args[i].startsWith("-") && args[i + 1] != null) {
                params.put(args[i].substring(1).toLowerCase(), args[i + 1]);
            }
        }
        targetHost = getValueForParam("host");
        portNo = getValueForParam("port");
        String name = getValueForParam("rptName");
        reportingName = (name != null ? name : String.valueOf(targetHost)).intern();
        entity = targetHost + ":" + portNo;
        siteName = reportingName;
        measureCount = parseInt(getValueForParam("mCount"), 0);
        measurePeriod = 1000L * parseInt(getValueForParam("egMeasPeriod"), 300);
        timeSinceLastTest = measurePeriod / 1000.0;
        String agentless = getValueForParam("agentless");
        meAgentless = agentless != null && (agentless.equalsIgnoreCase("y") || agentless.equalsIgnoreCase("yes") || agentless.equalsIgnoreCase("true"));
        String mode = getValueForParam("almode");
        isPerfmon = meAgentless && "perfmon".equalsIgnoreCase(mode);
        isSNMP = meAgentless && "snmp".equalsIgnoreCase(mode);
        isSSH = meAgentless && "ssh".equalsIgnoreCase(mode);
        isRexec = meAgentless && "rexec".equalsIgnoreCase(mode);
        alos = getValueForParam("os");
        os = alos;
        aluser = getValueForParam("aluser");
        alpassword = getValueForParam("alpassword");
        alencrypt = getValueForParam("alencrypt");
        alkeyfile = getValueForParam("alkeyfile");
        sshPort = parseInt(getValueForParam("sshPort"), 22);
    }

    /**
     * The value given for "-name", matched without regard to case; null when absent.
     */
    public String getValueForParam(String name) {
        return name == null ? null : params.get(name.toLowerCase());
    }

    public void computeMeasures(Hashtable hashtable) {
    }

    /**
     * One run of the test.
     */
    public boolean executeTest() {
        testDateAndTime = new com.eg.EgDateInfo().egetDate();
        computeMeasures(new Hashtable());
        return true;
    }

    /**
     * Called after each run, once its results have been sent on.
     */
    public void freeTest() {
    }

    /**
     * Takes the test out of the schedule.
     */
    public void stopTest() {
        testStopped = true;
    }

    public void logToErrorFile(String level, String who, String message) {
        System.err.println(new Date() + " [" + level + "] " + who + ": " + message);
    }

    public String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    /**
     * Sets nbtName, the NetBIOS name of the target: its host name up to the first dot, upper case;
     * null when the target does not resolve.
     */
    public void checkNbt() {
        try {
            String name = InetAddress.getByName(targetHost).getHostName();
            nbtName = (name.indexOf('.') > 0 && !Character.isDigit(name.charAt(0)) ? name.substring(0, name.indexOf('.')) : name).toUpperCase();
        } catch (Exception e) {
            nbtName = null;
        }
    }

    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /** Legacy result-set API: the number of values in each row. */
    public int numOutputFields;
    /** Runs since the test last discovered its instances (such as network interfaces). */
    public int discCount;
    /** Every this many runs a test discovers its instances again. */
    public int maxDiscCount = 10;
    private final Hashtable<String, double[]> pendingResults = new Hashtable<String, double[]>();

    /**
     * Starts a run of the legacy API: drops the values not yet handed on.
     */
    public void initTest() {
        pendingResults.clear();
    }

    /**
     * Sets value number field of the row whose info key is index (site, separator, "+",
     * descriptor); a value never set stays -5.0.
     */
    public void addValueToResultSet(String index, int field, double value) {
        double[] values = pendingResults.get(index);
        if (values == null) {
            values = new double[numOutputFields];
            java.util.Arrays.fill(values, -5.0);
            pendingResults.put(index, values);
        }
        values[field] = value;
    }

    /**
     * Hands the rows set since the last call on to results.
     */
    public void updateAllResultSets() {
        for (java.util.Map.Entry<String, double[]> entry : pendingResults.entrySet()) {
            java.util.ArrayList<Double> values = new java.util.ArrayList<Double>();
            for (double value : entry.getValue()) {
                values.add(value);
            }
            results.put(entry.getKey(), new EgResultSet(values));
        }
        pendingResults.clear();
    }

    /** When the current run started, "dd/MM/yyyy HH:mm:ss"; set by executeTest. */
    public String testDateAndTime;

    /** How long, in milliseconds, one collection of the test may take; tests set it as they run. */
    public long timeout;

    /** Debug output for this test; on when the setting EG_DEBUG is "true". */
    public boolean debug = VmConstants.isDebugEnabled();
    /** A passive test stands by for another agent; then unavailable values are reported as -5. */
    public boolean isPassive;
}
