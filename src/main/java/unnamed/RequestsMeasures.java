/*
 * Holds twenty-two double measures, each behind a plain getter and setter pair with no checks or
 * computation, so a field reads 0.0 until it is set and keeps whatever value was last stored,
 * negative or NaN included. The five groups (healthy, slow, stalled, error, total) each have a
 * count and a time for all requests, and again for entry-point requests, followed by two SQL
 * figures. Nothing here ties the groups together: callers fill and read them.
 */
package unnamed;

/**
 * The measures of one grouped URL (or of the Summary) in one measure period: request counts and
 * times (seconds) per status, for all requests and for the entry-point requests, and SQL figures.
 */
public class RequestsMeasures {
    /**
     * The healthy group: a count and a time for all requests, plus a separate entry-point pair.
     * The entry-point values are fields of their own, not computed from the all-requests ones, so
     * each pair must be set on its own.
     */
    private double healthyRequestCount;
    private double entryPointHealthyRequestCount;
    private double healthyRequestTime;
    private double entryPointHealthyRequestTime;
    private double slowRequestCount;
    private double entryPointSlowRequestCount;
    private double slowRequestTime;
    private double entryPointSlowRequestTime;
    private double stalledRequestCount;
    private double entryPointStalledRequestCount;
    private double stalledRequestTime;
    private double entryPointStalledRequestTime;
    private double errorRequestCount;
    private double entryPointErrorRequestCount;
    private double errorRequestTime;
    private double entryPointErrorRequestTime;
    /**
     * The totals are stored, not summed. Setting the healthy, slow, stalled or error figures
     * leaves them unchanged, so a caller that changes a status group must also set the matching
     * total for the two to agree. For example, after setHealthyRequestCount(3) and
     * setSlowRequestCount(2), getTotalRequestCount still returns 0.0 until setTotalRequestCount is
     * called.
     */
    private double totalRequestCount;
    private double entryPointTotalRequestCount;
    private double totalRequestTime;
    private double entryPointTotalRequestTime;
    /**
     * The SQL figures have no entry-point variant, and totalSQLcount is held as a double like the
     * request counts.
     */
    private double totalSQLcount;
    private double sqlStatementTime;

    public double getHealthyRequestCount() {
        return healthyRequestCount;
    }

    /**
     * Setters overwrite rather than add. Accumulating over a period therefore means reading the
     * current value, adding to it and storing the sum back.
     */
    public void setHealthyRequestCount(double value) {
        healthyRequestCount = value;
    }

    public double getEntryPointHealthyRequestCount() {
        return entryPointHealthyRequestCount;
    }

    public void setEntryPointHealthyRequestCount(double value) {
        entryPointHealthyRequestCount = value;
    }

    public double getHealthyRequestTime() {
        return healthyRequestTime;
    }

    public void setHealthyRequestTime(double value) {
        healthyRequestTime = value;
    }

    public double getEntryPointHealthyRequestTime() {
        return entryPointHealthyRequestTime;
    }

    public void setEntryPointHealthyRequestTime(double value) {
        entryPointHealthyRequestTime = value;
    }

    public double getSlowRequestCount() {
        return slowRequestCount;
    }

    public void setSlowRequestCount(double value) {
        slowRequestCount = value;
    }

    public double getEntryPointSlowRequestCount() {
        return entryPointSlowRequestCount;
    }

    public void setEntryPointSlowRequestCount(double value) {
        entryPointSlowRequestCount = value;
    }

    public double getSlowRequestTime() {
        return slowRequestTime;
    }

    public void setSlowRequestTime(double value) {
        slowRequestTime = value;
    }

    public double getEntryPointSlowRequestTime() {
        return entryPointSlowRequestTime;
    }

    public void setEntryPointSlowRequestTime(double value) {
        entryPointSlowRequestTime = value;
    }

    public double getStalledRequestCount() {
        return stalledRequestCount;
    }

    public void setStalledRequestCount(double value) {
        stalledRequestCount = value;
    }

    public double getEntryPointStalledRequestCount() {
        return entryPointStalledRequestCount;
    }

    public void setEntryPointStalledRequestCount(double value) {
        entryPointStalledRequestCount = value;
    }

    public double getStalledRequestTime() {
        return stalledRequestTime;
    }

    public void setStalledRequestTime(double value) {
        stalledRequestTime = value;
    }

    public double getEntryPointStalledRequestTime() {
        return entryPointStalledRequestTime;
    }

    public void setEntryPointStalledRequestTime(double value) {
        entryPointStalledRequestTime = value;
    }

    public double getErrorRequestCount() {
        return errorRequestCount;
    }

    public void setErrorRequestCount(double value) {
        errorRequestCount = value;
    }

    public double getEntryPointErrorRequestCount() {
        return entryPointErrorRequestCount;
    }

    public void setEntryPointErrorRequestCount(double value) {
        entryPointErrorRequestCount = value;
    }

    public double getErrorRequestTime() {
        return errorRequestTime;
    }

    public void setErrorRequestTime(double value) {
        errorRequestTime = value;
    }

    public double getEntryPointErrorRequestTime() {
        return entryPointErrorRequestTime;
    }

    public void setEntryPointErrorRequestTime(double value) {
        entryPointErrorRequestTime = value;
    }

    public double getTotalRequestCount() {
        return totalRequestCount;
    }

    public void setTotalRequestCount(double value) {
        totalRequestCount = value;
    }

    public double getEntryPointTotalRequestCount() {
        return entryPointTotalRequestCount;
    }

    public void setEntryPointTotalRequestCount(double value) {
        entryPointTotalRequestCount = value;
    }

    public double getTotalRequestTime() {
        return totalRequestTime;
    }

    public void setTotalRequestTime(double value) {
        totalRequestTime = value;
    }

    public double getEntryPointTotalRequestTime() {
        return entryPointTotalRequestTime;
    }

    public void setEntryPointTotalRequestTime(double value) {
        entryPointTotalRequestTime = value;
    }

    public double getTotalSQLcount() {
        return totalSQLcount;
    }

    public void setTotalSQLcount(double value) {
        totalSQLcount = value;
    }

    /**
     * The SQL-time accessors spell sql in lowercase (getsqlStatementTime, setsqlStatementTime),
     * unlike getTotalSQLcount, and callers must use these exact names.
     */
    public double getsqlStatementTime() {
        return sqlStatementTime;
    }

    public void setsqlStatementTime(double value) {
        sqlStatementTime = value;
    }
}
