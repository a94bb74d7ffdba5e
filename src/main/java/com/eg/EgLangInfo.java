package com.eg;

/**
 * The agent's language settings: how numbers and the text that commands print are read. The
 * agent runs in English, so command output is searched for the English text.
 */
public class EgLangInfo {
    /**
     * The number the text holds; throws NumberFormatException when it holds none.
     */
    public static double getDoubleValue(String text) {
        if (text == null) {
            throw new NumberFormatException("null");
        }
        return Double.parseDouble(text.trim());
    }

    /**
     * The text that the command (or event log) named by the section prints for the given English
     * text in the agent's language.
     */
    public static String getAgentCommandSearch(String section, String text) {
        return text;
    }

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
