/*
 * Runs as a daemon thread from construction and polls every half second. For each assigned child
 * it reads that child's raw entries from the Repository and splits them into records. Each record
 * becomes a Profiled detail and a RequestsMeasures, and both are added to the site's Measures in
 * the Repository; the entries read are then handed back for clearing. The child's type picks the
 * Settings, the threshold message and the Repository table used for its records. addChildThread
 * and removeChildThread keep done in step with whether any child is left, and setTerminateFlag
 * ends the loop.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Turns the request records that profiler connections stored in the Repository into the
 * per-site Measures that DOTNETMonitorTest reports. It starts itself and serves the connections
 * (children) it is given. A stored entry is "&lt;time&gt;#@#&lt;blocks&gt;", each block a record
 * f0;=;f1;=;...;=;f27;=;[BLOCKEND];=; with fi (i = 0..26 but 9) Profiled field i, f9 the call
 * graph and f27 the database/exception details. The URL (f3) is grouped to its first
 * URL_Segments path segments; filtered patterns are dropped. f5 = 102 marks an error; other
 * requests are stalled (101), slow (100) or healthy (226) by their elapsed ms (f4) against the
 * site's thresholds or the URL's own. A request whose node (f6) has no '.' is an entry point.
 */
public class DTMProcessThread extends Thread {
    /**
     * Split with Pattern.quote, since the brackets would otherwise be read as a regex character
     * class.
     */
    private static final String BLOCK_END = "[BLOCKEND];=;";
    /** True while no connection is assigned. */
    public boolean done = true;
    /**
     * Child name to its type; run walks a copy of the keys, so children added or removed during a
     * pass do not disturb the loop.
     */
    private final Hashtable children = new Hashtable();
    private volatile boolean terminate = false;

    /**
     * The thread starts before any child is added; while there are none, each pass only sleeps.
     */
    public DTMProcessThread(String name) {
        super(name);
        setDaemon(true);
        start();
    }

    public void addChildThread(String childName, String type) {
        children.put(childName, type);
        done = false;
    }

    /**
     * The child's remaining raw entries go to clearDataForDeadThread instead of being turned into
     * measures.
     */
    public void removeChildThread(String childName) {
        children.remove(childName);
        Repository.getInstance().clearDataForDeadThread(childName, Repository.getInstance().getRawData(childName));
        done = children.isEmpty();
    }

    public void setTerminateFlag(boolean terminate) {
        this.terminate = terminate;
    }

    /**
     * Terminate is checked only between passes; an interrupt during the sleep ends the thread at
     * once.
     */
    public void run() {
        while (!terminate) {
            for (Object child : new ArrayList(children.keySet())) {
                String type = (String) children.get(child);
                Vector raw = Repository.getInstance().getRawData((String) child);
                for (Object entry : raw) {
                    String text = (String) entry;
                    for (String block : text.substring(text.indexOf("#@#") + 3).split(java.util.regex.Pattern.quote(BLOCK_END))) {
                        try {
                            // One bad record is logged and skipped, so the rest of the entry is
                            // still read.
                            if (type != null && block.trim().length() > 0) {
                                process(block, type);
                            }
                        } catch (Exception e) {
                            System.err.println("[" + getName() + "] record left out: " + e);
                        }
                    }
                }
                // Hands back the same vector that was read in this pass.
                Repository.getInstance().clearRawData((String) child, raw);
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void process(String block, String type) {
        // The limit -1 keeps trailing empty fields, so a record with blank last fields still
        // reaches 28.
        String[] f = block.split(";=;", -1);
        if (f.length < 28) {
            System.err.println("[" + getName() + "] record with " + f.length + " fields left out");
            return;
        }
        // A site (f7) with no settings for this type leaves url null, and the record is dropped.
        Settings settings = ServerSocketCreator.getInstance().getSettings(f[7].trim(), type);
        String url = settings == null ? null : groupUrl(f[3].trim(), settings);
        // A non-numeric elapsed time gives -1, which also drops the record.
        int elapsed = DTMHelperBase.getIntegerValue(f[4]);
        if (url == null || elapsed < 0) {
            return;
        }
        Profiled profiled = new Profiled();
        for (int i = 0; i <= 26; i++) {
            if (i != 9) {
                profiled.set(i, f[i].trim());
            }
        }
        profiled.setCallGraph(f[9].trim());
        if (!f[27].trim().equals("-")) {
            profiled.externalDetails(f[27]);
        }
        int[] thresholds = thresholds(f[7].trim(), url, type, settings);
        // The error mark wins over elapsed time, and stalled is checked before slow. With slow
        // 2000 and stalled 5000: 6000 ms gives 101, 3000 gives 100 and 1500 gives 226.
        int status = DTMHelperBase.getIntegerValue(f[5]) == 102 ? 102 : elapsed >= thresholds[1] ? 101 : elapsed >= thresholds[0] ? 100 : 226;
        // Overwrites the raw field 5 copied in the loop above with the computed status.
        profiled.set(5, String.valueOf(status));
        boolean entryPoint = f[6].trim().indexOf('.') < 0;
        double seconds = elapsed / 1000.0;
        RequestsMeasures measures = new RequestsMeasures();
        if (status == 226) {
            measures.setHealthyRequestCount(1);
            measures.setHealthyRequestTime(seconds);
            measures.setEntryPointHealthyRequestCount(entryPoint ? 1 : 0);
            measures.setEntryPointHealthyRequestTime(entryPoint ? seconds : 0);
        } else if (status == 100) {
            measures.setSlowRequestCount(1);
            measures.setSlowRequestTime(seconds);
            measures.setEntryPointSlowRequestCount(entryPoint ? 1 : 0);
            measures.setEntryPointSlowRequestTime(entryPoint ? seconds : 0);
        } else if (status == 101) {
            measures.setStalledRequestCount(1);
            measures.setStalledRequestTime(seconds);
            measures.setEntryPointStalledRequestCount(entryPoint ? 1 : 0);
            measures.setEntryPointStalledRequestTime(entryPoint ? seconds : 0);
        } else {
            measures.setErrorRequestCount(1);
            measures.setErrorRequestTime(seconds);
            measures.setEntryPointErrorRequestCount(entryPoint ? 1 : 0);
            measures.setEntryPointErrorRequestTime(entryPoint ? seconds : 0);
        }
        // Negative SQL counts or times count as 0; the SQL time goes from ms to seconds.
        measures.setTotalSQLcount(Math.max(0, profiled.getSqlCalls()));
        measures.setsqlStatementTime(Math.max(0, profiled.getSqlTime()) / 1000.0);
        String site = f[7].trim();
        Measures siteMeasures;
        // Lookup and insert run as one step among code locking Repository.class, so two records
        // for a new site share one Measures.
        synchronized (Repository.class) {
            siteMeasures = Repository.getInstance().getValue(site, 0, type);
            if (siteMeasures == null) {
                siteMeasures = new Measures();
                Repository.getInstance().insert(site, siteMeasures, type);
            }
        }
        siteMeasures.setMeasurements(url, measures);
        siteMeasures.storeRequestDetails(profiled, status, url);
        // The top-N lists are recalculated after every request, with the site's per-period limits.
        siteMeasures.calculateTopNRequests(settings.getMaxHealthyUrlsPerTestPeriod(), settings.getMaxSlowUrlsPerTestPeriod(), settings.getMaxErrorUrlsPerTestPeriod());
    }

    /** The path before '?' cut to its first segments, e.g. "/shop/cart/add?id=1" with 2 gives "/shop/cart"; null when filtered. */
    static String groupUrl(String url, Settings settings) {
        String path = url.indexOf('?') > -1 ? url.substring(0, url.indexOf('?')) : url;
        int scheme = path.indexOf("://");
        if (scheme > -1) {
            path = path.indexOf('/', scheme + 3) > -1 ? path.substring(path.indexOf('/', scheme + 3)) : "/";
        }
        for (String pattern : settings.getFilteredUrlPatterns().split(",")) {
            String regex = ("\\Q" + pattern.trim().toLowerCase() + "\\E").replace("*", "\\E.*\\Q");
            if (pattern.trim().length() > 0 && path.toLowerCase().matches(regex)) {
                return null;
            }
        }
        StringBuilder grouped = new StringBuilder();
        int kept = 0;
        for (String segment : path.split("/")) {
            // Empty segments from leading or doubled slashes are skipped; URL_Segments of 0 or
            // less gives "/".
            if (segment.length() > 0 && kept < settings.getUrlSegments()) {
                grouped.append('/').append(segment);
                kept++;
            }
        }
        return grouped.length() == 0 ? "/" : grouped.toString();
    }

    /**
     * [slow, stalled] ms: the URL's own from the site's threshold message
     * (-&amp;eGAddThres&amp;--#-site-#-url*&amp;*slow*&amp;*stalled-&amp;-...-#--&amp;eGEND&amp;-), else the site's.
     */
    private static int[] thresholds(String site, String url, String type, Settings settings) {
        int[] result = {settings.getSlowUrlThreshold(), settings.getStalledUrlThreshold()};
        String message = ServerSocketCreator.getInstance().getDescriptorThreshold(site, type);
        String head = "-#-" + site + "-#-";
        // Reads only the text after "-#-site-#-", up to the next "-#-". Entries need an exact,
        // case-sensitive URL and two non-negative numbers; a later matching entry overrides an
        // earlier one.
        if (message != null && message.indexOf(head) > -1) {
            String body = message.substring(message.indexOf(head) + head.length());
            body = body.indexOf("-#-") > -1 ? body.substring(0, body.indexOf("-#-")) : body;
            for (String entry : body.split("-&-")) {
                String[] parts = entry.split("\\*&\\*");
                if (parts.length == 3 && parts[0].equals(url) && DTMHelperBase.getIntegerValue(parts[1]) >= 0 && DTMHelperBase.getIntegerValue(parts[2]) >= 0) {
                    result = new int[] {DTMHelperBase.getIntegerValue(parts[1]), DTMHelperBase.getIntegerValue(parts[2])};
                }
            }
        }
        return result;
    }
}
