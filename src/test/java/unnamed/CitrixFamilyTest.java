/*
 * Runs the Citrix capacity-planning, StoreFront, XenDesktop database, PVS and ShareFile tests the
 * way the agent runs them, then compares their result rows value by value. CtxCapPlanTest reads
 * static tables filled by SystemTest, OSMemoryTest, DiskActivityTest, WinNetworkTrafficTest and
 * CtxXcXAUserTest under the same reporting name, so those run first in its cases. ShareFile cases
 * send their HTTP through an HttpStandIn server used as the proxy. standInBin and copy give a case
 * a private, writable copy of a program's data, so it can change outputs without touching the
 * shared stubs. restore stops the server and puts EG_STANDIN_BIN back after each case.
 */
package unnamed;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.HttpStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Citrix, PVS and ShareFile tests, run as the agent runs them, against the stand-ins.
 */
class CitrixFamilyTest {
    @TempDir
    Path tmp;
    /**
     * Read per instance; this is the shared standin folder that restore puts back.
     */
    private final String bin = System.getProperty("EG_STANDIN_BIN");
    private HttpStandIn server;

    @AfterEach
    void restore() {
        System.setProperty("EG_STANDIN_BIN", bin);
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Returns the same test, so a run and its row lookup can share one expression.
     */
    private static <T extends EgTest> T run(T test) {
        EgMainAgent.runOnce(test);
        return test;
    }

    private static List<?> row(EgTest test, String descriptor) {
        // Unlike a null result, a missing row fails here and lists the keys that do exist.
        EgResultSet set = (EgResultSet) test.results.get(test.siteName + "|+" + descriptor);
        assertNotNull(set, "no row for '" + descriptor + "' in " + test.results.keySet());
        return set.values;
    }

    /**
     * The sizes must match first; each value is cast to Double, so a non-Double value fails with a
     * ClassCastException rather than an assertion message.
     */
    private static void assertRow(double[] expected, List<?> values) {
        assertEquals(expected.length, values.size(), values.toString());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], (Double) values.get(i), 1e-6, "value " + i + " of " + values);
        }
    }

    private static String[] args(String rpt, String... more) {
        // The host and the reporting name are the same string; a distinct name per case keeps the
        // static tables, which are keyed by reporting name, from mixing cases.
        List<String> all = new ArrayList<String>(Arrays.asList("-host", rpt, "-port", "80", "-rptName", rpt, "-egMeasPeriod", "60"));
        all.addAll(Arrays.asList(more));
        return all.toArray(new String[0]);
    }

    /** A stand-in bin folder in tmp whose programs are the real stand-in, with their real data. */
    private Path standInBin(String... programs) throws Exception {
        Path dir = tmp.resolve("bin");
        Files.createDirectories(dir);
        Files.createDirectories(tmp.resolve("data"));
        for (String program : programs) {
            // Each program is a link to the shared standin, while its data is copied, so writes
            // under the returned folder change only this case.
            Files.createSymbolicLink(dir.resolve(program), Paths.get(bin, "standin").toAbsolutePath());
            copy(Paths.get(bin, "..", "data", program), tmp.resolve("data").resolve(program));
        }
        System.setProperty("EG_STANDIN_BIN", dir.toString());
        return tmp.resolve("data");
    }

    private static void copy(Path from, Path to) throws Exception {
        // Files.walk lists a directory before its contents, so each folder is created before the
        // files in it are copied.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    // Files.copy without options throws if the target exists, so the destination
                    // tree must be new.
                    Files.copy(file, target);
                }
            }
        }
    }

    private Path shareFileData() throws Exception {
        Path data = tmp.resolve("sharefile");
        // A private copy per case, so deletions and rewrites never reach stubs/data/sharefile.
        copy(Paths.get("stubs/data/sharefile"), data);
        return data;
    }

    private String[] shareFileArgs(Path data, String password, String... more) throws Exception {
        // Port 0 lets the server pick a free port, read back with getPort; each call replaces the
        // field, so a case making several calls stops the previous server itself.
        server = new HttpStandIn(data.toFile(), 0);
        List<String> all = new ArrayList<String>(Arrays.asList("-host", "acme.sharefile.com", "-port", "443", "-rptName", "acme.sharefile.com:443",
            "-egMeasPeriod", "60", "-emailID", "monitor@acme.example", "-password", password, "-ssl", "false", "-proxy_Host", "127.0.0.1",
            "-proxy_Port", String.valueOf(server.getPort()), "-proxy_Username", "none", "-proxy_Password", "none"));
        all.addAll(Arrays.asList(more));
        return all.toArray(new String[0]);
    }

    @Test
    void capacityPlanningComputesItsValuesFromTheOtherTestsTables() {
        String[] a = args("xa-plan");
        run(new SystemTest(a));
        run(new OSMemoryTest(a));
        run(new DiskActivityTest(a));
        run(new WinNetworkTrafficTest(a));
        run(new CtxXcXAUserTest(a));
        // Every table entry is keyed by the reporting name "xa-plan".
        assertEquals(40.0, SystemTest.systemHash.get("xa-plan"));
        assertEquals(Arrays.asList(8192.0, 3072.0, 62.5), OSMemoryTest.memoryHash.get("xa-plan"));
        assertEquals(Arrays.asList(45.0, 100.0), DiskActivityTest.diskHash.get("xa-plan"));
        assertEquals(3.0, WinNetworkTrafficTest.winNetworkHash.get("xa-plan"));
        // ICA sessions 1-3: CPU (10+2+20+4+0)/2 processors, memory 229492 of 8388608 KB, IO 44.
        double mem = 229492 * 100.0 / 8388608;
        assertRow(new double[] {18, mem, 44}, (List<?>) CtxXcXAUserTest.sessionCpuMemoryHash.get("xa-plan"));
        CtxCapPlanTest plan = run(new CtxCapPlanTest(a));
        // 2 users in 3 ICA sessions; disk: 45% busy x 44 of 100 transfers, per client 6.6 of 55%.
        assertRow(new double[] {2, 3, EgMainAgent.numProcessors, 6, 60, 10, mem / 3, 37.5, 41, 3072, 8192, 6.6, 55, 8, 1, 97, 97, 8, 3}, row(plan, ""));
    }

    @Test
    void capacityPlanningFallsBackToTheSettingForStaleTablesAndReportsNothingWithoutIcaSessions() throws Exception {
        String[] a = args("xa-stale");
        run(new SystemTest(a));
        run(new CtxXcXAUserTest(a));
        // Backdates the system table's last run by 16 minutes, so capacity planning treats it as
        // stale.
        SystemTest.systemLastRunHash.put("xa-stale", System.currentTimeMillis() - 16 * 60000L);
        List<?> values = row(run(new CtxCapPlanTest(a)), "");
        // No CPU headroom: MaxPossibleSessions (50); no memory, disk or network tables either.
        assertRow(new double[] {-5, 50, 50, 50, 50, 50, 3, 1}, Arrays.asList(values.get(4), values.get(5), values.get(8), values.get(13), values.get(16), values.get(17), values.get(1), values.get(18)));

        Path data = standInBin("TSClientUserNames.exe");
        // The session list now holds only a console session and an RDP session, with no ICA
        // session, so the same test reports no rows.
        Files.writeString(data.resolve("TSClientUserNames.exe/localhost.out"), "0;Console;-\n4;RDP-Tcp#0;acme\\admin\n");
        assertTrue(run(new CtxCapPlanTest(a)).results.isEmpty());
    }

    @Test
    void storeFrontSimulationReadsEachStepFromTheSimulatorLog() {
        CtxSFSimTest test = run(new CtxSFSimTest(args("sf-sim", "-StoreFront_url", "http://sf01.acme.test/Citrix/Store/",
            "-Published_Resource_names", "Notepad,Paint", "-Username", "monitor", "-Password", "pw", "-Domain", "ACME")));
        // The last value is the sum of the step times: 0.41 + 0.09 + 0.06 + 0.06 + 0.72 + 0.23 +
        // 0.15 = 1.72.
        assertRow(new double[] {100, 0.41, 100, 0.09, 100, 0.06, 100, 0.06, 100, 0.72, 100, 0.23, 100, 0.15, 1.72}, row(test, "Notepad"));
        // The resource is not listed for the user, so no ICA file is downloaded.
        assertRow(new double[] {100, 0.4, 100, 0.09, 100, 0.06, 100, 0.06, 100, 0.71, 0, 0.24, 0, -5, 1.56}, row(test, "Paint"));
    }

    @Test
    void storeFrontSimulationReportsALogThatEndsOnAStatusLine() throws Exception {
        Path dir = tmp.resolve("bin");
        Files.createDirectories(dir);
        // SFSimulator.exe is copied as a file, with standin linked into the same folder and the
        // simulator's data copied to the private data folder.
        Files.copy(Paths.get(bin, "SFSimulator.exe"), dir.resolve("SFSimulator.exe"));
        Files.createSymbolicLink(dir.resolve("standin"), Paths.get(bin, "standin").toAbsolutePath());
        copy(Paths.get(bin, "..", "data", "SFSimulator.exe"), tmp.resolve("data/SFSimulator.exe"));
        // The simulator stopped right after loading the site, before writing its response time.
        Files.writeString(tmp.resolve("data/SFSimulator.exe/Calc.out"), "Resource: Calc\nLoad StoreFront Site Status: Success\n");
        System.setProperty("EG_STANDIN_BIN", dir.toString());
        CtxSFSimTest test = run(new CtxSFSimTest(args("sf-cut", "-StoreFront_url", "http://sf01.acme.test/Citrix/Store",
            "-Published_Resource_names", "Calc,Notepad", "-Username", "monitor", "-Password", "pw", "-Domain", "ACME")));
        // Only the first value survives the cut log; every later value is -5 and the total is 0.
        assertRow(new double[] {100, -5, -5, -5, -5, -5, -5, -5, -5, -5, -5, -5, -5, -5, 0}, row(test, "Calc"));
        // The other resource in the same run still gets its full total, so one cut log does not
        // spoil the rest.
        assertEquals(1.72, (Double) row(test, "Notepad").get(14), 1e-6);
    }

    @Test
    void databaseConnectionFollowsTheBrokerAndHighAvailabilityEvents() throws Exception {
        // A unique reporting name, because the outage start is stored in a per-name file under the
        // install directory that outlives the case.
        String[] a = args("xdc-" + System.nanoTime());
        CtxXcXADBConnTest test = new CtxXcXADBConnTest(a);
        // The latest 1201 (record 5150) is newer than the latest 1200 (5100): down.
        assertRow(new double[] {0, -5}, row(run(test), ""));
        // The next event is the High Availability Service's 1200: up again.
        assertRow(new double[] {100, -5}, row(run(test), ""));

        // A new test for the same name starts from the first event again, as in the first run
        // above.
        test = new CtxXcXADBConnTest(a);
        run(test);
        Path data = standInBin("wevtutil.exe");
        // An empty answer for the event query gives the next run no new event.
        Files.writeString(data.resolve("wevtutil.exe/EventID=1201 or EventID=1200.out"), "");
        // No new event: still down, the outage counted from the stored time of the first run.
        List<?> values = row(run(test), "");
        assertEquals(0.0, values.get(0));
        // The outage is measured from the first run a moment earlier, so it lies between 0 and 1.
        assertTrue((Double) values.get(1) >= 0 && (Double) values.get(1) < 1, values.toString());
    }

    @Test
    void databaseOutageIsCountedFromTheMeasurePeriodWhenTheStoredTimeIsUnreadable() throws Exception {
        String rpt = "xdc-" + System.nanoTime();
        CtxXcXADBConnTest test = new CtxXcXADBConnTest(args(rpt));
        assertRow(new double[] {0, -5}, row(run(test), ""));
        Path data = standInBin("wevtutil.exe");
        Files.writeString(data.resolve("wevtutil.exe/EventID=1201 or EventID=1200.out"), "");
        // The stored outage start is truncated: the outage grows by one measure period.
        Files.writeString(Paths.get(EgInstallInfo.getInstallDir(), "agent/logs", "xddb_" + rpt + ".log"), "");
        assertRow(new double[] {0, 1}, row(run(test), ""));
    }

    @Test
    void pvsSitesAreReportedOnceEachWithTheirServersDevicesAndDisks() throws Exception {
        Path data = standInBin("cscript.exe");
        Files.createDirectories(data.resolve("mcli.exe"));
        copy(Paths.get(bin, "..", "data", "mcli.exe"), data.resolve("mcli.exe"));
        Path mcli = tmp.resolve("bin/mcli.exe");
        // The mcli.exe wrapper appends its arguments to bin/calls and then runs standin with the
        // same arguments, so the case can count calls.
        Files.writeString(mcli, "#!/usr/bin/env bash\necho \"$*\" >> \"$(dirname \"$0\")/calls\"\nsource "
            + Paths.get(bin, "standin").toAbsolutePath() + " \"$@\"\n");
        mcli.toFile().setExecutable(true);
        PVSSitesTest test = run(new PVSSitesTest(args("pvs-sites", "-MCLI_path", "none")));
        assertRow(new double[] {2, 1, 1, 4, 3, 1, 3, 2, 1}, row(test, "Production"));
        assertRow(new double[] {1, 1, 0, 1, 0, 1, 1, 1, 0}, row(test, "Lab"));
        List<String> calls = Files.readAllLines(tmp.resolve("bin/calls"));
        // Exactly two device queries: one for each of the two reported sites.
        assertEquals(2, calls.stream().filter(c -> c.startsWith("get device")).count(), calls.toString());
    }

    @Test
    void shareFileAccountUsageReportsPlanStorageAndActivityWithUserNames() throws Exception {
        // A 3650-day window, so the older logins in the data fall inside it.
        ShareFileAUTest test = new ShareFileAUTest(shareFileArgs(shareFileData(), "Mon1tor!2026",
            "-Report_By_Employee", "true", "-Report_By_Client", "true", "-days", "3650"));
        test.executeTest();
        assertRow(new double[] {3, 10, 3, 30, 102400, 30720, 30, 51200, 3, 1, 1, 2, 1, 0, 4}, row(test, ""));
        // Each entry joins the name, email and last login with "~!~".
        assertEquals(Arrays.asList("Lee, Ann~!~ann.lee@acme.example~!~2025-11-20T09:15:42.123Z"), test.ddMostActiveEmpUserList);
        // A user with no login carries the text "Never logged in" in place of a time.
        assertEquals(Arrays.asList("Raj Patel~!~raj.patel@acme.example~!~2014-06-14T16:02:11.000Z", "Tom Berg~!~tom.berg@acme.example~!~Never logged in"),
            test.ddLeastActiveEmpUserList);
    }

    @Test
    void shareFileBandwidthAveragesTheFinishedReportWithUserNames() throws Exception {
        ShareFileBWTest test = new ShareFileBWTest(shareFileArgs(shareFileData(), "Mon1tor!2026"));
        test.executeTest();
        // The report is Pending when created and Success when polled; Raj's 0 MB is left out.
        assertRow(new double[] {80.375}, row(test, ""));
        assertTrue(test.allSet.stream().anyMatch("Novak, Kim~kim.novak@partner.example~40.25~Kim Novak~Partner Ltd~No"::equals), test.allSet.toString());
    }

    @Test
    void shareFileBandwidthIsZeroWhenTheReportNeverFinishes() throws Exception {
        Path data = shareFileData();
        // Without the records answer, polling never yields a finished report.
        Files.delete(data.resolve("sf/v3/Reports(rs7)/Records.GET"));
        ShareFileBWTest test = new ShareFileBWTest(shareFileArgs(data, "Mon1tor!2026"));
        test.executeTest();
        assertRow(new double[] {0}, row(test, ""));
        // No finished report means no user entries, and the average falls back to 0.
        assertTrue(test.allSet.isEmpty());
    }

    @Test
    void shareFileFoldersCountFilesSizesAndActivity() throws Exception {
        ShareFileFAFTest test = run(new ShareFileFAFTest(shareFileArgs(shareFileData(), "Mon1tor!2026", "-days", "3650")));
        List<?> values = row(test, "");
        assertRow(new double[] {19, 0, 24.5, 3, 0, 2, 1}, values.subList(0, 7));
        // The async operations of the last user read: 2, 0 or 1.
        assertTrue(Arrays.asList(0.0, 1.0, 2.0).contains(values.get(7)), values.toString());
    }

    @Test
    void shareFileUploadSendsTheFileAndDownloadWritesTheAnswer() throws Exception {
        ShareFileUDTest test = run(new ShareFileUDTest(shareFileArgs(shareFileData(), "Mon1tor!2026", "-path_to_upload", "Monitoring")));
        List<?> values = row(test, "");
        assertEquals(Arrays.asList(1.0, 1.0, 1.0), Arrays.asList(values.get(0), values.get(2), values.get(4)));
        String lib = EgInstallInfo.getInstallDir() + "/lib/";
        // The uploaded bytes equal lib/ShareFileUD.txt, and the download is written to
        // lib/abc.zip.
        assertArrayEquals(Files.readAllBytes(Paths.get(lib + "ShareFileUD.txt")), server.uploads.get("ShareFileUD.txt"));
        assertEquals("Quarterly figures, acme monitoring folder\n", Files.readString(Paths.get(lib + "abc.zip")));
    }

    @Test
    void shareFileUploadFindsAFolderWhoseNameHasASpace() throws Exception {
        Path data = shareFileData();
        Path byPath = data.resolve("sf/v3/Items(fo1root)/ByPath.GET");
        // Adds a REQUIRE line naming the folder path, with its space, in front of the recorded
        // ByPath answer.
        Files.writeString(byPath, "REQUIRE path=/Monitoring Files/\n" + Files.readString(byPath));
        List<?> values = row(run(new ShareFileUDTest(shareFileArgs(data, "Mon1tor!2026", "-path_to_upload", "Monitoring Files"))), "");
        assertEquals(Arrays.asList(1.0, 1.0, 1.0), Arrays.asList(values.get(0), values.get(2), values.get(4)));
    }

    @Test
    void shareFileFailedUploadCountsAsFailure() throws Exception {
        Path data = shareFileData();
        // An HTTP 500 answer to the upload: the first value goes from 1 to 2 and the second
        // becomes -5.
        Files.writeString(data.resolve("upload-threaded-3.aspx.POST"), "HTTP 500\nUpload failed\n");
        List<?> values = row(run(new ShareFileUDTest(shareFileArgs(data, "Mon1tor!2026", "-path_to_upload", "Monitoring"))), "");
        assertEquals(Arrays.asList(2.0, -5.0, 1.0), values.subList(0, 3));
    }

    @Test
    void shareFileRefusedDeleteCountsAsFailure() throws Exception {
        Path data = shareFileData();
        // An HTTP 403 answer to the delete: the fifth value becomes 2 and the sixth -5, while
        // upload and download stay at 1.
        Files.writeString(data.resolve("sf/v3/items(fi9).DELETE"), "HTTP 403\nNot allowed\n");
        List<?> values = row(run(new ShareFileUDTest(shareFileArgs(data, "Mon1tor!2026", "-path_to_upload", "Monitoring"))), "");
        assertEquals(Arrays.asList(1.0, 1.0, 2.0, -5.0), Arrays.asList(values.get(0), values.get(2), values.get(4), values.get(5)));
    }

    @Test
    void shareFileWrongPasswordReportsNoUsageAndZeroBandwidth() throws Exception {
        Path data = shareFileData();
        // Usage and upload report nothing with a wrong password; the server is stopped before each
        // later call starts a new one.
        assertTrue(run(new ShareFileAUTest(shareFileArgs(data, "wrong", "-Report_By_Employee", "true", "-Report_By_Client", "true", "-days", "1"))).results.isEmpty());
        server.stop();
        assertTrue(run(new ShareFileUDTest(shareFileArgs(data, "wrong", "-path_to_upload", "Monitoring"))).results.isEmpty());
        server.stop();
        ShareFileBWTest bw = new ShareFileBWTest(shareFileArgs(data, "wrong"));
        bw.executeTest();
        // The bandwidth test still reports, an average of 0.
        assertRow(new double[] {0}, row(bw, ""));
    }

    @Test
    void shareFileDateConversions() {
        ShareFileCommon common = new ShareFileCommon();
        // The fraction of a second is dropped: ".123Z" gives the millis of 09:15:42 exactly.
        assertEquals(Instant.parse("2025-11-20T09:15:42Z").toEpochMilli(), common.shareFileRunTimeForInputDateTIme("2025-11-20T09:15:42.123Z"));
        assertEquals(0L, common.shareFileRunTimeForInputDateTIme("Never logged in"));
        long start = LocalDateTime.of(2026, 12, 15, 10, 0, 5).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // Two days back from 17/12/2026 10:00:05 in local time is 15/12/2026 10:00:05; a date in
        // any other format gives 0.
        assertEquals(start, common.convertegTestDateTimeToShareFileFormat(2, "17/12/2026 10:00:05"));
        assertEquals(0L, common.convertegTestDateTimeToShareFileFormat(2, "2026-12-17"));
    }
}
