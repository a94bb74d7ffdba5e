package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for a SQL Server JDBC driver, in front of the H2 stand-in ({@link SqlStandIn}). URLs
 * are "jdbc:standin:" followed by an H2 URL without "jdbc:". It hands each statement to H2 as
 * written, except three SQL Server idioms H2 cannot run, which it adapts:
 * "@@version" becomes SERVERPROPERTY('VersionText'), a column alias in single quotes
 * (as 'x') becomes as "x", and "cross apply sys.dm_os_volume_stats(A, B) S" becomes
 * "inner join sys.dm_os_volume_stats S on S.database_id = A and S.file_id = B" (the function
 * returns the row of that file).
 */
public class SqlStandInDriver implements Driver {
    public static final String PREFIX = "jdbc:standin:";

    static {
        try {
            DriverManager.registerDriver(new SqlStandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static String adapt(String sql) {
        return sql.replaceAll("(?i)@@version", "SERVERPROPERTY('VersionText')")
                .replaceAll("(?i)\\bas\\s+'([^']*)'", "as \"$1\"")
                .replaceAll("(?i)cross\\s+apply\\s+(sys\\.dm_os_volume_stats)\\s*\\(\\s*([^,()]+?)\\s*,\\s*([^,()]+?)\\s*\\)\\s*(\\w+)",
                        "inner join $1 $4 on $4.database_id = $2 and $4.file_id = $3");
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection connection = DriverManager.getConnection("jdbc:" + url.substring(PREFIX.length()), info);
        return wrap(Connection.class, connection);
    }

    /** A proxy that adapts the SQL given to any method and wraps the statements it returns. */
    private static <T> T wrap(Class<T> type, Object target) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String && (method.getName().startsWith("execute")
                    || method.getName().startsWith("prepare") || method.getName().equals("addBatch"))) {
                args[0] = adapt((String) args[0]);
            }
            try {
                Object result = method.invoke(target, args);
                if (result instanceof Statement && method.getDeclaringClass() == Connection.class) {
                    return wrap(method.getReturnType(), result);
                }
                return result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        };
        return type.cast(Proxy.newProxyInstance(SqlStandInDriver.class.getClassLoader(), new Class<?>[]{type}, handler));
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
