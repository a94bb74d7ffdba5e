/*
 * Reads database mirroring roles and performance counters from a SQL Server instance and reports
 * fourteen measures for each mirrored database, taken from how much each counter grew since the
 * previous call. The constructor cleans up the connection parameters and gets a connection option
 * from ConnectionManager. computeMeasures first checks, once, that the server is supported and
 * whether its product series starts with "9.". It then opens a connection, builds a
 * role-to-databases map and a database-to-counters map, and subtracts the values kept in prevHash
 * from the current ones. The first successful run only records a baseline, so every result depends
 * on the calls before it.
 */
package unnamed;

import com.eg.IPV6Helper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

public class MsSqlMirrTransTest extends GenericTest {
    /**
     * Every list passed to addNewMeasure in computeMeasures holds exactly this many values: the
     * first-run row, the MIRROR row and the PRINCIPAL row each add fourteen Doubles.
     */
    private static final int i_measureCount = 14;

    private String user = new String("");
    private String passwd = new String("");
    private String instance = new String("");
    private String domain = new String("");
    private String ssl = "false";
    private boolean isNTLMv2 = false;
    /**
     * Holds the value returned by ConnectionManager.establishConnection, which computeMeasures
     * passes back into checkVersion, getVersion and getConnection.
     */
    public String useoption = "";

    private Properties infoProperties;

    private static String fieldSep = new String("");
    /**
     * A separate static object is used as the monitor because fieldSep itself is reassigned, and a
     * thread that locked the old string would not exclude a thread that locks the new one.
     */
    private static String fieldSepLock = new String("x");
    private boolean isvalidTest = false;
    /**
     * validCheckDone and sql2005CheckDone make the version checks run once per instance, and
     * isvalidTest and isMsSql2005 keep their outcomes for later calls.
     */
    private boolean validCheckDone = false;
    private boolean isMessageLogged = false;
    private boolean sql2005CheckDone = false;
    private boolean isMsSql2005 = false;
    private boolean isFirstTime = true;
    /**
     * Maps each database name to its counter table (counter name to value string) from the last
     * fully successful query; it is the baseline that the next call subtracts.
     */
    private Hashtable prevHash = new Hashtable();
    /**
     * Timeout used for every ConnectionManager call; the constructor replaces it with the parsed
     * "timeout(seconds)" parameter, or 120 when that is missing or unreadable.
     */
    private int timeoutSecs = 120;

    public MsSqlMirrTransTest(String[] args) {
        super(args);
        setMeasureCount(i_measureCount);
        isDynamicInfoTest = true;
        this.user = getValueForParam("user");
        this.passwd = getValueForParam("password");
        this.instance = getValueForParam("instance");
        this.domain = getValueForParam("domain");
        this.ssl = getValueForParam("ssl");

        // Each of these four text parameters treats null, "NULL" and "none" (in any case) as
        // empty, so the connection calls below always receive a non-null string.
        if ((this.user == null)
                || (this.user.equalsIgnoreCase("NULL"))
                || (this.user.equalsIgnoreCase("none"))) {
            this.user = "";
        }
        if ((this.passwd == null)
                || (this.passwd.equalsIgnoreCase("NULL"))
                || (this.passwd.equalsIgnoreCase("none"))) {
            this.passwd = "";
        }
        if ((this.instance == null)
                || (this.instance.equalsIgnoreCase("NULL"))
                || (this.instance.equalsIgnoreCase("none"))) {
            this.instance = "";
        }
        if ((this.domain == null)
                || (this.domain.equalsIgnoreCase("NULL"))
                || (this.domain.equalsIgnoreCase("none"))) {
            this.domain = "";
        }

        // fieldSep is static, so it is loaded once per JVM and shared by all instances. The check
        // is repeated inside the lock on the shared fieldSepLock object so that only the first thread to
        // get there sets it.
        if (fieldSep.length() == 0) {
            synchronized (fieldSepLock) {
                if (fieldSep.length() == 0) {
                    fieldSep = new EgTesterInfo("agent")
                            .getDDSeparator1();
                }
            }
        }
        // After trimming, only "true", "yes" or "y" (any case) turn NTLMv2 on; null or any other
        // value leaves it false.
        String ntlmValue = getValueForParam("isntlmv2");
        if ((ntlmValue != null)
                && ((ntlmValue.trim().equalsIgnoreCase("true"))
                || (ntlmValue.trim().equalsIgnoreCase("yes")) || (ntlmValue
                .trim().equalsIgnoreCase("y"))))
            this.isNTLMv2 = true;
        else {
            this.isNTLMv2 = false;
        }

        // The values "y" and "yes" become "true"; any other value, such as "false" or "true", is
        // passed on unchanged.
        if ((this.ssl != null)
                && ((this.ssl.trim().equalsIgnoreCase("y")) || (this.ssl
                .trim().equalsIgnoreCase("yes")))) {
            this.ssl = "true";
        }

        // A missing value, "NULL" or "none" falls back to "120". A non-numeric value such as "abc"
        // makes parseInt throw, and the catch also sets 120.
        String timeoutValue = getValueForParam("timeout(seconds)");
        if ((timeoutValue == null)
                || (timeoutValue.equalsIgnoreCase("NULL"))
                || (timeoutValue.equalsIgnoreCase("none")))
            timeoutValue = "120";

        try {
            this.timeoutSecs = Integer.parseInt(timeoutValue);
        } catch (Exception e) {
            this.timeoutSecs = 120;
        }
        // The host is rewritten here before any connection is made, and computeMeasures reuses the
        // rewritten value for every call and log message.
        this.targetHost = IPV6Helper.getValidIPAddress(this.targetHost);
        this.useoption = ConnectionManager.establishConnection(
                this.entity, this.targetHost, this.user, this.passwd,
                this.instance, "master", this.portNo, this.ssl,
                this.isNTLMv2, this.domain, this.debug, this.timeoutSecs);
        // The properties are built from the same credentials as the connection option, and both
        // are stored so each computeMeasures call can open a new connection without reading the
        // parameters again.
        this.infoProperties = ConnectionManager.getProperties(this.user,
                this.passwd, this.domain, this.isNTLMv2);
    }

    @Override
    public void computeMeasures(Hashtable args) {

        ResultSet resultSet = null;

        Connection connection;
        Statement statement = null;

        HashMap versionMap = null;
        String instanceName = "";

        // A null or empty result returns without setting validCheckDone, so the check is retried
        // on the next call. Once a list arrives, only a first element of "1" enables the test; any
        // other value leaves it disabled for good.
        if (!this.validCheckDone) {
            ArrayList versionInfo = ConnectionManager.checkVersion(this.entity, this.targetHost, this.useoption, this.infoProperties, this.debug, this.timeoutSecs);

            if ((versionInfo == null) || (versionInfo.size() <= 0))
                return;
            this.validCheckDone = true;
            if (((String) versionInfo.get(0)).equalsIgnoreCase("1")) {
                this.isvalidTest = true;
            }

        }

        // On an unsupported server every call returns here. The message is logged only on the
        // first call because isMessageLogged stays set.
        if (!this.isvalidTest) {
            if (!this.isMessageLogged) {
                this.isMessageLogged = true;
                logToErrorFile("Info :", " MsSqlMirrTransTest support from MsSql server 2005 onwards ", this.targetHost);
            }
            this.isNewDynamicInfoTest = true;
            return;
        }

        if (!this.sql2005CheckDone) {
            versionMap = ConnectionManager.getVersion(this.entity, this.targetHost, this.useoption, this.infoProperties, this.debug, this.reportingName, this.portNo, this.instance, this.timeoutSecs);

            System.out.println("from[ConnectionManager]--versionMap :" + versionMap);

            // For example, a productSeries of "9.00.5000" sets isMsSql2005, which later picks the
            // queue counters measured without the " KB" suffix and divides them by 1024.
            if (((String) versionMap.get("productSeries")).startsWith("9.")) {
                this.isMsSql2005 = true;
            }
            this.sql2005CheckDone = true;
        }

        if (this.debug) {
            System.out.println("Is DataBase is MsSql 2005 :: " + this.isMsSql2005);
        }


        // A new connection is opened on every call and is closed in the finally block below.
        connection = ConnectionManager.getConnection(this.entity,
                this.targetHost, this.useoption, this.infoProperties,
                this.debug, this.timeoutSecs);

        // Nothing has been opened yet at this point, so returning needs no cleanup.
        if (connection == null) {
            logToErrorFile("ERROR:", this.entity, " connection is null for targetHost :" + this.targetHost + " reportingName :" + this.reportingName + " Port :" + this.portNo + " Instance : " + this.instance);
            return;
        }

        // This failure happens before the try/finally below, so the connection must be closed here
        // or it would stay open.
        try {
            statement = connection.createStatement();
        } catch (Exception e) {
            logToErrorFile(
                    "ERROR:",
                    this.entity + " Failed to Create Statement targetHost :" + this.targetHost + " reportingName :" + this.reportingName + " Port :" + this.portNo + " Instance : " + this.instance, e.toString());

            e.printStackTrace();
            closeConn(connection);
            return;
        }
        try {

            // The first query lists every database that has a mirroring role, together with that
            // role.
            resultSet = statement
                    .executeQuery("select DB_NAME(database_id) DbName,mirroring_role_desc from sys.database_mirroring where mirroring_role_desc is not null");

            // role ("MIRROR" / "PRINCIPAL") -> list of database names
            Hashtable dbsByRole = new Hashtable();
            // database name -> (counter name -> counter value)
            Hashtable countersByDb = new Hashtable();

            while (resultSet.next()) {
                String dbName = resultSet.getString(1).trim();
                // Any role other than MIRROR (compared in any case) is filed under PRINCIPAL, so
                // dbsByRole never has more than these two keys.
                if (resultSet.getString(2).trim()
                        .equalsIgnoreCase("MIRROR")) {
                    ArrayList dbList = new ArrayList();
                    if ((dbsByRole != null)
                            && (dbsByRole.containsKey("MIRROR"))) {
                        ArrayList existing = (ArrayList) dbsByRole
                                .get("MIRROR");
                        existing.add(dbName);
                        dbsByRole.put("MIRROR", existing);
                    } else {
                        dbList.add(dbName);
                        dbsByRole.put("MIRROR", dbList);
                    }
                } else {
                    ArrayList dbList = new ArrayList();
                    if ((dbsByRole != null)
                            && (dbsByRole.containsKey("PRINCIPAL"))) {
                        ArrayList existing = (ArrayList) dbsByRole
                                .get("PRINCIPAL");
                        existing.add(dbName);
                        dbsByRole
                                .put("PRINCIPAL", existing);
                    } else {
                        dbList.add(dbName);
                        dbsByRole.put("PRINCIPAL", dbList);
                    }
                }
            }

            String query;
            // On servers that are not "9.", the counters named with " KB" plus the flow-control
            // counter are requested. The "9." query asks for 'Log Send Queue' and 'Redo Queue'
            // instead and has no flow-control counter. Both queries join on instance_name =
            // db_name(database_id), so only mirrored databases return rows.
            if (!this.isMsSql2005) {
                query = "select instance_name,object_name,counter_name,cntr_value from sys.dm_os_performance_counters a, sys.database_mirroring b where b.mirroring_role_desc is not null and a.instance_name= db_name(database_id) and a.object_name like '%:Database%' and counter_name in ('Log Send Queue KB','Log Bytes Sent/sec','Log Compressed Bytes Sent/sec','Transaction Delay','Log Harden Time (ms)','Log Bytes Received/sec','Log Compressed Bytes Rcvd/sec','Redo Bytes/sec','Redo Queue KB','Send/Receive Ack Time','Transactions/sec','Mirrored Write Transactions/sec','Log Send Flow Control Time (ms)')";
            } else {
                query = "select instance_name,object_name,counter_name,cntr_value from sys.dm_os_performance_counters a, sys.database_mirroring b where b.mirroring_role_desc is not null and a.instance_name= db_name(database_id) and a.object_name like '%:Database%' and counter_name in ('Log Send Queue','Log Bytes Sent/sec','Log Compressed Bytes Sent/sec','Transaction Delay','Log Harden Time (ms)','Log Bytes Received/sec','Log Compressed Bytes Rcvd/sec','Redo Bytes/sec','Redo Queue','Send/Receive Ack Time','Transactions/sec','Mirrored Write Transactions/sec')";
            }

            if (this.debug) {
                System.out
                        .println("MsSqlMirrTransTest executed Query : "
                                + query);
            }

            // Running a second query on the same Statement closes its previous ResultSet under
            // JDBC rules, so the finally block only has to close this one.
            resultSet = statement
                    .executeQuery(query);

            // Each row carries one counter for one database, so rows are merged by database name.
            // For example, the rows (db1, Transactions/sec, 100) and (db1, Redo Bytes/sec, 5) give
            // db1 -> {Transactions/sec=100, Redo Bytes/sec=5}. A repeated counter name overwrites
            // the earlier value.
            while (resultSet.next()) {
                Hashtable counters = new Hashtable();

                instanceName = resultSet.getString(1).trim();
                String counterName = resultSet.getString(3).trim();
                // Values stay as trimmed strings here and are parsed later by convStrToDouble
                // inside getDiffMeasure.
                String counterValue = resultSet.getString(4).trim();
                counters.put(counterName, counterValue);
                if ((countersByDb != null)
                        && (countersByDb.size() > 0)) {
                    if (countersByDb.containsKey(instanceName)) {
                        Hashtable existing = (Hashtable) countersByDb
                                .get(instanceName);
                        existing.put(counterName, counterValue);
                        countersByDb.put(instanceName,
                                existing);
                    } else {
                        countersByDb.put(instanceName, counters);
                    }
                } else
                    countersByDb.put(instanceName, counters);
            }
            // the counters are cumulative, so the first run only records a baseline
            if (this.isFirstTime) {
                // The first run reports one row of fourteen -5.0 values with no database name and
                // then clears isFirstTime. The counters just read are still saved into prevHash
                // after this branch.
                ArrayList defaultMeasures = new ArrayList();
                defaultMeasures.add(new Double(-5.0D));

                defaultMeasures.add(new Double(-5.0D));

                defaultMeasures.add(new Double(-5.0D));

                defaultMeasures.add(new Double(-5.0D));

                defaultMeasures.add(new Double(-5.0D));

                defaultMeasures.add(new Double(-5.0D));

                defaultMeasures.add(new Double(-5.0D));

                defaultMeasures.add(new Double(-5.0D));

                defaultMeasures.add(new Double(-5.0D));

                defaultMeasures.add(new Double(-5.0D));

                defaultMeasures.add(new Double(-5.0D));

                defaultMeasures.add(new Double(-5.0D));

                defaultMeasures.add(new Double(-5.0D));

                defaultMeasures.add(new Double(-5.0D));

                addNewMeasure(defaultMeasures);
                this.isFirstTime = false;
            } else {
                // Later runs report one row per database under each role, but only when both the
                // current and the previous counter tables for that database are non-empty. A
                // database that appeared after the last call is skipped this time and reported on
                // the next one.
                Enumeration roleEnumeration = dbsByRole.keys();
                while (roleEnumeration.hasMoreElements()) {

                    String role = (String) roleEnumeration
                            .nextElement();

                    ArrayList dbNames = (ArrayList) dbsByRole
                            .get(role);

                    for (int i = 0; i < dbNames.size(); i++) {

                        // Values left at -5.0 are the counters this server version does not
                        // supply. For example, compressedBytesSent is never set on the "9." path.
                        double logSendQueue = -5.0D;
                        double compressedBytesSent = -5.0D;
                        double logHardenTime = -5.0D;
                        double compressedBytesRcvd = -5.0D;
                        double redoQueue = -5.0D;
                        double ackTime = -5.0D;
                        double mirroredWriteTransactions = -5.0D;
                        double flowControlTime = -5.0D;

                        ArrayList measures = new ArrayList();

                        String dbName = (String) dbNames
                                .get(i);

                        Hashtable currentCounters = (Hashtable) countersByDb
                                .get(dbName);

                        Hashtable previousCounters = (Hashtable) this.prevHash
                                .get(dbName);

                        if ((currentCounters != null)
                                && (currentCounters.size() > 0)
                                && (previousCounters != null)
                                && (previousCounters.size() > 0)) {
                            // Each value is the growth of a counter between two calls and is not
                            // divided by the time elapsed. getDiffMeasure returns -5.0 when a
                            // counter is missing or has gone down.
                            double logBytesSent = getDiffMeasure(
                                    currentCounters,
                                    previousCounters,
                                    "Log Bytes Sent/sec");

                            double logBytesReceived = getDiffMeasure(
                                    currentCounters,
                                    previousCounters,
                                    "Log Bytes Received/sec");

                            double transactions = getDiffMeasure(
                                    currentCounters,
                                    previousCounters,
                                    "Transactions/sec");

                            double transactionDelay = getDiffMeasure(
                                    currentCounters,
                                    previousCounters,
                                    "Transaction Delay");

                            double redoBytes = getDiffMeasure(
                                    currentCounters,
                                    previousCounters,
                                    "Redo Bytes/sec");

                            if (this.isMsSql2005) {
                                double sendQueue = getDiffMeasure(
                                        currentCounters,
                                        previousCounters,
                                        "Log Send Queue");

                                double redoQueueValue = getDiffMeasure(
                                        currentCounters,
                                        previousCounters,
                                        "Redo Queue");

                                // On the "9." path the queue differences are divided by 1024, so a
                                // difference of 2048 becomes 2.0. A zero or negative difference,
                                // including the -5.0 from getDiffMeasure, is reported as -5.0.
                                if (sendQueue > 0.0D)
                                    logSendQueue = sendQueue / 1024.0D;
                                else {
                                    logSendQueue = -5.0D;
                                }
                                if (redoQueueValue > 0.0D)
                                    redoQueue = redoQueueValue / 1024.0D;
                                else
                                    redoQueue = -5.0D;
                            } else {
                                logSendQueue = getDiffMeasure(
                                        currentCounters,
                                        previousCounters,
                                        "Log Send Queue KB");

                                compressedBytesSent = getDiffMeasure(
                                        currentCounters,
                                        previousCounters,
                                        "Log Compressed Bytes Sent/sec");

                                logHardenTime = getDiffMeasure(
                                        currentCounters,
                                        previousCounters,
                                        "Log Harden Time (ms)");

                                compressedBytesRcvd = getDiffMeasure(
                                        currentCounters,
                                        previousCounters,
                                        "Log Compressed Bytes Rcvd/sec");

                                flowControlTime = getDiffMeasure(
                                        currentCounters,
                                        previousCounters,
                                        "Log Send Flow Control Time (ms)");

                                redoQueue = getDiffMeasure(
                                        currentCounters,
                                        previousCounters,
                                        "Redo Queue KB");

                                ackTime = getDiffMeasure(
                                        currentCounters,
                                        previousCounters,
                                        "Send/Receive Ack Time");

                                mirroredWriteTransactions = getDiffMeasure(
                                        currentCounters,
                                        previousCounters,
                                        "Mirrored Write Transactions/sec");
                            }

                            // MIRROR rows fill slot 5 (transactions) and slots 8 to 13 (harden
                            // time, bytes received, compressed bytes received, redo bytes, redo
                            // queue, ack time). Every other slot is -5.0, so each position means
                            // the same thing in rows for either role.
                            if (role
                                    .equalsIgnoreCase("MIRROR")) {
                                measures.add(new Double(-5.0D));

                                measures.add(new Double(-5.0D));

                                measures.add(new Double(-5.0D));

                                measures.add(new Double(-5.0D));

                                measures.add(new Double(
                                        transactions));

                                measures.add(new Double(-5.0D));

                                measures.add(new Double(-5.0D));

                                measures.add(new Double(logHardenTime));

                                measures.add(new Double(logBytesReceived));

                                measures.add(new Double(compressedBytesRcvd));

                                measures.add(new Double(redoBytes));

                                measures
                                        .add(new Double(redoQueue));

                                measures
                                        .add(new Double(ackTime));

                                measures.add(new Double(-5.0D));
                            } else if (role
                                    .equalsIgnoreCase("PRINCIPAL")) {
                                // For example, a delay of 500 over 100 transactions gives 5.0.
                                // When transactions is zero or negative, which includes the -5.0
                                // returned for a missing counter, the average is set to 0.0 to
                                // avoid dividing by it.
                                double avgTransactionDelay;
                                if (transactions > 0.0D)
                                    avgTransactionDelay = transactionDelay / transactions;
                                else {
                                    avgTransactionDelay = 0.0D;
                                }
                                // PRINCIPAL rows fill slots 1 to 7 with send-side values and
                                // transaction figures, and slot 14 with mirrored write
                                // transactions. Slots 8 to 13 stay -5.0.
                                measures.add(new Double(logSendQueue));

                                measures.add(new Double(
                                        logBytesSent));

                                measures.add(new Double(
                                        compressedBytesSent));

                                measures
                                        .add(new Double(flowControlTime));

                                measures.add(new Double(
                                        transactions));

                                measures.add(new Double(
                                        transactionDelay));

                                measures.add(new Double(avgTransactionDelay));

                                measures.add(new Double(-5.0D));

                                measures.add(new Double(-5.0D));

                                measures.add(new Double(-5.0D));

                                measures.add(new Double(-5.0D));

                                measures.add(new Double(-5.0D));

                                measures.add(new Double(-5.0D));

                                measures
                                        .add(new Double(mirroredWriteTransactions));
                            }

                            // Each row is reported under the database name, unlike the nameless
                            // row reported on the first run.
                            addNewMeasure(dbName, measures);
                        }
                    }
                }
            }

            // Hashtable.clone is shallow, but countersByDb and its inner tables are built fresh on
            // each call, so the saved baseline is not changed by later calls. This line runs only
            // when every query succeeds. After an exception the older baseline stays, and the next
            // differences cover two intervals.
            this.prevHash = ((Hashtable) countersByDb.clone());
        } catch (Exception e) {
            // Errors from either query or from reading the rows are logged with the connection
            // details, and the finally block still releases the result set, statement and
            // connection.
            logToErrorFile("Error :",
                    this.entity + " computeMeasures targetHost :" + this.targetHost + " reportingName :" + this.reportingName + " Port :" + this.portNo + " Instance : " + this.instance, e.toString());

            e.printStackTrace();
        } finally {
            // Each close helper catches its own exceptions, so a failure closing one resource does
            // not stop the others from being closed.
            if (resultSet != null)
                closeRs(resultSet);
            if (statement != null)
                closeStmt(statement);
            if (connection != null)
                closeConn(connection);
        }
        return;
    }

    /**
     * A null or empty string gives -5.0. Any other string goes to Double.parseDouble, which throws
     * for text that is not a number; getDiffMeasure catches that exception.
     */
    private double convStrToDouble(String value) {
        double d = -5.0D;
        if ((value != null) && (value.length() != 0)) {
            d = Double.parseDouble(value);
        }
        return d;
    }

    /**
     * Returns current minus previous only when the previous value is at least 0 and the current
     * value is not smaller. For example, 1000 then 1600 gives 600, while 1000 then 900 gives -5.0.
     * A counter missing from either table gives -5.0, and so does a parse error, because the
     * exception is caught.
     */
    private double getDiffMeasure(Hashtable current,
                                  Hashtable previous, String counterName) {
        double diff = -5.0D;
        try {
            if ((current != null) && (current.size() > 0)
                    && (previous != null)
                    && (previous.size() > 0)) {

                double currentValue = convStrToDouble((String) current
                        .get(counterName));

                double previousValue = convStrToDouble((String) previous
                        .get(counterName));

                if ((previousValue >= 0.0D) && (currentValue >= previousValue))
                    diff = currentValue - previousValue;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return diff;
    }

    /**
     * Errors during close are printed and swallowed, so the finally block in computeMeasures can
     * go on to its next step.
     */
    private void closeConn(Connection connection) {
        if (connection != null)
            try {
                connection.close();
                connection = null;
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable t) {
                t.printStackTrace();
            }
    }

    private void closeStmt(Statement statement) {
        if (statement != null)
            try {
                statement.close();
                statement = null;
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable t) {
                t.printStackTrace();
            }
    }

    /**
     * Unlike the other two helpers, this one discards a close error without printing it.
     */
    private void closeRs(ResultSet resultSet) {
        if (resultSet != null)
            try {
                resultSet.close();
                resultSet = null;
            } catch (Exception e) {
            }
    }

    /**
     * Builds the test from the command-line arguments and runs computeMeasures once. Because the
     * first successful run only records a baseline, a single call reports at most the row of -5.0
     * values.
     */
    public static void main(String[] args) {
        MsSqlMirrTransTest msSqlMirrTransTest = new MsSqlMirrTransTest(args);
        msSqlMirrTransTest.computeMeasures(new Hashtable());
    }
}
