package com.eg;

/**
 * Language facts of the agent's host.
 */
public class EgLangInfo {
    /**
     * The text to search for in the output of a command, for a key given in English. The agent
     * runs with English output, where the key is the text itself; a caller may get several
     * alternatives separated by commas.
     */
    public static String getAgentCommandSearch(String command, String key) {
        return key;
    }
}
