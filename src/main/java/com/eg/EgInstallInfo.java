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
     * The folder on a remote Windows host where agent scripts are copied and run, ending with a
     * separator: the setting EG_XCMD_REMOTE_DIR, else eg-xcmd in the temporary folder (remote
     * execution runs on this machine).
     */
    public static String getXCmdRemoteDirectory() {
        String dir = System.getProperty("EG_XCMD_REMOTE_DIR", System.getenv("EG_XCMD_REMOTE_DIR"));
        if (dir == null) {
            dir = new java.io.File(System.getProperty("java.io.tmpdir"), "eg-xcmd").getPath();
        }
        return dir.endsWith(java.io.File.separator) ? dir : dir + java.io.File.separator;
    }
}
