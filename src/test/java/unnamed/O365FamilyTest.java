/*
 * Drives the monitoring test classes end to end and checks the values they report and the text
 * they print. Each test builds an argument array from a command-line string and passes the test
 * object to run(). run() captures standard output during one agent cycle and reduces the results
 * to a map from descriptor to values. data() builds a temporary folder with its own powershell.exe
 * and output files, then points the EG_STANDIN_BIN property at it. restore() puts that property
 * back after each test, so a changed folder never leaks into the next test.
 */
package unnamed;

import com.egurkha.util.EgUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Office 365 family (issues 3 and 4) run through the stand-ins in stubs/bin.
 */
class O365FamilyTest {
    /**
     * Common target arguments; tests append CRED and sometimes -mCount, and several swap the
     * -rptName value through a replace on the text " -e" that only follows -rptName.
     */
    static final String HOST = "-host o365.contoso.test -port 443 -rptName o365.contoso.test -egMeasPeriod 300 ";
    /**
     * Credential and proxy arguments with the domain and proxy fields set to none; tests change
     * single fields with String.replace, such as the password for the failed-login cases.
     */
    static final String CRED = " -O365_User_Name admin@contoso.onmicrosoft.com -O365_Password Passw0rd -Domain_User_Name none -Domain_Password none"
            + " -Domain_Name none -Proxy_Host none -Proxy_Port none -Proxy_User_Name none -Proxy_Password none";
    /**
     * Name of the file that data() copies into every temporary data folder, so runs using a
     * temporary folder still find that script's output.
     */
    static final String GOOD_DOMAIN = "O365InitialDomain.ps1 admin@contoso.onmicrosoft.com 1f52454638034451.out";
    /**
     * Read when JUnit creates the instance for each test method, so it holds the property as it
     * was before that test called data().
     */
    final String bin = System.getProperty("EG_STANDIN_BIN");
    /**
     * Printed text of the most recent run(), which tests search after the call; each run
     * overwrites it.
     */
    String out;

    @AfterEach
    void restore() {
        // Needed because data() and eachScriptRunsOncePerPeriod change the system property
        // globally.
        System.setProperty("EG_STANDIN_BIN", bin);
    }

    static String[] args(String line) {
        // Tokens come from the same splitter used on agent command lines, so quoting and spacing
        // in the test strings behave as they would in the agent.
        return EgUtilities.splitCommandLine(line).toArray(new String[0]);
    }

    /** Runs the test once as the agent does; descriptor to values. Printed text goes to out. */
    Map<String, List<Object>> run(EgTest test) {
        // Output is swapped for a buffer with autoflush on, and the finally block restores the
        // real stream even if the cycle throws.
        PrintStream saved = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setOut(new PrintStream(text, true));
        try {
            EgMainAgent.runOnce(test);
        } finally {
            System.setOut(saved);
        }
        out = text.toString();
        // TreeMap only orders the keys; assertEquals with Map.of still works because Map equality
        // compares entries, not the implementation.
        Map<String, List<Object>> rows = new TreeMap<String, List<Object>>();
        for (Object key : test.results.keySet()) {
            // The descriptor is everything after the first "|+" in the result key: a key ending
            // "|+Send" yields "Send", and one ending "|+" yields the empty descriptor used by
            // single-row tests.
            rows.put(key.toString().substring(key.toString().indexOf("|+") + 2), ((EgResultSet) test.results.get(key)).values);
        }
        return rows;
    }

    /**
     * Boxes each number as a Double, so 3 here equals a reported 3.0 but would not equal an
     * Integer 3.
     */
    static List<Object> v(double... values) {
        List<Object> list = new ArrayList<Object>();
        for (double d : values) {
            list.add(d);
        }
        return list;
    }

    /** Points the stand-in folder at a temporary one whose powershell.exe prints the given files. */
    static void data(String... nameAndText) throws Exception {
        // Layout built: bin/powershell.exe is a symbolic link to stubs/bin/standin, and
        // data/powershell.exe/ holds the output files it prints. Creating the link needs a file
        // system that allows symbolic links.
        Path dir = Files.createTempDirectory("o365");
        Path data = Files.createDirectories(dir.resolve("data/powershell.exe"));
        Files.createDirectories(dir.resolve("bin"));
        Files.createSymbolicLink(dir.resolve("bin/powershell.exe"), Paths.get("stubs/bin/standin").toAbsolutePath());
        Files.copy(Paths.get("stubs/data/powershell.exe", GOOD_DOMAIN), data.resolve(GOOD_DOMAIN));
        // Arguments come in name and text pairs, such as "X.ps1.out", "line\n"; an odd count fails
        // with an index error on the missing text.
        for (int i = 0; i < nameAndText.length; i += 2) {
            Files.write(data.resolve(nameAndText[i]), nameAndText[i + 1].getBytes());
        }
        // Takes effect for every later run in the same test until restore() runs.
        System.setProperty("EG_STANDIN_BIN", dir.resolve("bin").toString());
    }

    // ---- Exchange Online, OneDrive, SharePoint Online, message tracking ----

    @Test
    void deviceConnections() {
        EXODevicConTest test = new EXODevicConTest(args(HOST + "-mCount 6" + CRED));
        // With -mCount 6 the device test reports six values; mailboxLocations shows the count also
        // trims the list.
        assertEquals(Map.of("", v(3, 2, 3, 2, 2, 4)), run(test));
    }

    @Test
    void wrongPasswordReportsNothing() {
        // A rejected login produces no result rows at all, rather than a row of unknown values.
        assertEquals(Map.of(), run(new EXODevicConTest(args(HOST + CRED.replace("Passw0rd", "Wrong")))));
    }

    @Test
    void stderrLinesAreOnlyPrintedByTheDeviceTestButStopFileOperations() throws Exception {
        data("EXODeviceCon.ps1.out", "clientscount:4\n", "EXODeviceCon.ps1.err", "WARNING: slow\n",
                "ODBFileOperations.ps1.out", "measures~1~2~3\n", "ODBFileOperations.ps1.err", "Upload failed\n");
        // The stderr warning does not stop the device test, and the single clientscount line fills
        // only the fourth of six values; in the file-operations test the stderr line leaves no
        // result at all.
        assertEquals(Map.of("", v(0, 0, 0, 4, 0, 0)), run(new EXODevicConTest(args(HOST + CRED))));
        assertEquals(Map.of(), run(new ODBFileOperatnsTest(args(HOST + CRED))));
    }

    @Test
    void dlpCountsSendersAndRecipients() {
        EXODlpTest test = new EXODlpTest(args(HOST + "-mCount 3" + CRED));
        assertEquals(Map.of("", v(3, 2, 1)), run(test));
        // Each entry keeps a leading space before the first address, and senders and recipients
        // are kept in separate entries.
        assertEquals(Arrays.asList(" alice@contoso.com, bob@contoso.com", " partner@fabrikam.com, agency@tailspin.com"), test.UniqSndRec);
        assertTrue(test.dlpDet_dd.get(0).toString().endsWith("~!~2~!~Regular~!~Exchange"), test.dlpDet_dd.toString());
        // The report cursor kept on the test object after the cycle.
        assertEquals("2026-12-17T10:00:00", test.prevRepDlp);
    }

    @Test
    void dlpWithoutSendersStillReports() throws Exception {
        data("EXODlpDetails.ps1.out", "ComplianceDLPExchangecnt 1~0~0\nRecv partner@fabrikam.com\n");
        EXODlpTest test = new EXODlpTest(args(HOST + CRED));
        assertEquals(Map.of("", v(1, 0, 0)), run(test));
        // With no sender line the sender entry is the empty string, and the recipient entry still
        // starts with a space.
        assertEquals(Arrays.asList("", " partner@fabrikam.com"), test.UniqSndRec);
    }

    @Test
    void mailboxLocations() {
        EXOMailBoxLocTest test = new EXOMailBoxLocTest(args(HOST + "-mCount 3" + CRED));
        assertEquals(Map.of("", v(6, 4, 2)), run(test));
        // A second object with -mCount 2 reports the first two of the same three values.
        assertEquals(Map.of("", v(6, 4)), run(new EXOMailBoxLocTest(args(HOST + "-mCount 2" + CRED))));
        assertEquals(2, test.ddUsrloc.size());
    }

    @Test
    void mailTrafficPerDomainAsDomainUser() {
        String line = HOST + CRED.replace("-Domain_User_Name none -Domain_Password none -Domain_Name none",
                "-Domain_User_Name svc-monitor -Domain_Password Dom@in1 -Domain_Name CONTOSO");
        Map<String, List<Object>> rows = run(new EXOMailTrfcStatisTest(args(line)));
        // The domain-user branch yields one row per mail domain, keyed by the domain name after
        // "|+".
        assertEquals(v(14, 22, 5, 40, 12.5, 30, 8.25, 70, 20.75, 6, 1.5, 6, 1.5, 24, 6.75, 34, 11, 1, 2, 0, 64, 3, 4, 6, 1, 2, 0, 1, 0), rows.get("contoso.com"));
        // no emailsCountAndSize line: the internal values stay unknown and "delivered" is the status count alone
        assertEquals(v(0, 0, 0, 5, 0), rows.get("contoso.onmicrosoft.com").subList(17, 22));
    }

    @Test
    void ownerActivitiesPerOperation() {
        EXOownerActivtsTest test = new EXOownerActivtsTest(args(HOST + CRED));
        assertEquals(Map.of("Send", v(12, 2, 1), "MailboxLogin", v(40, 5, 3)), run(test));
    }

    @Test
    void oneDriveFileOperationsThroughTheProxy() {
        String line = HOST + CRED.replace("-Proxy_Host none -Proxy_Port none", "-Proxy_Host localhost -Proxy_Port 3128")
                + " -Location_to_upload_file Documents -File_download_location C:\\Temp";
        // The proxy host and port take the place of the none values; the upload and download
        // locations are added after CRED.
        assertEquals(Map.of("", v(1, 1.84, 1, 2.37, 1, 1.12)), run(new ODBFileOperatnsTest(args(line))));
    }

    @Test
    void oneDriveFileUsageKeepsItsDateCursor() throws Exception {
        String rep = "odb-usage.contoso.test";
        // The cursor file lives under the install directory in agent/ODB/<report name>; deleting
        // it first makes the run start without a stored date.
        File cursor = new File(EgInstallInfo.getInstallDir() + "/agent/ODB/" + rep + "/O365DataFile.ini");
        cursor.delete();
        // Only the -rptName value changes, because it is the only occurrence followed by " -e";
        // -host stays the same.
        ODBFileUsageTest test = new ODBFileUsageTest(args(HOST.replace("o365.contoso.test -e", rep + " -e") + CRED));
        assertEquals(Map.of("", v(1250, 310, 940, 0)), run(test));
        assertEquals("2026-12-15", O365Util.getInstance().readDatefromDataIniFile(cursor.getPath(), test.entity, "O365APIReport"));
    }

    @Test
    void fileGrowthAfterACycleWithoutMeasures() throws Exception {
        data("ODBFileUsageDtls.ps1.out", "ReadedDate for the Date#2026-12-14\n");
        ODBFileUsageTest test = new ODBFileUsageTest(args(HOST + CRED));
        // A cycle that has only a date line reports -5 for every measure, and the growth value is
        // 0 without an earlier count.
        assertEquals(Map.of("", v(-5, -5, -5, 0)), run(test));
        data("ODBFileUsageDtls.ps1.out", "measures~100~10~90\n");
        // After the -5 cycle the growth is -5 rather than 100 minus a count.
        assertEquals(Map.of("", v(100, 10, 90, -5)), run(test));
        data("ODBFileUsageDtls.ps1.out", "measures~125~10~115\n");
        // Growth is the difference from the previous count: 125 - 100 = 25.
        assertEquals(Map.of("", v(125, 10, 115, 25)), run(test));
    }

    @Test
    void fileGrowthOfAnUnchangedOrFallingCount() throws Exception {
        data("ODBFileUsageDtls.ps1.out", "measures~100~10~90\n");
        ODBFileUsageTest test = new ODBFileUsageTest(args(HOST + CRED));
        // The first run only records the count; its result is not checked.
        run(test);
        assertEquals(Map.of("", v(100, 10, 90, 0)), run(test));
        data("ODBFileUsageDtls.ps1.out", "measures~80~10~70\n");
        // A falling count gives a negative growth: 80 - 100 = -20.
        assertEquals(Map.of("", v(80, 10, 70, -20)), run(test));
    }

    @Test
    void oneDriveServiceHealthAndItsDetails() {
        ODBSrvcHlhTest test = new ODBSrvcHlhTest(args(HOST + CRED));
        assertEquals(Map.of("", v(2, 1, 0)), run(test));
        assertTrue(out.contains("\n    incident;2026-12-17T07:30:00Z;Files;OneDrive Business;Sync;1;Users may be unable to sync files;title:"), out);
        assertTrue(out.contains("\n    maintenance;2026-12-18T01:00:00Z;Storage;"), out);
        // The same object keeps the incidents it has already printed, so this second cycle lists
        // none.
        run(test); // the same incidents again are not listed again
        assertFalse(out.contains("\n    incident;"), out);
    }

    @Test
    void maintenanceOnlyCycleAndARegexSeparator() throws Exception {
        data("ODBservHeal.ps1.out", "Maintenance ~!~ MC1 ~!~ planned ~!~ maintenance ~!~ 2026-12-18 ~!~ Storage ~!~ OneDrive Business"
                + " ~!~ Planned ~!~ 5 ~!~ Upgrade ~!~ 0 ~!~ Title: Upgrade User Impact: none.##msage##\n");
        // fieldSep is static and shared by every instance, so the old value is saved here and put
        // back in finally.
        String saved = ODBSrvcHlhTest.fieldSep;
        ODBSrvcHlhTest.fieldSep = "|";
        try {
            ODBSrvcHlhTest test = new ODBSrvcHlhTest(args(HOST + CRED));
            // Called directly instead of through run(), so the result values are read from
            // test.results without the descriptor mapping.
            test.computeMeasures(null);
            assertEquals(v(0, 1, 1), ((EgResultSet) test.results.values().iterator().next()).values);
            // The details object gets its own fieldSep, and its output is checked to be joined
            // with "|".
            ODBSrvcHlhTest_DD dd = new ODBSrvcHlhTest_DD("ODBSrvcHlhTest");
            dd.fieldSep = "|";
            PrintStream stdout = System.out;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            System.setOut(new PrintStream(text, true));
            dd.Maintenance_events_dd("a", "b", "c", "d", "e", "f", "+", "h", "i", "j", test);
            System.setOut(stdout);
            assertTrue(text.toString().contains("maintenance|2026-12-18|Storage|OneDrive Business|"), text.toString());
        } finally {
            ODBSrvcHlhTest.fieldSep = saved;
        }
    }

    @Test
    void sharePointActivitiesAreSharedByType() {
        // The base object collects activities by test class name, and getActResult returns the
        // list for one name.
        SPOActvtyOperationsBase base = new SPOActvtyOperationsBase(args(HOST + CRED + " -Report_system_account_log_entries true"));
        assertEquals(Arrays.asList("FilePage~FileAccessed~alice@contoso.com~2026-12-17 09:02:11~/sites/hr/Shared Documents/Policy.docx",
                "FilePage~FileModified~bob@contoso.com~2026-12-17 09:15:40~/sites/sales/Shared Documents/Forecast.xlsx"), base.getActResult("SPOFileActTest"));
        assertEquals(1, base.getActResult("SPOSAdminActTest").size());
        // Operations are grouped by "#", and operations inside a group are split by "~".
        assertEquals("FileAccessed~FileModified~FileDeleted#FolderCreated~FolderDeleted#FileSyncDownloadedFull~FileSyncUploadedFull"
                + "#SharingSet~AnonymousLinkCreated#SiteCollectionAdminAdded", base.spoOpeStr);
    }

    @Test
    void sharePointRecordsBeforeAnUnfinishedLastOne() throws Exception {
        data("SPOActOperations.ps1.out", "FilePage~FileAccessed~alice@contoso.com!>\nFolder~FolderCreated~carol@\n");
        // A different report name from the test above keeps the two SharePoint runs under separate
        // report names.
        SPOActvtyOperationsBase base = new SPOActvtyOperationsBase(args(HOST.replace("o365.contoso.test -e", "spo-open.contoso.test -e") + CRED));
        assertEquals(Arrays.asList("FilePage~FileAccessed~alice@contoso.com"), base.getActResult("SPOFileActTest"));
        // The unfinished last record gives an empty list, not a partial entry.
        assertEquals(Arrays.asList(), base.getActResult("SPOFolderActTest"));
    }

    @Test
    void messageTrackingPerEventAndItsDetails() {
        String line = "-host exch01.contoso.test -port 25 -rptName exch01.contoso.test -egMeasPeriod 300 -XChgExtensionShellPath"
                + " C:\\Exchange\\bin\\exshell.psc1 -AllEvents yes -DD_for_ReceiveMessage yes";
        Map<String, List<Object>> rows = run(new XchgMsgTrackTest(args(line)));
        // With -AllEvents yes one row comes for each event type plus "All Events", 13 in all.
        assertEquals(13, rows.size());
        assertEquals(v(3, 0.58203125), rows.get("Receive"));
        assertEquals(v(8, 4.10546875), rows.get("All Events"));
        assertTrue(out.contains("+Receive vm".replace("vm", "")) && out.contains("SMTP;RECEIVE;bob@contoso.com;carol@contoso.com, dave@contoso.com;0.01953125"), out);
        // Details are printed only for Receive here, because only -DD_for_ReceiveMessage is set.
        assertFalse(out.contains("+Send "), out);
    }

    @Test
    void messageTrackingSkipsAWarningLine() throws Exception {
        data("XchgMsgTrackingLog.ps1.out", "WARNING: The tracking log is being rolled over.\n"
                + "2026-12-17T09:01:12#~#10.0.0.21#~#10.0.0.5#~#SMTP#~#RECEIVE#~#partner@fabrikam.com#~#{alice@contoso.com}#~#Q4#~#524288\n");
        Map<String, List<Object>> rows = run(new XchgMsgTrackTest(args("-host exch01.contoso.test -port 25 -egMeasPeriod 300"
                + " -XChgExtensionShellPath C:\\Exchange\\bin\\exshell.psc1 -AllEvents yes")));
        // The size is reported in megabytes: 524288 bytes / 1048576 = 0.5, and the warning line
        // adds no event.
        assertEquals(v(1, 0.5), rows.get("Receive"));
        assertEquals(v(1, 0.5), rows.get("All Events"));
    }

    // ---- Microsoft Teams and Skype for Business Online ----

    static final String TEAMS = "-host teams.contoso.test -port 443 -egMeasPeriod 300 -server_type_name Microsoft_Teams -Show_inactive_users yes"
            + " -Long_Calls_Limit_(In_Mins) 60 -OverRide_uri none" + CRED + " -rptName ";

    static void freshCursor(String rep) {
        // Removing the MTM cursor file gives each report name a run without a stored date.
        new File(EgInstallInfo.getInstallDir() + "/agent/MTM/" + rep + "/MTMDataFile.ini").delete();
    }

    static EgTest create(String className, String rep) throws Exception {
        // The cast to Object makes the String[] the single constructor argument instead of being
        // spread as varargs.
        return (EgTest) Class.forName("unnamed." + className).getConstructor(String[].class).newInstance((Object) args(TEAMS + rep));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "MTMAppShrngStrmsTest|3, 1, 1, 1, 2, 1, 0, 1, 1, 0, 1, 0",
            "MTMAudioStrmsTest|5, 2, 1, 1, 1, 0, 4, 1, 2, 1",
            "MTMVBSSStrmsTest|1, 1, 1, 3, 0, 1, 0, 1",
            "MTMVideoStreamsTest|2, 1, 1, 4, 1, 0, 1, 2, 1, 1, 0, 2, 0, 1",
            "MTMFeedBckSmryTest|3, 2, 2, 1, 1, 1, 15, 10, 10, 5, 5, 5",
            "MTMConneChecksTest|1, 842",
            "MTMTeamsInvTest|14, 120, 9, 111, 6, 1",
            "MTMUsrActvitiesTest|3, 412, 187, 56, 64, 38, 2, 9, 4, 131",
            "MTMUsrLoginsTest|3",
            "SBOAppshrngQltyTest|6, 2, 4, 1, 3, 2.5, 1, 1, 0, 1, 0, 60",
            "SBOAudCalQltyTest|14, 5, 9, 2, 6, 4.1, 2, 1, 1, 3, 1, 60",
            "SBOVidCalQlityTest|0, 5, 4, 2, 5, 3.2, 1, 0, 1, 2, 1, 60",
            "SBOFeedBackTest|12, 8, 3, 1, 66.67, 25",
            "SBOImFileSesnTest|48, 3, 2.4, 52, 2, 1.1, 4",
            "SBOConneChecksTest|1, 1203"})
    void teamsAndSkypeJobs(String className, String values) throws Exception {
        freshCursor(className + ".contoso.test");
        // The CSV column is a comma list such as "1, 842", parsed to the doubles 1.0 and 842.0.
        double[] expected = Arrays.stream(values.split(",")).mapToDouble(x -> Double.parseDouble(x.trim())).toArray();
        assertEquals(Map.of("", v(expected)), run(create(className, className + ".contoso.test")));
    }

    @Test
    void blankDomainParametersRunTheScriptAsTheAgent() throws Exception {
        freshCursor("blank.contoso.test");
        // Without the three domain arguments the script runs under the agent's own account and
        // gives the same values as with them.
        EgTest test = new MTMVideoStreamsTest(args(TEAMS.replace(" -Domain_User_Name none -Domain_Password none -Domain_Name none", "") + "blank.contoso.test"));
        assertEquals(Map.of("", v(2, 1, 1, 4, 1, 0, 1, 2, 1, 1, 0, 2, 0, 1)), run(test));
    }

    @Test
    void usersPerDeviceType() throws Exception {
        freshCursor("devices.contoso.test");
        Map<String, List<Object>> rows = run(create("MTMDeviceUsrDtlsTest", "devices.contoso.test"));
        assertEquals(Map.of("Windows", v(42), "Mac", v(7), "iOS", v(18), "Android", v(11), "Web", v(9)), rows);
    }

    @Test
    void twoRunsMoveTheSharedDateCursor() throws Exception {
        String rep = "cursor.contoso.test";
        File file = new File(EgInstallInfo.getInstallDir() + "/agent/MTM/" + rep + "/MTMDataFile.ini");
        freshCursor(rep);
        EgTest appSharing = create("MTMAppShrngStrmsTest", rep);
        // Both test classes share one cursor file per report name, and each run moves it on.
        assertEquals(v(3, 1, 1, 1, 2, 1, 0, 1, 1, 0, 1, 0), run(appSharing).get(""));
        assertEquals("2026-12-15", O365Util.getInstance().readDatefromDataIniFile(file.getPath(), appSharing.entity, "MTMAPIReport"));
        assertEquals(v(4, 1, 1, 0, 1, 1, 3, 0, 1, 1), run(create("MTMAudioStrmsTest", rep)).get(""));
        assertEquals("2026-12-16", O365Util.getInstance().readDatefromDataIniFile(file.getPath(), appSharing.entity, "MTMAPIReport"));
        // Running the first test again after the audio run reads from the moved cursor, so its
        // values differ from the first run.
        assertEquals(v(2, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1, 0), run(appSharing).get(""));
    }

    @Test
    void wrongPasswordAndMissingOrShortMeasuresLines() throws Exception {
        assertEquals(Map.of(), run(new MTMAudioStrmsTest(args(TEAMS.replace("Passw0rd", "x") + "a"))));
        data("MTMAudioStrms.ps1.out", "ReadedDate for the Date#2026-12-15\nmeasures##1~2~3\n", "MTMAudioStrms.ps1.err", "WARNING: throttled\n",
                "MTMConnectivityChecks.ps1.out", "Teams#Failed: timed out\n", "SBOConnectivityChecks.ps1.out", "connected\n");
        // A measures line with three values where ten are expected makes every value -5, despite
        // the stderr warning.
        assertEquals(Map.of("", v(-5, -5, -5, -5, -5, -5, -5, -5, -5, -5)), run(create("MTMAudioStrmsTest", "short.contoso.test")));
        // A failed connectivity line gives availability 0 and -5 for the time.
        assertEquals(Map.of("", v(0, -5)), run(create("MTMConneChecksTest", "c")));
        // A line without the expected fields gives a row with no values.
        assertEquals(Map.of("", v()), run(create("SBOConneChecksTest", "c")));
    }

    @Test
    void skypeSessionsReadTwiceGiveZerosAndABareConferenceLineIsSkipped() throws Exception {
        EgTest audio = create("SBOAudCalQltyTest", "twice.contoso.test");
        run(audio);
        // A second cycle reading the same sessions reports all zeros.
        assertEquals(Map.of("", v(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)), run(audio));
        data("SBOAudCalQuality.ps1.out", "ReadFile:a.csv\n##conferencedd\nmeasures~1~2~3~4~5~6~7~8~9~10~11~12\n", "SBOUsrSession.ps1.out", "");
        SBOAudCalQltyTest test = new SBOAudCalQltyTest(args(TEAMS + "bare.contoso.test"));
        // The bare ##conferencedd line is skipped, and the measures line is still read in order.
        assertEquals(Map.of("", v(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12)), run(test));
        assertEquals(List.of(), test.orgnizedCnferenddlist);
    }

    @Test
    void eachScriptRunsOncePerPeriod() throws Exception {
        Path dir = Files.createTempDirectory("o365");
        Path ps = Files.createDirectories(dir.resolve("bin")).resolve("powershell.exe");
        // This powershell.exe appends its arguments to calls.log and prints an initial domain and
        // one user login line.
        Files.write(ps, ("#!/bin/sh\necho \"$*\" >> " + dir.resolve("calls.log") + "\necho InitialDomain#contoso.onmicrosoft.com\necho userlogin#a\n").getBytes());
        ps.toFile().setExecutable(true);
        System.setProperty("EG_STANDIN_BIN", dir.resolve("bin").toString());
        assertEquals(Map.of("", v(1)), run(create("MTMUsrLoginsTest", "once.contoso.test")));
        run(create("SBOAudCalQltyTest", "once.contoso.test"));
        run(create("SBOVidCalQlityTest", "once.contoso.test"));
        // Threads named with the report name suffix are joined, so any background script run has
        // finished before calls.log is read.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().endsWith("_once.contoso.test")) {
                thread.join();
            }
        }
        String calls = new String(Files.readAllBytes(dir.resolve("calls.log")));
        // A split with limit -1 keeps trailing empty pieces, so pieces minus one counts the
        // occurrences: "x A y A" splits into three pieces, giving 2.
        assertEquals(1, calls.split("MTMUsrLogins.ps1", -1).length - 1, calls);
        assertEquals(1, calls.split("SBOUsrSession.ps1", -1).length - 1, calls);
        assertEquals(1, calls.split("MTMAuditLogCSV.ps1", -1).length - 1, calls);
    }
}
