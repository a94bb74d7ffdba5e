package com.eg;

/**
 * Names the agent looks up in the language of the monitored system. This agent runs with
 * English names, so each name is returned as given.
 */
public class EgLangInfo {
    /**
     * The localised name of a perfmon object (or of a part of one, such as "MSSQL$").
     */
    public static String getPerfmonObject(String name) {
        return name;
    }

    /**
     * The localised name of a perfmon instance, such as "_Total".
     */
    public static String getPerfmonInstance(String name) {
        return name;
    }
}
