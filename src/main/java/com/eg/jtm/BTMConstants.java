package com.eg.jtm;

/**
 * Constants of the business-transaction monitors.
 */
public class BTMConstants {
    /** The agent's settings folder, below the install directory. */
    public static String agentConfigPath = "/agent/config/";
}
