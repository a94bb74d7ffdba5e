/*
 * Each Active Directory case loads one line of stubs/tests/ad.txt into a fresh EgMainAgent, runs
 * that test once, and reads its rows from the results table, keyed by site name, "|+" and
 * descriptor. Several cases point the EG_STANDIN_BIN system property at a temporary folder with
 * altered program output, so every run after them depends on restoreBin putting the shared folder
 * back. The last cases check the framework beneath the tests: reading arguments, running commands
 * through EgUtilities, and loading a tests file that names a class that cannot be created.
 */
package unnamed;

import com.egurkha.util.EgUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Active Directory jobs run from their tests-file lines against the stand-ins in stubs/, and
 * the framework rules they rest on.
 */
class ADFamilyTest {
    /**
     * Read once when the class loads: the shared folder holding the standin program, with the
     * recorded program outputs in ../data beside it.
     */
    private static final String BIN = System.getProperty("EG_STANDIN_BIN");

    @TempDir
    Path temp;

    @AfterEach
    void restoreBin() {
        // Needed after every case, because useScriptOutput and the event case set the property to
        // a folder under the JUnit temp directory, which is deleted after that case.
        System.setProperty("EG_STANDIN_BIN", BIN);
    }

    /** Creates the test of the line in stubs/tests/ad.txt for that class, under another reporting name, and runs it once. */
    static EgTest run(String testClass, String reportingName) throws Exception {
        // Only the first line that starts with the class name and a space is used; the space keeps
        // a class name from matching a longer one that starts with it.
        for (String line : Files.readAllLines(Paths.get("stubs/tests/ad.txt"))) {
            if (line.startsWith(testClass + " ")) {
                EgMainAgent agent = new EgMainAgent();
                Path file = Files.createTempFile("ad", ".txt");
                // Only the exact text "-rptName dc1.example.test:389" is replaced, so each case's
                // rows are filed under its own reporting name rather than a shared one.
                Files.writeString(file, line.replace("-rptName dc1.example.test:389", "-rptName " + reportingName));
                agent.load(file.toString());
                // The written file holds the one matching line, so the loaded test is the first
                // and only entry.
                EgTest test = agent.tests.get(0);
                EgMainAgent.runOnce(test);
                return test;
            }
        }
        // No line names the class: fails with the class name as the message.
        throw new IllegalArgumentException(testClass);
    }

    static List<?> row(EgTest test, String descriptor) {
        // An empty descriptor selects the single row of tests that report one row; null is
        // returned rather than asserted, so assertNull can check that a row is absent.
        EgResultSet resultSet = (EgResultSet) test.results.get(test.siteName + "|+" + descriptor);
        return resultSet == null ? null : resultSet.values;
    }

    /** Points the stand-in folder at a copy whose powershell.exe prints the given ADConfiguration.ps1 output. */
    void useScriptOutput(String output) throws IOException {
        Path bin = Files.createDirectories(temp.resolve("bin"));
        // The new bin and data folders mirror the shared layout (bin plus a data folder beside
        // it), with powershell.exe as a symbolic link to the shared standin program.
        Files.createSymbolicLink(bin.resolve("powershell.exe"), Paths.get(BIN, "standin").toAbsolutePath());
        Path data = Files.createDirectories(temp.resolve("data/powershell.exe"));
        Files.writeString(data.resolve("ADConfiguration.ps1.out"), output);
        // Set last, after the files exist, so the next run reads the new output.
        System.setProperty("EG_STANDIN_BIN", bin.toString());
    }

    static String scriptOutput() throws IOException {
        // The shared script output, read so a case can build an altered copy of it.
        return Files.readString(Paths.get(BIN, "../data/powershell.exe/ADConfiguration.ps1.out"));
    }

    @Test
    void infoReportsTheGeneralInformation() throws Exception {
        EgTest test = run("ADInfoTest_cf", "info");
        assertEquals(Arrays.asList("example.test", "example.test", "EXAMPLE", "S-1-5-21-1004336348-1177238915-682003330", "Windows2016Domain",
                "Windows2016Forest", "Enabled", "88", "180", "example.test, child.example.test", "dc1.example.test, dc2.example.test", "corp.example.test"), row(test, ""));
    }

    @Test
    void operationsMastersAreReportedByRole() throws Exception {
        EgTest test = run("ADOpMasTest_cf", "opmas");
        assertEquals(Arrays.asList("dc1.example.test", "dc1.example.test", "dc2.example.test", "dc1.example.test", "dc1.example.test"), row(test, ""));
    }

    @Test
    void partitionsAreKeyedByTheirDnWithSemicolons() throws Exception {
        EgTest test = run("ADPartiTest_cf", "parti");
        assertEquals(3, test.results.size());
        // Three rows in all; the descriptor is the partition's DN with its commas turned into
        // semicolons.
        assertEquals(Arrays.asList("None", "dc1.example.test", "Domain"), row(test, "DC=example;DC=test"));
    }

    @Test
    void groupsPoliciesAndTrustsKeepTheirFirstValues() throws Exception {
        assertEquals(Arrays.asList("Global", "Security", "3"), row(run("ADGroupTest_cf", "group"), "Domain Admins"));
        assertEquals(Arrays.asList("AllSettingsEnabled", "12/1/2026 9:14:02 AM"), row(run("ADPolicyTest_cf", "policy"), "Default Domain Policy"));
        assertEquals(Arrays.asList("Bidirectional", "Forest"), row(run("ADTrustTest_cf", "trust"), "partner.example.org"));
    }

    @Test
    void sitesAreKeyedBySiteName() throws Exception {
        EgTest test = run("ADSiteInfoTest_cf", "site");
        assertEquals(Arrays.asList("dc3.example.test", "1", "10.1.0.0/24"), row(test, "Branch-Office"));
    }

    @Test
    void subnetsArePairedWithTheirSiteAndABlankLineAddsNoRow() throws Exception {
        EgTest test = run("ADSubnetTest_cf", "subnet");
        assertEquals(2, test.results.size());
        assertEquals(Arrays.asList("10.0.0.0/24", "Head office LAN"), row(test, "Default-First-Site-Name"));
    }

    @Test
    void siteLinksStartWithTheTransportOfTheirDn() throws Exception {
        EgTest test = run("ADSiteLinkTest_cf", "sitelink");
        assertEquals(Arrays.asList("IP", "IP", "100", "180"), row(test, "DEFAULTIPSITELINK"));
    }

    @Test
    void replicationRowsGiveFailuresTotalAndPercent() throws Exception {
        EgTest test = run("ADRepHealthTest", "rephealth");
        // DC1 has 0 failures of 5 (0%); DC2 has 2 failures of 4, so 2 / 4 × 100 = 50%.
        assertEquals(Arrays.asList(0.0, 5.0, 0.0), row(test, "SourceDSA:DC1"));
        assertEquals(Arrays.asList(2.0, 4.0, 50.0), row(test, "DestinationDSA:DC2"));
        // A row whose figures do not parse reports -5, not the previous row's values.
        assertEquals(Arrays.asList(-5.0, -5.0, -5.0), row(test, "SourceDSA:DC3"));
        // The trailing block of operational errors is no destination.
        assertNull(row(test, "DestinationDSA:Experienced"));
        // Six rows in all, so the trailing error block adds none.
        assertEquals(6, test.results.size());
    }

    @Test
    void groupPolicyChangesAreCountedFromTheSecurityLog() throws Exception {
        // Runs SecurityLogTest first under the same reporting name, so the audit test finds events
        // waiting to be counted.
        run("SecurityLogTest", "gpaudit");
        ADGPAuditTest test = (ADGPAuditTest) run("ADGPAuditTest", "gpaudit");
        // One creation, two policies found with get-gpo (the deleted one is not), one deletion.
        assertEquals(Arrays.asList(1.0, 2.0, 1.0), row(test, ""));
        // The run's records are freed once the agent has handled them.
        assertTrue(test.Modify_list_DD.isEmpty());
        // The queue was taken: the next run has no events and reports nothing.
        EgMainAgent.runOnce(test);
        // The second runOnce of the same test finds the queue empty and adds no rows.
        assertTrue(test.results.isEmpty());
    }

    @Test
    void anEventWhoseNameGivesNoGuidLosesNoOtherEvent() throws Exception {
        // Both programs are linked to standin in a private bin folder; powershell.exe data comes
        // from the shared folder, and only the wevtutil.exe output is a private, extended copy.
        Path bin = Files.createDirectories(temp.resolve("bin"));
        for (String program : new String[]{"wevtutil.exe", "powershell.exe"}) {
            Files.createSymbolicLink(bin.resolve(program), Paths.get(BIN, "standin").toAbsolutePath());
        }
        Path data = Files.createDirectories(temp.resolve("data/wevtutil.exe"));
        Files.createSymbolicLink(temp.resolve("data/powershell.exe"), Paths.get(BIN, "../data/powershell.exe").toAbsolutePath());
        // A change to the user X: its one-letter name is too short for a GUID.
        Files.writeString(data.resolve("Security.out"), Files.readString(Paths.get(BIN, "../data/wevtutil.exe/Security.out"))
                + "Event[4]:\n  Log Name: Security\n  Source: Microsoft-Windows-Security-Auditing\n  Date: 2026-12-17T09:14:30.100\n"
                + "  Event ID: 5136\n  Task: Directory Service Changes\n  Keyword: Audit Success\n  Computer: dc1.example.test\n"
                + "  Description: \nA directory service object was modified.\n\nSubject:\n\tAccount Name:\t\tadmin\n\n"
                + "Object:\n\tDN:\tCN=X,OU=Sales,DC=example,DC=test\n\tClass:\tuser\n\n"
                + "Attribute:\n\tLDAP Display Name:\tdescription\n\tValue:\tSales\n\n"
                + "Operation:\n\tType:\tValue Added\n\tCorrelation ID:\t{8f1c2a70-1b2c-4d5e-9f00-0a1b2c3d4e63}\n");
        // The folder is switched only after the extended Security.out has been written.
        System.setProperty("EG_STANDIN_BIN", bin.toString());
        run("SecurityLogTest", "gpshortname");
        // The counts equal those of the unaltered log, so the event whose name yields no GUID adds
        // nothing and removes nothing.
        assertEquals(Arrays.asList(1.0, 2.0, 1.0), row(run("ADGPAuditTest", "gpshortname"), ""));
    }

    @Test
    void withoutTheDoneMarkerTheConfigTestsReportAConfigError() throws Exception {
        // The script output is unchanged apart from the missing marker, so the config error comes
        // from the marker alone.
        useScriptOutput(scriptOutput().replace("#EG_SCRIPT_DONE#", ""));
        EgTest test = run("ADGroupTest_cf", "nodone");
        assertTrue(test.configError);
        assertTrue(test.results.isEmpty());
    }

    @Test
    void anEmptySectionGivesNoRows() throws Exception {
        String output = scriptOutput();
        // Cuts the text from "Domain Admins" up to "Operations Master", leaving the groups section
        // present but empty; unlike the missing marker, this is not a config error.
        useScriptOutput(output.substring(0, output.indexOf("Domain Admins")) + output.substring(output.indexOf("Operations Master")));
        EgTest test = run("ADGroupTest_cf", "emptysection");
        assertFalse(test.configError);
        assertTrue(test.results.isEmpty());
    }

    @Test
    void argumentsAreReadByNameWithoutRegardToCase() {
        // The flags are written in another case than the names they are looked up by (-mCount,
        // -snmpversion, -almode).
        EgTest test = new GenericTest(new String[]{"-host", "h1", "-port", "389", "-mCount", "4", "-egMeasPeriod", "60", "-snmpversion", "v2", "-agentless", "y", "-almode", "Perfmon"});
        assertEquals("h1", test.targetHost);
        assertEquals("h1", test.reportingName);
        // The entity is host and port joined by a colon; with no -rptName, the reporting name
        // falls back to the host.
        assertEquals("h1:389", test.entity);
        assertEquals(4, test.measureCount);
        // The period is given in seconds and held in milliseconds: 60 × 1000 = 60000.
        assertEquals(60000L, test.measurePeriod);
        assertEquals("v2", test.getValueForParam("snmpVersion"));
        assertNull(test.getValueForParam("rptName"));
        assertTrue(test.isPerfmon);
        // With no arguments at all, the period defaults to 300000 ms.
        assertEquals(300000L, new GenericTest(null).measurePeriod);
    }

    @Test
    void commandsGiveTheirOutputAndErrorLines() {
        // The result holds two lists: standard output lines first, then error lines.
        ArrayList result = EgUtilities.createInstance().getExecOutputLines("sh -c \"echo one; echo two; echo bad >&2\"");
        assertEquals(Arrays.asList("one", "two"), result.get(0));
        assertEquals(Arrays.asList("bad"), result.get(1));
        // Windows command lines: an unbalanced quote runs to the end of the line.
        assertEquals(Arrays.asList("a", "b c d"), EgUtilities.splitCommandLine("a \"b c d"));
    }

    @Test
    void aMissingProgramGivesAnErrorLineAndNoOutput() {
        ArrayList result = EgUtilities.createInstance().getExecOutputLines("no-such-program-here /x");
        // A program that cannot start yields no output lines and exactly one error line.
        assertEquals(0, ((ArrayList) result.get(0)).size());
        assertEquals(1, ((ArrayList) result.get(1)).size());
    }

    @Test
    void aTestThatCannotBeCreatedIsSkippedAndTheOthersRun() throws Exception {
        Path file = temp.resolve("tests.txt");
        // A comment, an unknown class, a blank line and one valid line; only the valid line yields
        // a test.
        Files.writeString(file, "# comment\nNoSuchTest -host h\n\nADTrustTest_cf -host dc1.example.test -rptName skip -mCount 3 -egMeasPeriod 1\n");
        EgMainAgent agent = new EgMainAgent();
        agent.load(file.toString());
        assertEquals(1, agent.tests.size());
        agent.run(2);
        // The trust row matches the one from the ad.txt run, so the skipped line did not stop the
        // remaining test.
        assertEquals(Arrays.asList("Bidirectional", "Forest"), row(agent.tests.get(0), "partner.example.org"));
    }
}
