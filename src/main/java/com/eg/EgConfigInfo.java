package com.eg;

/**
 * Agent-wide constants.
 */
public class EgConfigInfo {
    public static long msecPerMin = 60L * 1000L;
    public static long msecPerDay = 24L * 60L * msecPerMin;
    public static long msecPerHour = 60L * msecPerMin;

    /** The agent's error log. */
    public static String egAgentErrorFile = EgInstallInfo.getInstallDir() + "/agent/logs/error_log";

    public EgConfigInfo() {
    }

    /**
     * Reads the agent's settings for the named component (the error log's place).
     */
    public EgConfigInfo(String component) {
        egAgentErrorFile = EgInstallInfo.getInstallDir() + "/agent/logs/error_log";
    }
}
