package unnamed;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Opens JDBC connections to Microsoft SQL Server for the SQL Server tests (and the SAP Business
 * One tests, whose company database lives there) with the jTDS driver.
 * <p>
 * The connection address ("useoption") is a JDBC URL built from the test's host, port, instance
 * and database; the instance "default" (or none) is the default instance. The setting
 * EG_MSSQL_JDBC_URL (system property, else environment variable), when set, gives the URL
 * instead, and EG_MSSQL_JDBC_DRIVER the driver class to load for it.
 */
public class ConnectionManager {
    static final String JTDS_DRIVER = "net.sourceforge.jtds.jdbc.Driver";

    /**
     * Decides how to reach the server and returns the JDBC URL that getConnection, getVersion and
     * checkVersion use.
     */
    public static String establishConnection(String entity, String host, String user, String password, String instance,
            String database, String port, String ssl, boolean ntlmv2, String domain, boolean debug, int timeoutSecs) {
        String url = setting("EG_MSSQL_JDBC_URL");
        if (url == null) {
            url = "jdbc:jtds:sqlserver://" + host;
            if (port != null && port.trim().matches("\\d+")) {
                url += ":" + port.trim();
            }
            url += "/" + database;
            if (instance != null && instance.trim().length() > 0 && !instance.trim().equalsIgnoreCase("default")) {
                url += ";instance=" + instance.trim();
            }
            if ("true".equalsIgnoreCase(ssl)) {
                url += ";ssl=require";
            }
            url += ";loginTimeout=" + timeoutSecs + ";socketTimeout=" + timeoutSecs;
        }
        if (debug) {
            System.out.println(entity + " ConnectionManager uses " + url);
        }
        return url;
    }

    /**
     * The login properties: user and password, with the Windows domain and NTLMv2 when given.
     */
    public static Properties getProperties(String user, String password, String domain, boolean ntlmv2) {
        Properties properties = new Properties();
        properties.setProperty("user", user == null ? "" : user);
        properties.setProperty("password", password == null ? "" : password);
        if (domain != null && domain.length() > 0) {
            properties.setProperty("domain", domain);
            if (ntlmv2) {
                properties.setProperty("useNTLMv2", "true");
            }
        }
        return properties;
    }

    /**
     * A new connection, which the caller closes; null when the server cannot be reached or
     * refuses the login.
     */
    public static Connection getConnection(String entity, String host, String useoption, Properties properties,
            boolean debug, int timeoutSecs) {
        try {
            String driver = setting("EG_MSSQL_JDBC_URL") != null ? setting("EG_MSSQL_JDBC_DRIVER") : JTDS_DRIVER;
            if (driver != null) {
                Class.forName(driver);
            }
            return DriverManager.getConnection(useoption, properties);
        } catch (Throwable e) {
            System.err.println(entity + " ConnectionManager: cannot connect to " + host + ": " + e);
            return null;
        }
    }

    /**
     * The server's version: "productSeries" (such as "15.0.4261.1") and "versionString" (the
     * @@VERSION text). Null when no connection can be had, empty when the query fails.
     */
    public static HashMap getVersion(String entity, String host, String useoption, Properties properties,
            boolean debug, String reportingName, String port, String instance, int timeoutSecs) {
        Connection connection = getConnection(entity, host, useoption, properties, debug, timeoutSecs);
        if (connection == null) {
            return null;
        }
        HashMap<String, String> version = new HashMap<String, String>();
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("select convert(varchar(128), SERVERPROPERTY('ProductVersion')), @@version")) {
            if (rs.next()) {
                version.put("productSeries", rs.getString(1).trim());
                version.put("versionString", rs.getString(2));
            }
        } catch (Exception e) {
            System.err.println(entity + " ConnectionManager: version query failed for " + reportingName + ": " + e);
        } finally {
            try {
                connection.close();
            } catch (Exception e) {
                // nothing to do
            }
        }
        return version;
    }

    /**
     * Element 0 is "1" when the server is SQL Server 2005 (version 9) or later, else "0". Null
     * when the version cannot be read.
     */
    public static ArrayList checkVersion(String entity, String host, String useoption, Properties properties,
            boolean debug, int timeoutSecs) {
        HashMap version = getVersion(entity, host, useoption, properties, debug, entity, null, null, timeoutSecs);
        if (version == null || !version.containsKey("productSeries")) {
            return null;
        }
        ArrayList<String> result = new ArrayList<String>();
        try {
            String series = (String) version.get("productSeries");
            int major = Integer.parseInt(series.substring(0, series.indexOf('.') < 0 ? series.length() : series.indexOf('.')));
            result.add(major >= 9 ? "1" : "0");
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    private static String setting(String name) {
        String value = EgInstallInfo.getSetting(name);
        return value == null || value.trim().length() == 0 ? null : value.trim();
    }
}
