package standin;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for Microsoft SQL Server (the SQL Server tests and SAP Business One's company
 * database): an H2 database server in MSSQLServer mode on 127.0.0.1, holding one in-memory
 * database named tempdb, seeded from a SQL file with tables and views named like the system views
 * the tests read. SERVERPROPERTY and DB_NAME are functions over the seeded tables
 * sys.server_properties and sys.databases. The login is user "sa", password PASSWORD.
 * Clients connect through {@link SqlStandInDriver} with the URL {@link #url(int)}.
 *
 * Usage: SqlStandIn [port [seedFile]] (defaults 14330 and stubs/data/sqlserver/seed.sql)
 */
public class SqlStandIn {
    public static final String USER = "sa";
    public static final String PASSWORD = "egStandin1";

    /** Starts the server on the port and seeds the database from the file. */
    public static Server start(int port, String seedFile) throws Exception {
        Server server = Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifNotExists").start();
        try (Connection connection = DriverManager.getConnection(h2Url(port) + ";DB_CLOSE_DELAY=-1", USER, PASSWORD);
             Reader seed = new FileReader(seedFile)) {
            RunScript.execute(connection, seed);
        } catch (Exception e) {
            server.stop();
            throw e;
        }
        return server;
    }

    static String h2Url(int port) {
        return "jdbc:h2:tcp://127.0.0.1:" + port + "/mem:tempdb;MODE=MSSQLServer";
    }

    /** The URL for the setting EG_MSSQL_JDBC_URL. */
    public static String url(int port) {
        return SqlStandInDriver.PREFIX + h2Url(port).substring("jdbc:".length());
    }

    /** SERVERPROPERTY(name): the value from sys.server_properties, or NULL. */
    public static String serverProperty(Connection connection, String name) throws SQLException {
        return lookup(connection, "select property_value from sys.server_properties where upper(property_name) = upper(?)", name);
    }

    /** DB_NAME(id): the name from sys.databases, or NULL. */
    public static String dbName(Connection connection, Integer id) throws SQLException {
        return id == null ? null : lookup(connection, "select name from sys.databases where database_id = ?", id);
    }

    private static String lookup(Connection connection, String sql, Object key) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setObject(1, key);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 14330;
        start(port, args.length > 1 ? args[1] : "stubs/data/sqlserver/seed.sql");
        System.out.println("SQL Server stand-in on 127.0.0.1:" + port + ", login " + USER + " / " + PASSWORD + "; settings:");
        System.out.println("EG_MSSQL_JDBC_URL=" + url(port));
        System.out.println("EG_MSSQL_JDBC_DRIVER=" + SqlStandInDriver.class.getName());
        Thread.currentThread().join();
    }
}
