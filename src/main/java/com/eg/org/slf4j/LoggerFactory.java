package com.eg.org.slf4j;

/**
 * Hands out the agent's named loggers.
 */
public class LoggerFactory {
    public static Logger getLogger(String name) {
        return new Logger(name);
    }
}
