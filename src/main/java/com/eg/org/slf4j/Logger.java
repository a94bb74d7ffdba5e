/*
 * Formats messages by filling each "{}" with the next argument in order, then passes the text and
 * any trailing Throwable to a java.util.logging logger of the same name.
 */
package com.eg.org.slf4j;

import java.util.logging.Level;

/**
 * The agent's logger: messages with "{}" placeholders, written through java.util.logging. A
 * Throwable given as the last argument is logged with its stack trace.
 */
public class Logger {
    private final java.util.logging.Logger delegate;

    Logger(String name) {
        this.delegate = java.util.logging.Logger.getLogger(name);
    }

    public void trace(String format, Object... args) {
        log(Level.FINEST, format, args);
    }

    public void debug(String format, Object... args) {
        log(Level.FINE, format, args);
    }

    public void warn(String format, Object... args) {
        log(Level.WARNING, format, args);
    }

    public void error(String format, Object... args) {
        log(Level.SEVERE, format, args);
    }

    private void log(Level level, String format, Object[] args) {
        // Returning early skips building the message for levels that would be discarded.
        if (!delegate.isLoggable(level)) {
            return;
        }
        StringBuilder message = new StringBuilder();
        int argIndex = 0;
        int start = 0;
        int at;
        // Stops at whichever runs out first. Extra "{}" stay in the text as written, and extra
        // arguments are not appended.
        while ((at = format.indexOf("{}", start)) >= 0 && argIndex < args.length) {
            message.append(format, start, at).append(args[argIndex++]);
            start = at + 2;
        }
        message.append(format.substring(start));
        // A Throwable is attached only if no placeholder used it. For example, error("read {}
        // failed", path, ex) gives "read /x failed" with ex's stack trace.
        Throwable thrown = args.length > argIndex && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        delegate.log(level, message.toString(), thrown);
    }
}
