package com.eg.apm;

/**
 * One blocked event loop reported by the Node.js agent: when it happened, how long the blocking
 * code ran (ms) and where.
 */
public class NodeBlockedAt {
    private String date;
    private double execTime;
    private String stack;

    public String getDate() {
        return date;
    }

    public double getExecTime() {
        return execTime;
    }

    public String getStack() {
        return stack;
    }
}
