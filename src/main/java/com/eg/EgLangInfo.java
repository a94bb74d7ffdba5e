package com.eg;

/**
 * Language-dependent names and numbers. Perfmon names are the English ones on this agent.
 */
public class EgLangInfo {
    /**
     * The perfmon instance name as the local Windows language spells it, e.g. "_Global_".
     */
    public static String getPerfmonInstance(String name) {
        return name;
    }

    /**
     * The number in the text; throws NumberFormatException when there is none.
     */
    public static double getDoubleValue(String text) {
        return Double.parseDouble(text.trim());
    }
}
