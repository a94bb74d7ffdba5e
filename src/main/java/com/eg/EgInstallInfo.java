package com.eg;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Where the agent is installed. The directory comes from the setting EG_INSTALL_DIR, read as a
 * system property first and then as an environment variable.
 */
public class EgInstallInfo {
    /**
     * The agent's setting of that name: a system property, else an environment variable; null
     * when neither is set.
     */
    public static String getSetting(String name) {
        return System.getProperty(name, System.getenv(name));
    }

    public static String getInstallDir() {
        String dir = getSetting("EG_INSTALL_DIR");
        return dir == null ? "." : dir;
    }

    public static String getStackTraceAsString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The folder on a remote Windows host into which the agent copies the programs it runs
     * there, ending with a separator.
     */
    public static String getXCmdRemoteDirectory() {
        return getInstallDir() + "/agent/remote/";
    }

    public static void fileRename(java.io.File from, java.io.File to) {
        from.renameTo(to);
    }
}
