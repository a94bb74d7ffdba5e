package unnamed;

import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Keeps the vim25 sessions per server URL and user, so each collection need not log in again. A
 * connection is handed to one caller at a time; a returned one is kept for the next caller unless
 * a caller timed out on it or asked for it to be closed.
 */
public class Vm25ConnectionPool {
    private static final Hashtable<String, List<Vm25Connection>> pool = new Hashtable<String, List<Vm25Connection>>();

    private static String key(URL url, String user) {
        return url + "|" + user;
    }

    /**
     * A free logged-in connection, or a new one; null when the login fails.
     */
    public static Vm25Connection getConnection(URL url, String user, String password) {
        if (url == null) {
            return null;
        }
        synchronized (pool) {
            List<Vm25Connection> list = pool.computeIfAbsent(key(url, user), k -> new ArrayList<Vm25Connection>());
            for (Vm25Connection conn : list) {
                if (!conn.inUse && !conn.isAnyTimeout) {
                    conn.inUse = true;
                    return conn;
                }
            }
        }
        Vm25Connection conn = new Vm25Connection(url, user);
        if (!conn.connect(password)) {
            return null;
        }
        conn.inUse = true;
        synchronized (pool) {
            pool.computeIfAbsent(key(url, user), k -> new ArrayList<Vm25Connection>()).add(conn);
        }
        return conn;
    }

    public static void freeConnection(URL url, Vm25Connection conn) {
        freeConnection(url, conn, false);
    }

    /**
     * Returns the connection; with close, or after a timeout on it, it is logged out and dropped.
     */
    public static void freeConnection(URL url, Vm25Connection conn, boolean close) {
        if (conn == null) {
            return;
        }
        if (close || conn.isAnyTimeout) {
            synchronized (pool) {
                List<Vm25Connection> list = pool.get(key(conn.url, conn.user));
                if (list != null) {
                    list.remove(conn);
                }
            }
            conn.disconnect();
        }
        conn.inUse = false;
    }
}
