/*
 * Starts an H2 SQL server seeded from stubs/data/sqlserver/seed.sql and a MongoDB server on free
 * ports once for the whole class, and points the SQL Server jobs at H2 through two system
 * properties. The jobs read time from sys.standin_clock, which is pinned at start and moved only
 * by advanceClock, so rate and delta tests get exact intervals. Several tests change shared tables
 * to provoke a case and undo the change in a finally block, because every test uses the same
 * database. row and assertRow read a job's stored values and compare them with a 1e-6 tolerance.
 */
package unnamed;

import de.bwaldvogel.mongo.MongoServer;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.MongoStandIn;
import standin.SqlStandIn;
import standin.SqlStandInDriver;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The SQL Server, MongoDB and SAP Business One tests against their stand-ins (H2 seeded from
 * stubs/data/sqlserver/seed.sql, mongo-java-server with stubs/data/mongodb), started here.
 * The counters' clock is held still, and moved on by hand between runs.
 */
class DatabaseFamilyTest {
    /**
     * Shared by every test. It is started in startStandIns and stopped in stopStandIns.
     */
    static Server sqlServer;
    static MongoServer mongoServer;
    static int sqlPort;
    static int mongoPort;
    /**
     * The common credentials and connection arguments appended to each SQL Server job line.
     */
    static final String SQL = " -user sa -password " + SqlStandIn.PASSWORD + " -instance default -domain none -timeout(seconds) 10";

    @BeforeAll
    static void startStandIns() throws Exception {
        // The port is found by closing a probe socket first, so another process could take it
        // before H2 binds.
        sqlPort = freePort();
        sqlServer = SqlStandIn.start(sqlPort, "stubs/data/sqlserver/seed.sql");
        // Loading the driver class lets its static initialiser register it with DriverManager
        // before any job connects.
        Class.forName(SqlStandInDriver.class.getName());
        System.setProperty("EG_MSSQL_JDBC_URL", SqlStandIn.url(sqlPort));
        System.setProperty("EG_MSSQL_JDBC_DRIVER", SqlStandInDriver.class.getName());
        // Pins the clock at the start time. From here on it only moves when advanceClock is
        // called.
        sql("UPDATE sys.standin_clock SET now_fixed = started");
        mongoPort = freePort();
        mongoServer = MongoStandIn.start(mongoPort, new File("stubs/data/mongodb"));
    }

    @AfterAll
    static void stopStandIns() {
        System.clearProperty("EG_MSSQL_JDBC_URL");
        System.clearProperty("EG_MSSQL_JDBC_DRIVER");
        sqlServer.stop();
        mongoServer.shutdownNow();
    }

    /**
     * Binds port 0, notes the port the system chose, and releases it for the server to use.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Opens one connection per call and runs the statements in order on it. An exception stops the
     * remaining statements and closes the connection.
     */
    static void sql(String... statements) throws Exception {
        try (Connection connection = DriverManager.getConnection(SqlStandIn.url(sqlPort), SqlStandIn.USER, SqlStandIn.PASSWORD);
             Statement statement = connection.createStatement()) {
            for (String s : statements) {
                statement.execute(s);
            }
        }
    }

    static void advanceClock(int seconds) throws Exception {
        // Uses H2's DATEADD on now_fixed, so the next job run sees exactly that many more seconds.
        sql("UPDATE sys.standin_clock SET now_fixed = DATEADD('SECOND', " + seconds + ", now_fixed)");
    }

    static String[] args(String line) {
        // Appends the H2 port, so callers never pass -port themselves.
        return (line + " -port " + sqlPort).split(" ");
    }

    static List<Double> row(EgTest test, String descriptor) {
        EgResultSet set = (EgResultSet) test.results.get(test.siteName + "|+" + descriptor);
        // Copies the values so tests can index them as doubles. Returns null when no row exists
        // for that descriptor.
        return set == null ? null : new ArrayList<Double>(set.values);
    }

    static List<Double> list(double... values) {
        List<Double> list = new ArrayList<Double>();
        for (double v : values) {
            list.add(v);
        }
        return list;
    }

    static void assertRow(List<Double> expected, List<Double> actual) {
        // The size is checked first, so a row with extra or missing measures fails with the whole
        // row in the message.
        assertEquals(expected.size(), actual.size(), "values " + actual);
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i), actual.get(i), 1e-6, "value " + i + " of " + actual);
        }
    }

    @Test
    void alwaysOnMembersReportStateRoleAndRoleChange() throws Exception {
        MsSqlAlsMmbStatTest test = new MsSqlAlsMmbStatTest(args("-host 127.0.0.1 -rptName NODE1" + SQL));
        // Rows are keyed node type / node name, with :group appended for a replica. A node with no
        // replica, and the witness, report -5 for the role values.
        EgMainAgent.runOnce(test);
        assertRow(list(1, 1, 0), row(test, "CLUSTER_NODE/NODE1:AG1"));
        assertRow(list(1, 0, 0), row(test, "CLUSTER_NODE/NODE2:AG1"));
        assertRow(list(0, -5, -5), row(test, "CLUSTER_NODE/NODE3"));
        assertRow(list(1, -5, -5), row(test, "CLOUD_WITNESS/CLOUD WITNESS"));
        // Swaps the primary and secondary roles between the two replicas. The finally block swaps
        // them back so later tests see the seeded roles.
        sql("UPDATE sys.dm_hadr_availability_replica_states SET role_desc = CASE replica_id WHEN 'a1' THEN 'SECONDARY' ELSE 'PRIMARY' END");
        try {
            EgMainAgent.runOnce(test);
        } finally {
            sql("UPDATE sys.dm_hadr_availability_replica_states SET role_desc = CASE replica_id WHEN 'a1' THEN 'PRIMARY' ELSE 'SECONDARY' END");
        }
        // The third value turns to 1 on both replicas because each one's role differs from the
        // previous run.
        assertRow(list(1, 0, 1), row(test, "CLUSTER_NODE/NODE1:AG1"));
        assertRow(list(1, 1, 1), row(test, "CLUSTER_NODE/NODE2:AG1"));
        assertRow(list(0, -5, -5), row(test, "CLUSTER_NODE/NODE3"));
    }

    @Test
    void alwaysOnReplicaNamedInLowerCase() throws Exception {
        // Renames replica a1 in lower case. The row below is still keyed NODE1, so names are
        // matched without regard to case.
        sql("UPDATE sys.availability_replicas SET replica_server_name = 'node1' WHERE replica_id = 'a1'");
        MsSqlAlsMmbStatTest test = new MsSqlAlsMmbStatTest(args("-host 127.0.0.1 -rptName NODE1" + SQL));
        try {
            EgMainAgent.runOnce(test);
        } finally {
            sql("UPDATE sys.availability_replicas SET replica_server_name = 'NODE1' WHERE replica_id = 'a1'");
        }
        assertRow(list(1, 1, 0), row(test, "CLUSTER_NODE/NODE1:AG1"));
    }

    @Test
    void recoveryPointRatesAndAnEmptyPreviousRun() throws Exception {
        MsSqlAlsRcvryPtTest test = new MsSqlAlsRcvryPtTest(args("-host 127.0.0.1 -rptName NODE1" + SQL));
        EgMainAgent.runOnce(test);
        // The first run has no earlier snapshot, so it reports a single row of -5.
        assertRow(list(-5, -5, -5, -5, -5, -5), row(test, ""));
        advanceClock(60);
        // Rates are divided by timeSinceLastTest, so it is set to match the 60 seconds the clock
        // moved.
        test.timeSinceLastTest = 60;
        EgMainAgent.runOnce(test);
        assertRow(list(10000, 0, 5000, 250, 20, 0), row(test, "Sales"));
        assertRow(list(2000, 0, 0, 120, 0, 0), row(test, "HR"));
        // A run without rows empties the previous snapshot; the next run reports one row of six -5.
        sql("UPDATE sys.dm_hadr_database_replica_states SET redo_rate = NULL");
        EgMainAgent.runOnce(test);
        // redo_rate is restored right after the run, before the assertion, so a failing assertion
        // still leaves the table intact.
        sql("UPDATE sys.dm_hadr_database_replica_states SET redo_rate = CASE database_id WHEN 5 THEN 250 ELSE 120 END");
        assertTrue(test.results.isEmpty());
        EgMainAgent.runOnce(test);
        assertRow(list(-5, -5, -5, -5, -5, -5), row(test, ""));
    }

    @Test
    void databaseCountersByJdbcInTotalAndPerDatabase() throws Exception {
        // The total job reports seven measures, while the per-database job reports six per
        // database.
        MsSqlDatabaseTest total = new MsSqlDatabaseTest(args("-host 127.0.0.1 -rptName NODE1 -mCount 7 -details false" + SQL));
        MsSqlDatabaseTest details = new MsSqlDatabaseTest(args("-host 127.0.0.1 -rptName NODE1 -mCount 6 -details true" + SQL));
        EgMainAgent.runOnce(total);
        EgMainAgent.runOnce(details);
        assertRow(list(-5, -5, -5, -5, -5, -5, -5), row(total, ""));
        advanceClock(60);
        total.timeSinceLastTest = 60;
        details.timeSinceLastTest = 60;
        EgMainAgent.runOnce(total);
        EgMainAgent.runOnce(details);
        // The totals are the per-database sums: 3 = 2 + 1, 10 = 8 + 2 and 1.5625 = 1 + 0.5625. The
        // seventh value, 4, has no per-database counterpart.
        assertRow(list(3, 10, 1, 2, 1.5625, 2, 4), row(total, ""));
        assertRow(list(2, 8, 1, 2, 1, 2), row(details, "Sales"));
        assertRow(list(1, 2, 0, 0, 0.5625, 0), row(details, "HR"));
        assertEquals(2, details.results.size());
    }

    @Test
    void databaseCountersByRemotePerfmonSumActiveTransactions(@TempDir Path dir) throws Exception {
        Path counters = dir.resolve("counters.txt");
        StringBuilder text = new StringBuilder();
        // Writes one _Total line per counter in the form \SQLServer:Databases(_Total)\name =
        // value, with the values in the same order.
        String[] names = {"Active Transactions", "Transactions/sec", "Repl. Trans. Rate", "Repl. Pending Xacts",
                "Data File(s) Size (KB)", "Log Flush Waits/sec", "Write Transactions/sec"};
        double[] values = {9, 12.5, 0, 2, 2048, 0.5, 4};
        for (int i = 0; i < names.length; i++) {
            text.append("\\SQLServer:Databases(_Total)\\").append(names[i]).append(" = ").append(values[i]).append('\n');
        }
        // Per-database Active Transactions lines. Their sum, 2 + 1 = 3, is reported instead of the
        // _Total figure of 9.
        text.append("\\SQLServer:Databases(Sales)\\Active Transactions = 2\n\\SQLServer:Databases(HR)\\Active Transactions = 1\n");
        Files.write(counters, text.toString().getBytes());
        // EG_PERFMON_DATA points the perfmon mode at the file. It is cleared in finally so other
        // tests are not affected.
        System.setProperty("EG_PERFMON_DATA", counters.toString());
        try {
            // Split by hand instead of through args, so no H2 port is added and no connection is
            // made. The values come only from the file.
            MsSqlDatabaseTest test = new MsSqlDatabaseTest(("-host 127.0.0.1 -port 1433 -rptName NODE1 -mCount 7 -agentless y -almode perfmon"
                    + " -alos WIN -aluser admin -instance default -details false").split(" "));
            EgMainAgent.runOnce(test);
            // Data File(s) Size of 2048 KB is reported as 2 (2048 / 1024). The other _Total values
            // pass through as they are.
            assertRow(list(3, 12.5, 0, 2, 2, 0.5, 4), row(test, ""));
        } finally {
            System.clearProperty("EG_PERFMON_DATA");
        }
    }

    @Test
    void mirroringReportsRawDeltasByRole() throws Exception {
        MsSqlMirrTransTest test = new MsSqlMirrTransTest(args("-host 127.0.0.1 -rptName NODE1" + SQL));
        EgMainAgent.runOnce(test);
        // The first run gives a 14-value row with an empty descriptor, before any delta exists.
        assertEquals(14, row(test, "").size());
        // timeSinceLastTest is left unset, so these values are raw deltas over the 60 seconds
        // rather than rates.
        advanceClock(60);
        EgMainAgent.runOnce(test);
        // Each database fills only the values of its own mirroring role, and -5 marks the values
        // of the other role.
        assertRow(list(0, 245760, 61440, 0, 480, 1200, 2.5, -5, -5, -5, -5, -5, -5, 180), row(test, "Sales"));
        assertRow(list(-5, -5, -5, -5, 120, -5, -5, 60, 122880, 30720, 122880, 0, 60, -5), row(test, "HR"));
    }

    @Test
    void tempdbSpaceOnASupportedServerWhoseTextNamesWindows10() {
        MsSqlTempDBTest test = new MsSqlTempDBTest(args("-host 127.0.0.1 -rptName NODE1" + SQL));
        EgMainAgent.runOnce(test);
        // The ninth value is 1024 over 102500 × 1024, times 100. The last value is 100.
        assertRow(list(8, 0.78125, 0.1953125, 0, 0.0234375, 7, 12.5, 102500, 51292, 1024 / (102500.0 * 1024) * 100, 100), row(test, ""));
    }

    @Test
    void tempdbChecksTheVersionAgainAfterAFailedConnection() throws Exception {
        MsSqlTempDBTest test = new MsSqlTempDBTest(args("-host 127.0.0.1 -rptName NODE1" + SQL));
        try (Connection admin = DriverManager.getConnection(SqlStandIn.url(sqlPort), SqlStandIn.USER, SqlStandIn.PASSWORD);
             Statement statement = admin.createStatement()) {
            // Changes the shared user's password so the next run cannot connect. The finally block
            // puts it back before any assertion runs.
            statement.execute("ALTER USER " + SqlStandIn.USER + " SET PASSWORD 'changed'");
            try {
                EgMainAgent.runOnce(test);
            } finally {
                statement.execute("ALTER USER " + SqlStandIn.USER + " SET PASSWORD '" + SqlStandIn.PASSWORD + "'");
            }
        }
        assertTrue(test.results.isEmpty());
        // With the password restored, the same job object reports the full row. A failed
        // connection does not keep it from checking the version again.
        EgMainAgent.runOnce(test);
        assertRow(list(8, 0.78125, 0.1953125, 0, 0.0234375, 7, 12.5, 102500, 51292, 1024 / (102500.0 * 1024) * 100, 100), row(test, ""));
    }

    @Test
    void versionGates() throws Exception {
        // Copies the server properties into saved_properties, then sets an older product version
        // and version text. The finally block restores them from the copy.
        sql("CREATE TABLE saved_properties AS SELECT * FROM sys.server_properties",
                "UPDATE sys.server_properties SET property_value = '10.50.1600.1' WHERE property_name = 'ProductVersion'",
                "UPDATE sys.server_properties SET property_value = 'Microsoft SQL Server 2008 R2 (RTM) - 10.50.1600.1 (X64) Apr  2 2010 15:48:46 "
                        + "Standard Edition (64-bit) on Windows NT 6.1 <X64> (Build 7601: Service Pack 1)' WHERE property_name = 'VersionText'");
        MsSqlTempDBTest tempdb = new MsSqlTempDBTest(args("-host 127.0.0.1 -rptName NODE1" + SQL));
        MsSqlAlsMmbStatTest members = new MsSqlAlsMmbStatTest(args("-host 127.0.0.1 -rptName NODE1" + SQL));
        MsSqlMirrTransTest mirroring = new MsSqlMirrTransTest(args("-host 127.0.0.1 -rptName NODE1" + SQL));
        try {
            EgMainAgent.runOnce(tempdb);
            EgMainAgent.runOnce(members);
            EgMainAgent.runOnce(mirroring);
            // An even older ProductVersion. A fresh mirroring job is built after the change and
            // reports nothing.
            sql("UPDATE sys.server_properties SET property_value = '8.00.2039' WHERE property_name = 'ProductVersion'");
            MsSqlMirrTransTest old = new MsSqlMirrTransTest(args("-host 127.0.0.1 -rptName NODE1" + SQL));
            EgMainAgent.runOnce(old);
            assertTrue(old.results.isEmpty());
        } finally {
            // Restores the properties row for row, so later tests see the seeded version again.
            sql("DELETE FROM sys.server_properties", "INSERT INTO sys.server_properties SELECT * FROM saved_properties", "DROP TABLE saved_properties");
        }
        // Under the older version the tempdb job still reports 11 values, but the last four are
        // -5.
        assertRow(list(8, 0.78125, 0.1953125, 0, 0.0234375, 7, 12.5, -5, -5, -5, -5), row(tempdb, ""));
        // The AlwaysOn member job reports nothing under the older version, while mirroring still
        // gives its 14 values.
        assertTrue(members.results.isEmpty());
        assertEquals(14, row(mirroring, "").size());
    }

    @Test
    void aWrongSqlPasswordReportsNothing() {
        // Has its own wrong password instead of SQL, but args still adds the H2 port.
        String line = "-host 127.0.0.1 -rptName NODE1 -user sa -password wrong -instance default -details false";
        MsSqlTempDBTest tempdb = new MsSqlTempDBTest(args(line));
        MsSqlDatabaseTest database = new MsSqlDatabaseTest(args(line));
        EgMainAgent.runOnce(tempdb);
        EgMainAgent.runOnce(database);
        assertTrue(tempdb.results.isEmpty());
        assertTrue(database.results.isEmpty());
    }

    @Test
    void mongoLoginPingAndQuery() {
        // Every job shares this prefix. The line ends with -password, so each job appends its own
        // password and options.
        String line = "-host 127.0.0.1 -port " + mongoPort + " -rptName mongo1 -mCount 7 -username monitor -password ";
        MongoNetTest scram = new MongoNetTest((line + "monPass1 -Database_name shop -Collection_name orders -Authentication_mechanism SCRAM-SHA-1").split(" "));
        MongoNetTest plain = new MongoNetTest((line + "monPass1 -Database_name shop -Collection_name probe -Authentication_mechanism PLAIN").split(" "));
        // No database name is given, so the job runs without a query.
        MongoNetTest none = new MongoNetTest((line + "monPass1 -Collection_name none").split(" "));
        MongoNetTest wrong = new MongoNetTest((line + "wrong -Database_name shop -Collection_name orders -Authentication_mechanism SCRAM-SHA-1").split(" "));
        // A server without authentication: no user is given, so no login is tried.
        MongoNetTest anonymous = new MongoNetTest(("-host 127.0.0.1 -port " + mongoPort + " -rptName mongo1 -mCount 7 -username none -password none"
                + " -Database_name shop -Collection_name orders -Authentication_mechanism none").split(" "));
        // All five jobs run first, then their stored rows are checked.
        for (MongoNetTest test : Arrays.asList(scram, plain, none, wrong, anonymous)) {
            EgMainAgent.runOnce(test);
        }
        List<Double> values = row(scram, "");
        // Only values 0, 2, 4 and 6 are compared, since the others depend on timing.
        assertEquals(list(100, 100, 100, 4), list(values.get(0), values.get(2), values.get(4), values.get(6)));
        assertEquals(1.0, row(plain, "").get(6));
        List<Double> noQuery = row(none, "");
        // With no query, values 4 to 6 are -5 while the first value is still 100.
        assertEquals(list(100, -5, -5, -5), list(noQuery.get(0), noQuery.get(4), noQuery.get(5), noQuery.get(6)));
        // A wrong password gives 0 for the first value and -5 for the values that need a working
        // login.
        assertRow(list(0, -5, 0, -5, -5, -5, -5), row(wrong, ""));
        List<Double> anonymousValues = row(anonymous, "");
        assertEquals(list(100, 100, 100, 4), list(anonymousValues.get(0), anonymousValues.get(2), anonymousValues.get(4), anonymousValues.get(6)));
    }

    @Test
    void sapB1SessionsFromUsr5() throws Exception {
        long now = System.currentTimeMillis();
        // Clears usr5 and adds rows timed relative to now: two client logins and one integration
        // service login.
        sql("DELETE FROM usr5", usr5(now, -90, "manager", "101", "I", "B1 Client", "SAP Business One.exe"),
                usr5(now, -70, "sales1", "102", "I", "B1 Client", "SAP Business One.exe"),
                usr5(now, -40, "B1i", "201", "I", "SBO_DI_API_10.0_x64_B1iServiceIntegrationFramework", "B1iService.exe"));
        SapB1UsersTest test = new SapB1UsersTest(args("-host 127.0.0.1 -rptName SAPB1 -egMeasPeriod 60 -database SBODemo" + SQL));
        EgMainAgent.runOnce(test);
        // The first run has nothing to compare with and reports one row of -5.
        assertRow(list(-5, -5, -5, -5, -5, -5), row(test, ""));
        sql(usr5(now, -5, "clerk1", "301", "I", "B1 Client", "SAP Business One.exe"), usr5(now, -4, "guest", "0", "F", "", ""),
                usr5(now, -3, "manager", "101", "O", "B1 Client", "SAP Business One.exe"));
        // Set to ten minutes, wider than the entries added at -5 to -3 minutes, so all of them
        // fall inside this run.
        test.timeSinceLastTest = 600;
        EgMainAgent.runOnce(test);
        // Sessions are grouped by source and process. The DI API source is reported as SBO_DI_API,
        // and the entry with neither source nor process falls under Other.
        assertRow(list(2, 1, 0, 1, 1, 0), row(test, "B1 Client\\SAP Business One.exe"));
        assertRow(list(1, 0, 0, 0, 0, 0), row(test, "SBO_DI_API\\B1iService.exe"));
        assertRow(list(0, 0, 1, 0, 0, 1), row(test, "Other"));
        assertRow(list(3, 1, 1, 1, 1, 1), row(test, "All"));
        String logout = (String) ((ArrayList) test.ddLogOutTbl.get("B1 Client\\SAP Business One.exe")).get(0);
        // The fifth field of the logout entry is the session length in minutes. The manager logged
        // in at -90 and out at -3, so 87.
        assertEquals("87.0", logout.split(";")[4]);
    }

    @Test
    void sapB1SessionsAcrossMidnight() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone where it is now two minutes past midnight: both the first run's two hours and the
        // next run's ten minutes begin the day before.
        long minuteOfDay = System.currentTimeMillis() / 60000 % (24 * 60);
        // currentTimeMillis / 60000 % 1440 is the UTC minute of the day m. The offset floorMod(2 -
        // m + 720, 1440) - 720 lies in [-720, 720) and makes local time 00:02. For example, with m
        // = 600 it gives 122 - 720 = -598, and 600 - 598 = 2.
        long offsetMinutes = Math.floorMod(2 - minuteOfDay + 12 * 60, 24 * 60) - 12 * 60;
        TimeZone.setDefault(new SimpleTimeZone((int) (offsetMinutes * 60000), "StandIn"));
        try {
            // Reruns the whole session test under that zone. usr5 formats dates in the default
            // zone, so the logins land on the day before.
            sapB1SessionsFromUsr5();
        } finally {
            // Restores the original default zone, even on failure, because the setting applies to
            // the whole JVM.
            TimeZone.setDefault(zone);
        }
    }

    static String usr5(long now, int minutes, String user, String session, String action, String source, String process) {
        // minutes may be negative, giving times before now. Multiplying by 60000L keeps the
        // arithmetic in long.
        Date at = new Date(now + minutes * 60000L);
        // The date and time text come from SimpleDateFormat in the current default time zone.
        // Values are joined in without escaping, so they must not contain a single quote.
        return "INSERT INTO usr5 VALUES ('" + user + "', '" + session + "', '" + new SimpleDateFormat("yyyy-MM-dd").format(at) + "', '"
                + new SimpleDateFormat("HHmm:ss").format(at) + ":00', '" + action + "', '10.0.0.9', '4000', '', 'CORP\\" + user
                + "', '" + process + "', '" + source + "')";
    }
}
