package unnamed;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

/**
 * The base of the SAP Business One tests. They read the company database on its SQL Server
 * through ConnectionManager. Parameters: -user, -password, -database (the company database),
 * -instance, -domain, -ssl, -isntlmv2 and -timeout(seconds), with "NULL" or "none" for no value.
 */
public class SapB1Base extends GenericTest {
    /** The value reported for a measure that is not available. */
    public static final Double NaDbl = Double.valueOf(-5.0);

    protected String useoption;
    protected Properties infoProperties;
    protected int timeoutSecs = 120;

    public SapB1Base(String[] args) {
        super(args);
        String user = param("user");
        String password = param("password");
        String database = param("database");
        String ssl = param("ssl");
        String ntlm = param("isntlmv2");
        boolean ntlmv2 = ntlm.equalsIgnoreCase("true") || ntlm.equalsIgnoreCase("yes") || ntlm.equalsIgnoreCase("y");
        try {
            timeoutSecs = Integer.parseInt(param("timeout(seconds)"));
        } catch (NumberFormatException e) {
            timeoutSecs = 120;
        }
        targetHost = com.eg.IPV6Helper.getValidIPAddress(targetHost);
        useoption = ConnectionManager.establishConnection(entity, targetHost, user, password, param("instance"),
                database.length() > 0 ? database : "master", portNo, ssl.equalsIgnoreCase("y") || ssl.equalsIgnoreCase("yes") ? "true" : ssl,
                ntlmv2, param("domain"), debug, timeoutSecs);
        infoProperties = ConnectionManager.getProperties(user, password, param("domain"), ntlmv2);
    }

    private String param(String name) {
        String value = getValueForParam(name);
        return value == null || value.equalsIgnoreCase("NULL") || value.equalsIgnoreCase("none") ? "" : value.trim();
    }

    /** Prints the message when debugging. */
    public void printOut(String message) {
        if (debug) {
            System.out.println(getClass().getSimpleName() + " " + reportingName + ": " + message);
        }
    }

    public String formatDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    public String formatDate(long millis) {
        return formatDate(millis, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Runs the query on the company database: one list per row of the first columns Strings,
     * SQL NULL as "". An empty list when the database cannot be reached or the query fails.
     */
    public ArrayList executeQuery(String sql, int columns) {
        ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
        Connection connection = ConnectionManager.getConnection(entity, targetHost, useoption, infoProperties, debug, timeoutSecs);
        if (connection == null) {
            logToErrorFile("ERROR:", entity, " connection is null for targetHost :" + targetHost + " reportingName :" + reportingName);
            return rows;
        }
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                ArrayList<String> row = new ArrayList<String>();
                for (int i = 1; i <= columns; i++) {
                    String value = rs.getString(i);
                    row.add(value == null ? "" : value);
                }
                rows.add(row);
            }
        } catch (Exception e) {
            logToErrorFile("Error :", entity + " executeQuery " + sql, e.toString());
        } finally {
            try {
                connection.close();
            } catch (Exception e) {
                // nothing to do
            }
        }
        return rows;
    }
}
