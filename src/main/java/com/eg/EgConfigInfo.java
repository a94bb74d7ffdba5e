package com.eg;

/**
 * Agent-wide constants.
 */
public class EgConfigInfo {
    public static long msecPerMin = 60L * 1000L;
    public static long msecPerDay = 24L * 60L * msecPerMin;

    /** The agent's error log. */
    public static String egAgentErrorFile = EgInstallInfo.getInstallDir() + "/agent/logs/error_log";

    public EgConfigInfo() {
    }

    /**
     * The kind of program using the constants, such as "agent"; all kinds share them.
     */
    public EgConfigInfo(String kind) {
    }
}
