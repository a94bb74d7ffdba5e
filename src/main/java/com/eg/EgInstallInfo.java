package com.eg;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Where the agent is installed. The directory comes from the setting EG_INSTALL_DIR, read as a
 * system property first and then as an environment variable.
 */
public class EgInstallInfo {
    public static String getInstallDir() {
        String dir = System.getProperty("EG_INSTALL_DIR", System.getenv("EG_INSTALL_DIR"));
        return dir == null ? "." : dir;
    }

    public static String getStackTraceAsString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The folder on a remote Windows host where the agent puts the programs it runs there; ends
     * with a separator.
     */
    public static String getXCmdRemoteDirectory() {
        return getInstallDir() + java.io.File.separator + "xcmd" + java.io.File.separator;
    }

    public static void fileRename(java.io.File from, java.io.File to) {
        from.renameTo(to);
    }
}
