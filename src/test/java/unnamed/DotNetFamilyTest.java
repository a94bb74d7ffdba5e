/*
 * Runs perfmon-based and profiler-based monitoring tests through EgMainAgent.runOnce and checks
 * the rows they report. The perfmon tests read a counter file written by counters(), which copies
 * a base file with some entries changed or removed and points EG_PERFMON_DATA at the copy; the
 * property is cleared after every test. The profiler tests start the agent's listener and feed it
 * from DotNetProfilerClient sockets or raw strings. Because ServerSocketCreator, Repository and
 * DTMProfilerHelper are reached through getInstance and kept between tests, these tests stop their
 * tests and reset that state in finally, and several then pause so the listener's port is free for
 * the next one. Most tests run twice: the first run only sets baselines, so change-based values
 * read -5.0.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.egurkha.util.EgUtilities;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.DotNetProfilerClient;

/**
 * The IIS/ASP.NET/CLR/MSMQ/RemoteFX perfmon tests and the .NET business transactions,
 * run through EgMainAgent.runOnce on the stand-in data of stubs/.
 */
class DotNetFamilyTest {
    /**
     * Trailing space so more arguments can be appended; its site name is the "host:port" string
     * that the row keys start with.
     */
    private static final String HOST = "-host web1.example.test -port 80 -rptName web1.example.test:80 -egMeasPeriod 60 ";
    /**
     * The quoted site name stays one argument because args() splits through splitCommandLine
     * rather than on spaces.
     */
    private static final String BTM_ARGS = HOST + "-mCount 31 -website_name \"Default Web Site\" -Healthy_URL_Trace yes -URL_Segments 2 "
            + "-Slow_URL_Threshold 4000 -Stalled_URL_Threshold 60000 -Filtered_URL_Patterns *.css,*.js";
    @TempDir
    Path tmp;

    @AfterEach
    void restore() {
        System.clearProperty("EG_PERFMON_DATA");
    }

    /**
     * Honours quotes, unlike a split on spaces, so "Default Web Site" and a quoted version list
     * each arrive as a single argument.
     */
    private static String[] args(String line) {
        return EgUtilities.splitCommandLine(line).toArray(new String[0]);
    }

    /** Writes the stand-in counters with changes ("\Object(Instance)\Counter", new value or null to drop) and uses them. */
    private void counters(String... changes) throws Exception {
        List<String> lines = new ArrayList<String>();
        for (String line : Files.readAllLines(Paths.get("stubs/data/perfmon/counters.txt"))) {
            // Lines without " = " are matched on the whole line.
            String key = line.indexOf(" = ") > 0 ? line.substring(0, line.indexOf(" = ")) : line;
            boolean dropped = false;
            for (int i = 0; i < changes.length; i += 2) {
                // A pair with a value replaces the line with the exact key. A pair with null
                // removes every line whose key starts with the given text, so a whole object or
                // instance can be dropped at once. When several pairs match, the last one decides.
                if (key.equals(changes[i]) || (changes[i + 1] == null && key.startsWith(changes[i]))) {
                    line = key + " = " + changes[i + 1];
                    dropped = changes[i + 1] == null;
                }
            }
            if (!dropped) {
                lines.add(line);
            }
        }
        // A fresh name on every call, so a later call never overwrites a file that an earlier run
        // may still be reading.
        Path file = tmp.resolve("counters" + System.nanoTime() + ".txt");
        Files.write(file, lines);
        System.setProperty("EG_PERFMON_DATA", file.toString());
    }

    private static ArrayList row(EgTest test, String descriptor) {
        // Returns null for a missing row, which lets tests assert absence; at() then fails with a
        // NullPointerException instead.
        EgResultSet set = (EgResultSet) test.results.get(test.siteName + test.siteAndInfoSeparator + test.infoFieldSeparator + descriptor);
        return set == null ? null : set.values;
    }

    private static double at(EgTest test, String descriptor, int index) {
        return (Double) row(test, descriptor).get(index);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to about 30 s, then asserts once more so a timeout fails the
        // test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void iisWebSitesReportsDeltasPoolsAndUnavailableSites() throws Exception {
        counters();
        IISWebSitesTest test = new IISWebSitesTest(args(HOST + "-mCount 16 -website_name none"));
        EgMainAgent.runOnce(test);
        // Index 13 is -5.0 on the first run because it is change-based.
        assertEquals(List.of(100.0, 4.0, 30.0, 3.0, 8.0, 10.0, 6.0, 2.0, 7.0, 3.0, 0.0, 20.0, 0.0, -5.0, 2.0, 1.0), row(test, "Default Web Site"));
        assertEquals(2.0, at(test, "Shop", 15));
        // Raises the Default site's total method requests and removes the Shop site's uptime
        // counter, which marks Shop as unavailable.
        counters("\\Web Service(Default Web Site)\\Total Method Requests", "10600", "\\Web Service(Shop)\\Service Uptime", null);
        EgMainAgent.runOnce(test);
        // With the counter set to 10600, index 13 reads 600.0.
        assertEquals(600.0, at(test, "Default Web Site", 13));
        assertEquals(1.0, at(test, "Default Web Site", 15));
        // An unavailable site reports -5.0 in every column, not just the change-based ones.
        assertEquals(-5.0, at(test, "Shop", 0));
        assertEquals(-5.0, at(test, "Shop", 13));
    }

    @Test
    void aspNetApplicationsOfOneSiteKeepTheirOwnRowsAndBaselines() throws Exception {
        counters();
        AspDotNetAppTest test = new AspDotNetAppTest(args(HOST + "-mCount 32 -version none -website_name \"Default Web Site\""));
        EgMainAgent.runOnce(test);
        // Index 19 is change-based and still has no baseline.
        assertEquals(-5.0, at(test, "ASP.NET Apps v4.0.30319:Default Web Site", 19));
        assertEquals(0.25, at(test, "ASP.NET Apps v4.0.30319:Default Web Site/api", 29));
        // Only the root application's counter changes. Its row shows 100.0 at index 19 while /api
        // keeps 0.0, because each application keeps its own baseline.
        counters("\\ASP.NET Apps v4.0.30319(_LM_W3SVC_1_ROOT)\\Requests Succeeded", "1000");
        EgMainAgent.runOnce(test);
        assertEquals(100.0, at(test, "ASP.NET Apps v4.0.30319:Default Web Site", 19));
        assertEquals(0.0, at(test, "ASP.NET Apps v4.0.30319:Default Web Site/api", 19));
        assertEquals(0.0, at(test, "ASP.NET Apps v4.0.30319:Default Web Site/api", 16));
        assertEquals(2, test.results.size());
    }

    @Test
    void aspNetWorkerReportsChangesOnTheSecondRun() throws Exception {
        counters();
        AspNetWorkerTest test = new AspNetWorkerTest(args(HOST + "-version none -website_name \"Default Web Site\""));
        EgMainAgent.runOnce(test);
        // Indices 0, 5 and 8 are change-based, so they read -5.0 on the first run.
        assertEquals(List.of(-5.0, 3.0, 5.0, 1.5, 1.0, -5.0, 0.25, 2.0, -5.0), row(test, "ASP.NET v4.0.30319"));
        // With -version none there is no row for an ASP.NET object without a version.
        assertNull(row(test, "ASP.NET"));
        counters("\\ASP.NET v4.0.30319\\Application Restarts", "5", "\\ASP.NET v4.0.30319\\Worker Process Restarts", "2");
        EgMainAgent.runOnce(test);
        // After the two restart counters are raised, indices 0, 5 and 8 carry the changes.
        assertEquals(List.of(3.0, 3.0, 5.0, 1.5, 1.0, 0.0, 0.25, 2.0, 1.0), row(test, "ASP.NET v4.0.30319"));
    }

    @Test
    void clrWorkersOfAPoolAndTheirSummary() throws Exception {
        counters();
        AspDotNetClrTest test = new AspDotNetClrTest(args(HOST + "-mCount 32 -website_name \"Default Web Site\" -enable_profiler false"));
        EgMainAgent.runOnce(test);
        assertEquals(0.5, at(test, "DefaultAppPool\\w3wp", 0));
        assertEquals(50.0, at(test, "DefaultAppPool\\w3wp", 1));
        assertEquals(-5.0, at(test, "DefaultAppPool\\w3wp", 2));
        // Two worker instances of one pool, w3wp and w3wp#1, each get their own row, and a Summary
        // row sums up the pool.
        assertEquals(100.0, at(test, "DefaultAppPool\\w3wp#1", 1));
        assertEquals(3.0, at(test, "DefaultAppPool\\Summary", 5));
        assertEquals(1.5, at(test, "DefaultAppPool\\Summary", 27));
        assertEquals(2.0, at(test, "DefaultAppPool\\Summary", 31));
        // Raises one worker's Gen 0 collections and removes the time-in-GC counter of both
        // workers.
        counters("\\.NET CLR Memory(w3wp)\\# Gen 0 Collections", "720", "\\.NET CLR Memory(w3wp)\\% Time in GC", null,
                "\\.NET CLR Memory(w3wp#1)\\% Time in GC", null);
        EgMainAgent.runOnce(test);
        assertEquals(2.0, at(test, "DefaultAppPool\\w3wp", 2));
        assertEquals(0.0, at(test, "DefaultAppPool\\w3wp#1", 2));
        // With the counter missing from every worker, the Summary's index 5 becomes -5.0 while
        // index 31 is unchanged.
        assertEquals(-5.0, at(test, "DefaultAppPool\\Summary", 5));
        assertEquals(2.0, at(test, "DefaultAppPool\\Summary", 31));
    }

    @Test
    void msmqRatesAndTheUnavailableService() throws Exception {
        counters();
        MsmqTest test = new MsmqTest(args(HOST + "-mCount 13"));
        EgMainAgent.runOnce(test);
        // Indices 8 and 9 are change-based and read -5.0 at first.
        assertEquals(List.of(12.0, 9.0, 3.0, 0.0, 1300.0, 0.0, 2.0, 0.0, -5.0, -5.0, 1.0, 0.0, 2000.0), row(test, ""));
        counters("\\MSMQ Service\\Total Messages in all queues", "1600", "\\MSMQ Service\\MSMQ Incoming Messages", "48600",
                "\\MSMQ Service\\MSMQ Outgoing Messages", "36300");
        EgMainAgent.runOnce(test);
        assertEquals(5.0, at(test, "", 5));
        assertEquals(10.0, at(test, "", 8));
        assertEquals(5.0, at(test, "", 9));
        // Removes every counter of the service object, so the service is unavailable and no row is
        // reported.
        counters("\\MSMQ Service", null);
        EgMainAgent.runOnce(test);
        assertTrue(test.results.isEmpty());
        counters();
        EgMainAgent.runOnce(test);
        // After the service comes back, index 8 reads -5.0 again, because its baseline starts
        // anew.
        assertEquals(0.0, at(test, "", 5));
        assertEquals(-5.0, at(test, "", 8));
    }

    @Test
    void remoteFxMergesTheSessionsOfAUser() throws Exception {
        counters();
        // With domain names off, the rows are keyed by user name. Sessions of the same user are
        // merged into one row, so the first user counts two sessions.
        RemFxUserExpTest test = new RemFxUserExpTest(args(HOST + "-mCount 23 -Report_by_domain_name no"));
        EgMainAgent.runOnce(test);
        assertEquals(2.0, at(test, "alice", 0));
        assertEquals(16.0, at(test, "alice", 1));
        assertEquals(0.08, at(test, "alice", 10), 1e-9);
        assertEquals(List.of(1.0, 8.0), row(test, "bob").subList(0, 2));
        assertEquals(2, test.results.size());
    }

    @Test
    void dataProviderRowsPerSite() throws Exception {
        counters();
        AspDataProviderBase test = new AspDataProviderBase(args(HOST));
        // Called directly for one performance object, without runOnce, so rows for the SQL Server
        // provider come from this object alone.
        test.getMeasures(".NET Data Provider for SqlServer");
        assertEquals(List.of(1.0, 0.0, 1.0, 1.0, 4.0, 6.0, 0.0, 0.0, 0.0, 10.0, 0.0, 0.0, 3.0, 2.0), row(test, "Default Web Site"));
        // Besides site rows, there is a row for each worker process, named with its process id.
        assertEquals(5.0, (Double) row(test, "W3WP[5012]").get(9));
        test.results.clear();
        // Results are cleared first, so an empty result shows that this provider's object has no
        // counters in the file.
        test.getMeasures(".NET Data Provider for Oracle");
        assertTrue(test.results.isEmpty());
    }

    @Test
    void iisSiteBackFromUnavailableStartsItsDeltaAgain() throws Exception {
        // Starts with the Shop site unavailable, then restores all counters.
        counters("\\Web Service(Shop)\\Service Uptime", null);
        IISWebSitesTest test = new IISWebSitesTest(args(HOST + "-mCount 16 -website_name none"));
        EgMainAgent.runOnce(test);
        assertEquals(-5.0, at(test, "Shop", 0));
        counters();
        EgMainAgent.runOnce(test);
        assertEquals(100.0, at(test, "Shop", 0));
        // Once the site is back, the current values are reported at once, but index 13 waits for
        // one more run because it needs a baseline.
        assertEquals(-5.0, at(test, "Shop", 13));
    }

    @Test
    void aspNetWorkerTrimsListedVersionsAndReportsAgainAfterAStop() throws Exception {
        counters();
        // The space after the comma in the version list is trimmed, so the second version still
        // matches its object.
        AspNetWorkerTest test = new AspNetWorkerTest(args(HOST + "-version \"2.0.50727, 4.0.30319\""));
        EgMainAgent.runOnce(test);
        assertEquals(3.0, at(test, "ASP.NET v4.0.30319", 1));
        // stopTest does not stop the test object from reporting on a later runOnce.
        test.stopTest();
        EgMainAgent.runOnce(test);
        assertEquals(3.0, at(test, "ASP.NET v4.0.30319", 1));
    }

    @Test
    void remoteFxTakesTheNetworkValuesOfTheSameSession() throws Exception {
        // Removing one session's network counters leaves the first user with a single session.
        // Index 10 is then that session's own network value, 0.06 instead of 0.08.
        counters("\\RemoteFX Network(RDP-Tcp 0)", null);
        RemFxUserExpTest test = new RemFxUserExpTest(args(HOST + "-mCount 23 -Report_by_domain_name no"));
        EgMainAgent.runOnce(test);
        assertEquals(1.0, at(test, "alice", 0));
        assertEquals(0.06, at(test, "alice", 10), 1e-9);
        assertEquals(0.04, at(test, "bob", 10), 1e-9);
    }

    /** A site's settings, and records /a and /b with a threshold of its own for /b; status by elapsed time. */
    @Test
    void requestStatusFollowsTheThresholds() throws Exception {
        Settings settings = new Settings();
        settings.setSlowUrlThreshold(1000);
        settings.setStalledUrlThreshold(5000);
        ServerSocketCreator.getInstance().setSettingsInformation("SiteT", settings, "BTM");
        // Gives /b its own thresholds, 100 and 200 ms, instead of the site's 1000 and 5000.
        ServerSocketCreator.getInstance().setDescriptorThreshold("SiteT", "-&eGAddThres&--#-SiteT-#-/b*&*100*&*200-#--&eGEND&-", "BTM");
        // A time header, then records whose 28 fields are joined by ";=;" and ended by
        // "[BLOCKEND];=;". Field 3 is the URL, 4 the elapsed ms, 5 the status number the record
        // carries, and 7 the site.
        StringBuilder raw = new StringBuilder("17/12  10:00:00.000#@#");
        // Expected filing: 999 ms stays under 226 and its query string is dropped into /a; exactly
        // 1000 ms goes to 100 and exactly 5000 ms to 101, since the thresholds are inclusive. A
        // record carrying 102 stays 102 even at 10 ms. For /b, 150 ms → 100 and 250 ms → 101.
        String[][] records = {{"/a?q=1", "999", "226"}, {"/a", "1000", "226"}, {"/a", "5000", "226"}, {"/a", "10", "102"}, {"/b", "150", "226"}, {"/b", "250", "226"}};
        for (int i = 0; i < records.length; i++) {
            String[] f = new String[28];
            java.util.Arrays.fill(f, "-");
            f[0] = "r" + i;
            f[3] = records[i][0];
            f[4] = records[i][1];
            f[5] = records[i][2];
            f[6] = "1";
            f[7] = "SiteT";
            raw.append(String.join(";=;", f)).append(";=;[BLOCKEND];=;");
        }
        Repository.getInstance().storeRawData("childT", raw.toString());
        // The process thread takes the raw data stored under childT; the test waits until that
        // data has been used up.
        new DTMProcessThread("eG_ProcessThd_T").addChildThread("childT", "BTM");
        waitFor(() -> Repository.getInstance().getRawData("childT").isEmpty());
        Measures measures = Repository.getInstance().getValue("SiteT", 0, "BTM");
        Hashtable urls = measures.getMeasurements();
        assertEquals(6.0, ((RequestsMeasures) urls.get("Summary")).getTotalRequestCount());
        Hashtable a = measures.getAllRequest("/a");
        assertEquals("r0", ((Profiled) ((ArrayList) a.get(226)).get(0)).getRequestId());
        assertEquals("r1", ((Profiled) ((ArrayList) a.get(100)).get(0)).getRequestId());
        assertEquals("r2", ((Profiled) ((ArrayList) a.get(101)).get(0)).getRequestId());
        assertEquals("r3", ((Profiled) ((ArrayList) a.get(102)).get(0)).getRequestId());
        Hashtable b = measures.getAllRequest("/b");
        // With its own thresholds, /b has records only under 100 and 101.
        assertEquals(List.of(100, 101), new ArrayList<Object>(new java.util.TreeSet<Object>(b.keySet())));
        assertEquals(1.0, ((RequestsMeasures) urls.get("/b")).getStalledRequestCount());
        // The stalled record's 250 ms is reported in seconds as 0.25.
        assertEquals(0.25, ((RequestsMeasures) urls.get("/b")).getStalledRequestTime());
    }

    @Test
    void missingHealthyTraceKeepsTheOtherSettings() {
        // -Healthy_URL_Trace is left out, and the segment count and slow threshold are still read.
        DOTNETMonitorTest test = new DOTNETMonitorTest(args(HOST + "-mCount 31 -website_name Shop -URL_Segments 4 -Slow_URL_Threshold 2500"));
        assertEquals(4, test.settingsObj.getUrlSegments());
        assertEquals(2500, test.settingsObj.getSlowUrlThreshold());
        // Stopped so that the listener started by this object does not hold the port.
        test.stopTest();
    }

    /** Threshold parameters given as none: the defaults apply, and a descriptor's own threshold still reaches the profiler. */
    @Test
    void descriptorThresholdIsSentWhenTheThresholdParametersAreNone() throws Exception {
        DOTNETMonitorTest test = new DOTNETMonitorTest(args(HOST + "-mCount 31 -website_name \"Default Web Site\" -Healthy_URL_Trace yes "
                + "-URL_Segments 2 -Slow_URL_Threshold none -Stalled_URL_Threshold none"));
        try {
            EgMainAgent.runOnce(test);
            // A row for descriptor /shop/pay with two Threshold objects; computeMeasures turns the
            // second one into a message for the profiler.
            test.results.put("web1.example.test:80|+/shop/pay", new EgResultSet(new ArrayList()));
            ((EgResultSet) test.results.get("web1.example.test:80|+/shop/pay")).thresholds =
                    new Threshold[] {new Threshold(new double[] {60000, 4000}), new Threshold(new double[] {30000, 2000})};
            test.computeMeasures(new Hashtable());
            // The message carries the second Threshold's values in reverse order, 2000 then 30000;
            // the first Threshold's values do not appear.
            assertEquals("-&eGAddThres&--#-Default Web Site-#-/shop/pay*&*2000*&*30000-#--&eGEND&-",
                    ServerSocketCreator.getInstance().getDescriptorThreshold("Default Web Site", "BTM"));
        } finally {
            test.stopTest();
        }
        // Gives the closed listener time to release its port before the next test binds it.
        Thread.sleep(500);
    }

    /** A connection string whose password is its only or its last (quoted) entry reaches the drill-down without the password. */
    @Test
    void connectionStringPasswordsAreRemovedFromTheDrillDown() throws Exception {
        // Keeps the second line of the recorded blocks up to and including its last ";=;", then
        // appends one SQL entry with three connection strings, split by "|~|".
        String record = Files.readAllLines(Paths.get("stubs/data/dotnet/blocks.txt"), StandardCharsets.UTF_8).get(1);
        String sql = "Text[V]-[V]Connection String[V]-[V]2[V]";
        Path blocks = tmp.resolve("blocks.txt");
        Files.write(blocks, List.of(record.substring(0, record.lastIndexOf(";=;") + 3) + "SQL[H]db2.example.test[P]1433[T]Shop[I]1433[~v*]"
                + sql + "Password=only1|~|" + sql + "Server=db2;Pwd='quoted2'|~|" + sql + "Server=db3;Pwd=\"quoted3\""));
        DOTNETMonitorTest test = new DOTNETMonitorTest(args(BTM_ARGS));
        Socket client = null;
        // Starts from an empty Repository, so data left by earlier tests cannot satisfy the wait
        // below.
        Repository.getInstance().removeInstance();
        try {
            EgMainAgent.runOnce(test);
            client = DotNetProfilerClient.connect("127.0.0.1", 14001, blocks.toString(), false);
            // Waits until the site's measures exist and the first drone thread has used up its raw
            // data; only then does a run see the records.
            waitFor(() -> Repository.getInstance().getValue("Default Web Site", 0, "BTM") != null
                    && Repository.getInstance().getRawData("eGDrones_1").isEmpty());
            String dd = printedRun(test);
            assertTrue(dd.contains("Server=db2;") && dd.contains("Server=db3;"));
            // Each password is removed, whether it is the only entry or a quoted last entry, while
            // the Server entries before it stay.
            assertFalse(dd.contains("only1") || dd.contains("quoted2") || dd.contains("quoted3"));
        } finally {
            if (client != null) {
                client.close();
            }
            test.stopTest();
        }
        Thread.sleep(500);
    }

    /** A profiler whose connection is already closed does not keep a message from the profilers after it. */
    @Test
    void broadcastReachesTheProfilersAfterAClosedOne() throws Exception {
        // Two real connection pairs on a local server socket; one client is closed before
        // registration so that writing to it fails.
        try (ServerSocket local = new ServerSocket(0);
                Socket closed = new Socket("127.0.0.1", local.getLocalPort());
                Socket closedPeer = local.accept();
                Socket open = new Socket("127.0.0.1", local.getLocalPort());
                Socket openPeer = local.accept()) {
            closed.close();
            // The closed connection is registered first, so the broadcast has to reach it before
            // the open one.
            ServerSocketCreator.getInstance().setConnection(closed);
            ServerSocketCreator.getInstance().setConnection(open);
            try {
                ServerSocketCreator.getInstance().broadcast("-&eGRemove&-#Shop", "BTM");
                openPeer.setSoTimeout(5000);
                // The broadcast arrives with "#END_BLOCK#" appended. readLine returns the text
                // because the stream closes or a line ends after it; the 5 s timeout keeps the
                // test from hanging.
                assertEquals("-&eGRemove&-#Shop#END_BLOCK#", new java.io.BufferedReader(
                        new java.io.InputStreamReader(openPeer.getInputStream(), StandardCharsets.UTF_8)).readLine());
            } finally {
                // Both connections are unregistered so that later broadcasts in other tests do not
                // use them.
                ServerSocketCreator.getInstance().removeConnection(closed, "", "BTM");
                ServerSocketCreator.getInstance().removeConnection(open, "", "BTM");
            }
        }
    }

    /**
     * A CLR hello without its process id is refused: the agent closes that connection at once. A
     * client that sends no hello is closed after the minute the agent waits for one.
     */
    @Test
    void clrHelloWithoutProcessIdIsClosed() throws Exception {
        assertTrue(ServerSocketCreator.getInstance().createServerSocket());
        try (Socket client = new Socket("127.0.0.1", 14001); Socket silent = new Socket("127.0.0.1", 14001)) {
            Writer writer = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
            // A hello that lacks the process id after it.
            writer.write("eG_IIS_Monitor_CLR_Ready");
            writer.flush();
            client.setSoTimeout(5000);
            // read returns -1 once the agent has closed the connection.
            assertEquals(-1, client.getInputStream().read());
            // The silent client is given 90 s, more than the agent's one-minute wait for a hello.
            silent.setSoTimeout(90000);
            assertEquals(-1, silent.getInputStream().read());
        } finally {
            // Closes the listener and removes the instance, so the next test creates a fresh one.
            ServerSocketCreator.getInstance().closeServerSocket(false);
            ServerSocketCreator.removeInstance();
        }
        Thread.sleep(500);
    }

    /** What a run of the test prints (its DD lines among it). */
    private static String printedRun(EgTest test) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captured as UTF-8 and decoded the same way, so non-ASCII text in the DD lines survives.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            EgMainAgent.runOnce(test);
        } finally {
            System.setOut(out);
        }
        return printed.toString("UTF-8");
    }

    /** The lines printed under the DD header of the method and descriptor. */
    private static String section(String dd, String method, String descriptor) {
        // Looks for the header line of the method whose own line contains the descriptor between
        // spaces, moving on to the next header with the same method until one matches.
        int start = dd.indexOf("DD DOTNETMonitorTest " + method + " ");
        while (start > -1 && !dd.substring(start, dd.indexOf('\n', start)).contains(" " + descriptor + " ")) {
            start = dd.indexOf("DD DOTNETMonitorTest " + method + " ", start + 1);
        }
        assertTrue(start > -1, method + " " + descriptor);
        int from = dd.indexOf('\n', start) + 1;
        // The section ends at the next line starting with "DD ", or at the end of the output.
        int end = dd.indexOf("\nDD ", from);
        return dd.substring(from, end < 0 ? dd.length() : end);
    }

    /**
     * The profiler connects, the blocks become URL and Summary rows and DD lines; a threshold the
     * manager set reaches the profiler; a closed client leaves no reader thread; the stopped
     * listener stays closed.
     */
    @Test
    void businessTransactionsFromTheProfiler() throws Exception {
        DOTNETMonitorTest test = new DOTNETMonitorTest(args(BTM_ARGS));
        Socket client = null;
        try {
            EgMainAgent.runOnce(test);
            // No profiler has connected yet, so the first run has no rows.
            assertTrue(test.results.isEmpty());
            client = DotNetProfilerClient.connect("127.0.0.1", 14001, "stubs/data/dotnet/blocks.txt", false);
            waitFor(() -> Repository.getInstance().getValue("Default Web Site", 0, "BTM") != null
                    && Repository.getInstance().getRawData("eGDrones_1").isEmpty());
            String dd = printedRun(test);
            // Row values come from the recorded blocks in stubs/data/dotnet/blocks.txt.
            assertEquals(List.of(2.0, 3.2, 1.0, 5.2, 1.0, 1.2, 0.0, 0.0, 2.0, 0.021), row(test, "/shop/pay").subList(0, 10));
            assertEquals(List.of(2.0, 32.9, 0.0, 0.0, 0.0, 0.0, 1.0, 65.0), row(test, "/shop/cart").subList(0, 8));
            assertEquals(1.0, at(test, "/shop/cart", 10));
            assertEquals(5.0, at(test, "Summary", 0));
            assertEquals(5.0, at(test, "Summary", 26));
            // Four rows: the three URLs plus Summary.
            assertEquals(4, test.results.size());
            // First line of the section, split with limit -1 so that empty trailing fields are
            // kept and the last field can be checked.
            String[] line = section(dd, "Slow_percentage_dd", "+/shop/pay").trim().split("\\R")[0].split(";", -1);
            assertEquals(List.of("r-1001", "1", "-", "Default Web Site", "17/12/2026 11:00:01", "g-1001", "/shop/pay", "5200", "UTC", "203.0.113.7"),
                    List.of(line).subList(0, 10));
            assertEquals("17/12/2026 11:00:01", line[line.length - 1]);
            assertTrue(section(dd, "Healthy_percentage_dd", "+/home").contains("r-1002"));
            assertTrue(section(dd, "Healthy_percentage_dd", "+/shop/cart").trim().startsWith("r-1003"));
            assertTrue(section(dd, "Stalled_percentage_dd", "+/shop/cart").trim().startsWith("r-1005"));
            assertTrue(section(dd, "Error_percentage_dd", "+/shop/pay").contains("System.InvalidOperationException"));
            // The connection string reaches the DD lines without its password.
            assertTrue(dd.contains("Server=db1;Database=Shop;User Id=shop;") && !dd.contains("secret"));

            Threshold[] one = {new Threshold(new double[] {60000, 4000})};
            Threshold[] two = {new Threshold(new double[] {60000, 4000}), new Threshold(new double[] {30000, 2000})};
            // A key without the site separator is skipped when threshold messages are built; only
            // the /shop/pay row yields one.
            test.results.put("a", new EgResultSet(new ArrayList()));
            ((EgResultSet) test.results.get("a")).thresholds = one;
            test.results.put("web1.example.test:80|+/shop/pay", new EgResultSet(new ArrayList()));
            ((EgResultSet) test.results.get("web1.example.test:80|+/shop/pay")).thresholds = two;
            test.computeMeasures(new Hashtable());
            String stored = ServerSocketCreator.getInstance().getDescriptorThreshold("Default Web Site", "BTM");
            assertEquals("-&eGAddThres&--#-Default Web Site-#-/shop/pay*&*2000*&*30000-#--&eGEND&-", stored);

            client.close();
            // Closing the client must end the drone thread that read from it; the wait fails after
            // about 30 s if the thread is still alive.
            waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("eGDrones_1")));
        } finally {
            if (client != null) {
                client.close();
            }
            test.stopTest();
        }
        Thread.sleep(500);
        // Binding the port succeeds only if stopTest released the listener; otherwise the
        // constructor throws.
        try (ServerSocket again = new ServerSocket(14001)) {
            assertFalse(again.isClosed());
        }
    }

    /** After the last of its runs the agent stops its tests, so the listener's port is free again. */
    @Test
    void agentStopsItsTestsAfterTheLastRun() throws Exception {
        Path tests = tmp.resolve("dotnet.txt");
        Files.write(tests, List.of("DOTNETMonitorTest " + BTM_ARGS));
        EgMainAgent agent = new EgMainAgent();
        // Loads one test from a file of "TestClass args" lines, and run(1) performs a single run,
        // after which the agent stops its tests.
        agent.load(tests.toString());
        agent.run(1);
        // The port frees only once the closed listener's accept() returns, so this is polled
        // rather than checked once.
        waitFor(DotNetFamilyTest::listenerPortIsFree);
    }

    /** The listener's port can be bound; a closed listener frees it once its accept() returns. */
    private static boolean listenerPortIsFree() {
        // Binds and releases at once; any IOException, such as the port still being in use, counts
        // as not free.
        try (ServerSocket again = new ServerSocket(14001)) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /**
     * A wrong client secret finds no web app; the right one finds it under Azure's spelling, and
     * the records of its profiler's Azure hello become its URL and Summary rows and DD lines.
     */
    @Test
    void azureWebAppTransactionsThroughTheAzureHello() throws Exception {
        standin.HttpStandIn azure = new standin.HttpStandIn(new java.io.File("stubs/data/azure"), 0);
        // Both the login and the resource-manager endpoints are sent to the local HTTP server,
        // which serves the stubs/data/azure folder.
        System.setProperty("EG_AZURE_LOGIN_URL", "http://127.0.0.1:" + azure.getPort());
        System.setProperty("EG_AZURE_ARM_URL", "http://127.0.0.1:" + azure.getPort());
        String account = HOST + "-mCount 31 -website_name shopwebapp -Healthy_URL_Trace yes -URL_Segments 2 -Slow_URL_Threshold 4000 "
                + "-Stalled_URL_Threshold 60000 -tenant_id contoso-tenant -client_id 5f1c2a9e -client_password ";
        // Two objects for the same web app, differing only in the client password.
        DOTNETMonitorTest refused = new DOTNETMonitorTest(args(account + "wrong"));
        DOTNETMonitorTest test = new DOTNETMonitorTest(args(account + "s3cret"));
        Socket client = null;
        try {
            EgMainAgent.runOnce(refused);
            assertEquals("shopwebapp", refused.getSiteId());
            // Without a login there are no settings for the site under AZURE_BTM, and its site id
            // stays as it was given.
            assertNull(ServerSocketCreator.getInstance().getSettings("shopwebapp", "AZURE_BTM"));
            EgMainAgent.runOnce(test);
            // With the login, the site id takes the spelling returned by the service, and all
            // later keys use that spelling.
            assertEquals("ShopWebApp", test.getSiteId());
            // The last argument makes the client send the Azure hello instead of the plain one.
            client = DotNetProfilerClient.connect("127.0.0.1", 14001, "stubs/data/dotnet/azure-blocks.txt", true);
            waitFor(() -> Repository.getInstance().getValue("ShopWebApp", 0, "AZURE_BTM") != null
                    && Repository.getInstance().getRawData("eGDrones_1").isEmpty());
            String dd = printedRun(test);
            assertEquals(List.of(2.0, 3.2, 1.0, 5.2, 1.0, 1.2), row(test, "/shop/pay").subList(0, 6));
            assertEquals(3.0, at(test, "Summary", 0));
            assertEquals(3, test.results.size());
            assertTrue(section(dd, "Error_percentage_dd", "+/shop/pay").trim().startsWith("r-2004;1;-;ShopWebApp;"));
            assertTrue(section(dd, "Healthy_percentage_dd", "+/home").contains("r-2002"));
        } finally {
            if (client != null) {
                client.close();
            }
            refused.stopTest();
            test.stopTest();
            azure.stop();
            // Properties are cleared so that later tests use the default endpoints.
            System.clearProperty("EG_AZURE_LOGIN_URL");
            System.clearProperty("EG_AZURE_ARM_URL");
        }
    }

    /** The CLR profiler of worker 4120 sends two blocks; the second gives the class-load rates. */
    @Test
    void clrProfilerRowsFromTheProfilerBlocks() throws Exception {
        counters();
        AspDotNetClrTest test = new AspDotNetClrTest(args(HOST + "-mCount 46 -website_name \"Default Web Site\" -enable_profiler true -enable_clr_memory true"));
        Socket client = null;
        try {
            EgMainAgent.runOnce(test);
            // Connects as the CLR profiler of process 4120 and sends the first block of the
            // recorded file.
            client = DotNetProfilerClient.connectClr("127.0.0.1", 14001, "stubs/data/dotnet/clr-4120.txt", "4120");
            // The helper keys profiled data by the pool name in lower case.
            waitFor(() -> DTMProfilerHelper.getInstance().getProfiledData("defaultapppool", "").size() > 0);
            // This run reads the profiled block together with the counter file.
            EgMainAgent.runOnce(test);
            assertEquals(List.of(3.0, -5.0, 1200.0, 300.0, 40.0), row(test, "DefaultAppPool\\w3wp").subList(0, 5));
            assertEquals(0.03, at(test, "DefaultAppPool\\w3wp", 5), 1e-9);
            assertEquals(45.0, at(test, "DefaultAppPool\\w3wp", 11));
            assertEquals(28.0, at(test, "DefaultAppPool\\w3wp", 17));
            assertEquals(30.0, at(test, "DefaultAppPool\\w3wp", 18));
            assertEquals(1.0, at(test, "DefaultAppPool\\Summary", 31));
            // The second block is one minute later, with 3 more failures (1 → 4) and 120 more for
            // the second class count (3600 → 3720).
            String second = new String(Files.readAllBytes(Paths.get("stubs/data/dotnet/clr-4120.txt")), StandardCharsets.UTF_8)
                    .replace("TIME=17/12/2026 11:00:00", "TIME=17/12/2026 11:01:00").replace("FAILED=1|", "FAILED=4|")
                    .replace("SYSCLASSES=3500|3600|", "SYSCLASSES=3500|3720|");
            Writer writer = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
            // The file's own end marker is removed and one is appended, so the block is sent with
            // exactly one marker.
            writer.write("[CLR]" + second.replace("[CLRDATA_END]", "") + "[CLRDATA_END]");
            writer.flush();
            // Waits until worker 4120's stored TIME is the new one, which shows the second block
            // has been taken.
            waitFor(() -> "17/12/2026 11:01:00".equals(((Hashtable) DTMProfilerHelper.getInstance().getProfiledData("defaultapppool", "").get("4120")).get("TIME")));
            EgMainAgent.runOnce(test);
            assertEquals(2.0, at(test, "DefaultAppPool\\w3wp", 8));
            // Over the 60 s between blocks, 120 / 60 = 2.0 at index 8 and 3 / 60 = 0.05 at index
            // 9.
            assertEquals(0.05, at(test, "DefaultAppPool\\w3wp", 9), 1e-9);
        } finally {
            if (client != null) {
                client.close();
            }
            test.stopTest();
            ServerSocketCreator.getInstance().closeServerSocket(false);
            ServerSocketCreator.removeInstance();
            // Reset so that later profiler tests start in the state they would have as the first
            // profiler of the agent.
            DTMProfilerHelper.profilerFirstTimePerAgent = true;
        }
    }
}
