package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

/**
 * What the .NET profiler helpers share: the CLR configuration the CLR tests registered, the
 * profiler connections (ChildThread) that carry CLR data, and the data they stored. A connection
 * stores "&lt;time&gt;#@#&lt;blocks&gt;" under its thread name; each block ends with [CLRDATA_END] and
 * holds KEY=value lines (format in the README). The latest block of each process is kept.
 */
public class DTMHelperBase {
    /** The CLR tests' configurations: [pool list, modules, top classes, object graph, system classes, CLR memory]. */
    protected static final Vector clrConfigs = new Vector();
    /** Pool (lower case) to whether the profiler should watch it. */
    protected static final Hashtable clrPools = new Hashtable();
    protected static boolean clrEnabled = false;

    /** Thread name to its ChildThread, and thread name to the process id it serves. */
    protected final Hashtable childThreads = new Hashtable();
    protected final Hashtable threadPids = new Hashtable();
    /** Thread name to the raw data not yet read, and process id to its latest block (KEY to value). */
    protected final Hashtable rawData = new Hashtable();
    protected final Hashtable latestBlocks = new Hashtable();

    /** The number in the text; -1 for null, blank or not a number, so callers apply their default. */
    public static int getIntegerValue(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /** Whether any CLR test wants profiler data. */
    public static boolean isClrConfigEnabled() {
        return clrEnabled || clrConfigs.size() > 0 || clrPools.contains(Boolean.TRUE);
    }

    /** The value, -5 (unavailable) for null. */
    public static double getDoubleValue(Double value) {
        return value == null ? -5 : value.doubleValue();
    }

    /** cur - prev; -5 when either is negative or the counter went back. */
    public static double getCommDiffMeasure(double prev, double cur) {
        if (prev < 0 || cur < 0 || cur < prev) {
            return -5;
        }
        return cur - prev;
    }

    /** A shallow copy; an empty table for null. */
    public static Hashtable getCloneHash(Hashtable table) {
        return table == null ? new Hashtable() : (Hashtable) table.clone();
    }

    public static String getString(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * The top entries of a GC detail list of [class, object count] entries, most objects first.
     */
    public static ArrayList sortGcDDList(ArrayList list, int top) {
        ArrayList sorted = list == null ? new ArrayList() : new ArrayList(list);
        Collections.sort(sorted, (a, b) -> Double.compare(getDoubleValue((Double) ((ArrayList) b).get(1)), getDoubleValue((Double) ((ArrayList) a).get(1))));
        return new ArrayList(sorted.subList(0, Math.max(0, Math.min(top, sorted.size()))));
    }

    /** Registers the connection that serves the process. */
    public void setChildThread(String pid, String threadName, ChildThread child) {
        childThreads.put(threadName, child);
        threadPids.put(threadName, pid);
    }

    /**
     * What a profiler connection is told once a CLR test is configured: [pools to watch, joined by
     * ",", Integer top classes, Integer modules, Boolean object graph, Boolean only the listed
     * pools]; null while no CLR test is configured.
     */
    public ArrayList getConfigForChildThd(String pid) {
        if (clrConfigs.isEmpty()) {
            return null;
        }
        StringBuilder pools = new StringBuilder();
        int topClasses = 0;
        int modules = 0;
        boolean objectGraph = false;
        for (Object item : (Vector) clrConfigs.clone()) {
            ArrayList config = (ArrayList) item;
            for (Object pool : (ArrayList) config.get(0)) {
                pools.append(pools.length() > 0 ? "," : "").append(pool);
            }
            modules = Math.max(modules, (Integer) config.get(1));
            topClasses = Math.max(topClasses, (Integer) config.get(2));
            objectGraph |= (Boolean) config.get(3);
        }
        ArrayList answer = new ArrayList();
        answer.add(pools.toString());
        answer.add(Integer.valueOf(topClasses));
        answer.add(Integer.valueOf(modules));
        answer.add(Boolean.valueOf(objectGraph));
        answer.add(Boolean.valueOf(pools.length() > 0));
        return answer;
    }

    public void storeRawData(String threadName, String data) {
        synchronized (rawData) {
            StringBuilder text = (StringBuilder) rawData.get(threadName);
            if (text == null) {
                rawData.put(threadName, text = new StringBuilder());
            }
            text.append(data.substring(data.indexOf("#@#") + 3));
        }
    }

    /** Object-graph data; the profiler connections never send it to this agent. */
    public void storeObjectGraphData(String threadName, StringBuilder data) {
    }

    public void removeChildThread(String threadName) {
        childThreads.remove(threadName);
        Object pid = threadPids.remove(threadName);
        synchronized (rawData) {
            rawData.remove(threadName);
            if (pid != null) {
                latestBlocks.remove(pid);
            }
        }
    }

    /** Turns the stored raw data into the latest block of each process. */
    protected void parseRawData() {
        synchronized (rawData) {
            for (Object name : new ArrayList(rawData.keySet())) {
                String text = rawData.get(name).toString();
                Object pid = threadPids.get(name);
                rawData.remove(name);
                String[] blocks = text.split("\\[CLRDATA_END\\]");
                for (int i = blocks.length - 1; pid != null && i >= 0; i--) {
                    Hashtable block = new Hashtable();
                    for (String line : blocks[i].split("[\\r\\n]+")) {
                        int eq = line.indexOf('=');
                        if (eq > 0) {
                            block.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                        }
                    }
                    if (!block.isEmpty()) {
                        latestBlocks.put(pid, block);
                        break;
                    }
                }
            }
        }
    }
}
