package unnamed;

import com.egurkha.util.EgUtilities;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

/**
 * The agent's start. It reads a tests file, one test a line: the test's class name, then its own
 * arguments ("-host H -port P -rptName N -mCount 15 -egMeasPeriod 60 ..."); blank lines and lines
 * starting with '#' are skipped. Each test runs every measure period, in the order of the file.
 * After a run the agent prints what the test reported (the upload to the manager is not rebuilt),
 * runs the test's detailed diagnosis where a class &lt;Test&gt;_DD exists, then calls freeTest.
 *
 * Usage: EgMainAgent testsFile [runs]; with runs, each test runs that many times, then the agent
 * stops its tests and ends; else forever.
 */
public class EgMainAgent {
    public static boolean isPSSignedScriptEnabled = false;

    final List<EgTest> tests = new ArrayList<EgTest>();
    private final List<Long> lastRuns = new ArrayList<Long>();

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: EgMainAgent testsFile [runs]");
            System.exit(2);
        }
        EgMainAgent agent = new EgMainAgent();
        agent.load(args[0]);
        agent.run(args.length > 1 ? Integer.parseInt(args[1]) : Integer.MAX_VALUE);
    }

    void load(String testsFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(testsFile))) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            List<String> words = EgUtilities.splitCommandLine(line);
            String className = words.get(0).indexOf('.') < 0 ? "unnamed." + words.get(0) : words.get(0);
            try {
                Constructor<?> constructor = Class.forName(className).getDeclaredConstructor(String[].class);
                constructor.setAccessible(true);
                tests.add((EgTest) constructor.newInstance((Object) words.subList(1, words.size()).toArray(new String[0])));
                lastRuns.add(0L);
            } catch (Throwable e) {
                System.err.println("Could not create the test " + line + ": " + EgInstallInfo.getStackTraceAsString(e));
            }
        }
    }

    /**
     * Runs each test when its measure period has passed since its last run, until every test
     * has run the given number of times or been stopped; then stops the tests not yet stopped.
     */
    void run(int runs) throws InterruptedException {
        int[] done = new int[tests.size()];
        while (true) {
            long next = Long.MAX_VALUE;
            for (int i = 0; i < tests.size(); i++) {
                EgTest test = tests.get(i);
                if (test.testStopped || done[i] >= runs) {
                    continue;
                }
                long due = lastRuns.get(i) + test.measurePeriod;
                if (lastRuns.get(i) == 0L || System.currentTimeMillis() >= due) {
                    long now = System.currentTimeMillis();
                    if (lastRuns.get(i) != 0L) {
                        test.timeSinceLastTest = (now - lastRuns.get(i)) / 1000.0;
                    }
                    lastRuns.set(i, now);
                    runOnce(test);
                    done[i]++;
                    due = now + test.measurePeriod;
                }
                if (!test.testStopped && done[i] < runs) {
                    next = Math.min(next, due);
                }
            }
            if (next == Long.MAX_VALUE) {
                for (EgTest test : tests) {
                    if (!test.testStopped) {
                        try {
                            test.stopTest();
                        } catch (Throwable e) {
                            test.logToErrorFile("ERROR", test.getClass().getSimpleName(), EgInstallInfo.getStackTraceAsString(e));
                        }
                    }
                }
                return;
            }
            Thread.sleep(Math.max(0L, next - System.currentTimeMillis()));
        }
    }

    /**
     * One run of a test: execute, print the results, run the detailed diagnosis, free.
     */
    static void runOnce(EgTest test) {
        String testName = test.getClass().getSimpleName();
        try {
            test.configError = false;
            test.results.clear();
            test.executeTest();
            StringBuilder text = new StringBuilder(new Date() + " " + test.reportingName + " " + testName);
            if (test.configError) {
                text.append(" configError");
            }
            for (Object key : new TreeSet<Object>(test.results.keySet())) {
                EgResultSet resultSet = (EgResultSet) test.results.get(key);
                String descriptor = info(test, (String) key).substring(1);
                text.append(System.lineSeparator()).append("  [").append(descriptor).append("] ").append(resultSet.values);
            }
            System.out.println(text);
            runDetailedDiagnosis(test);
        } catch (Throwable e) {
            test.logToErrorFile("ERROR", testName, EgInstallInfo.getStackTraceAsString(e));
        } finally {
            try {
                test.freeTest();
            } catch (Throwable e) {
                test.logToErrorFile("ERROR", testName, EgInstallInfo.getStackTraceAsString(e));
            }
        }
    }

    /**
     * Calls each public &lt;Measure&gt;_dd method of the test's _DD class for every reported row.
     */
    static void runDetailedDiagnosis(EgTest test) throws Exception {
        Class<?> ddClass;
        try {
            ddClass = Class.forName(test.getClass().getName() + "_DD");
        } catch (ClassNotFoundException e) {
            return;
        }
        Constructor<?> constructor = ddClass.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        Object dd = constructor.newInstance(test.getClass().getSimpleName());
        Class<?>[] signature = new Class<?>[11];
        Arrays.fill(signature, String.class);
        signature[10] = EgTest.class;
        String msmtTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        for (Method method : ddClass.getMethods()) {
            if (!method.getName().endsWith("_dd") || !Arrays.equals(method.getParameterTypes(), signature)) {
                continue;
            }
            String measureName = method.getName().substring(0, method.getName().length() - 3);
            for (Object key : new TreeSet<Object>(test.results.keySet())) {
                try {
                    method.invoke(dd, method.getName(), measureName, test.targetHost, test.reportingName, test.portNo, test.siteName, info(test, (String) key), test.getHostName(), msmtTime, "-", test);
                } catch (Exception e) {
                    test.logToErrorFile("ERROR", ddClass.getSimpleName(), EgInstallInfo.getStackTraceAsString(e));
                }
            }
        }
    }

    /**
     * The info part of a result key: "+" and the descriptor.
     */
    private static String info(EgTest test, String key) {
        return key.substring(key.indexOf(test.siteAndInfoSeparator) + test.siteAndInfoSeparator.length());
    }

    /** Whether descriptors may hold '#'; when not, the tests write ':' instead. */
    public static boolean allowHashInDesc = true;

    /** The addresses of this machine. */
    public static String[] ipAddresses = localAddresses();

    /** Options put between "cscript.exe" and the script on remote Windows hosts. */
    public static String strCScriptOptionalParamters = "";

    /** The number of processors of the agent's host. */
    public static int numProcessors = Runtime.getRuntime().availableProcessors();

    /**
     * The number of processors of a remote Windows host: its perfmon Processor instances other
     * than _Total; 0 when they cannot be read.
     */
    public static int numProcessors(String host) {
        String[] instances = com.egurkha.util.EgJNIUtil.discoverPdhInstancesWithTotal("Processor", host);
        int count = 0;
        for (int i = 0; instances != null && i < instances.length; i++) {
            if (!instances[i].equalsIgnoreCase("_Total")) {
                count++;
            }
        }
        return count;
    }

    /**
     * A random number from 0 (included) to 1 (excluded).
     */
    public static double getRandom() {
        return Math.random();
    }

    /** Seconds a vCenter / ESX web-services collection may run; 0 gives the collections' own default. */
    public static int TIME_OUT_VmAPI = 0;
    /** Whether a VM whose OS is not a desktop OS is reported under its own name when no user is logged on. */
    public static boolean isReportVmWithoutUserName = false;

    /** How many Docker stats requests run at once for one Docker host. */
    public static int maxDockerThreads = 5;

    private static String[] localAddresses() {
        List<String> addresses = new ArrayList<String>();
        try {
            for (java.net.NetworkInterface nic : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                for (java.net.InetAddress address : java.util.Collections.list(nic.getInetAddresses())) {
                    String text = address.getHostAddress();
                    addresses.add(text.indexOf('%') > 0 ? text.substring(0, text.indexOf('%')) : text);
                }
            }
        } catch (Exception e) {
            // No interfaces readable: no addresses.
        }
        return addresses.toArray(new String[0]);
    }
}
