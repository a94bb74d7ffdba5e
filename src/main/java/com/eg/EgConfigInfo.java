package com.eg;

/**
 * Agent-wide constants.
 */
public class EgConfigInfo {
    public static long msecPerMin = 60L * 1000L;
    public static long msecPerDay = 24L * 60L * msecPerMin;
    public static long msecPerHour = 60L * msecPerMin;
}
