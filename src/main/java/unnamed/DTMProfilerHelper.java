package unnamed;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The agent side of the .NET profilers inside IIS worker processes, for the CLR tests: keeps the
 * CLR configuration, hands the connections' data to AspDotNetClrTest (getProfiledData) and turns
 * a process's latest block into its measures (processProfilerData). Block keys (values are
 * '|'-separated lists, an item "name:number" where a number goes with it):
 * POOL, TIME, EXCEPTIONS, GEN0..GEN3 (count|class:objects...), GCTIME (ms), SYSCLASSES
 * (loaded|total|class...), APPCLASSES, APPDOMAINS, MODULES, THREADS, FAILED (count|name...),
 * ASSEMBLIES (loaded|classes|name...), MEMORY (count|class:bytes...), SUMMARY (8 numbers),
 * CPU (thread:ms...).
 */
public class DTMProfilerHelper extends DTMHelperBase {
    /** Debug output level; 0 is none. */
    public static int debugFlag = 0;
    /** Whether each connection logs its reads to a file of its own. */
    public static boolean isThreadDebug = false;
    /** True until the profiler socket has been created for this agent. */
    public static boolean profilerFirstTimePerAgent = true;
    /** Whether a .NET business-transaction test runs. */
    public static boolean isDotNetBTMEnabled = false;

    private static DTMProfilerHelper instance;
    private Thread worker;
    private volatile boolean running;

    public static synchronized DTMProfilerHelper getInstance() {
        if (instance == null) {
            instance = new DTMProfilerHelper();
        }
        return instance;
    }

    public static synchronized void removeInstance() {
        instance = null;
    }

    /** The number in the text, -5 when there is none. */
    public static double getDoubleValueOfString(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (Exception e) {
            return -5;
        }
    }

    /** Starts reading the connections' CLR data every second. */
    public synchronized void startThread() {
        if (worker != null && worker.isAlive()) {
            return;
        }
        running = true;
        worker = new Thread(() -> {
            while (running) {
                parseRawData();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "eG_ClrDataThd");
        worker.setDaemon(true);
        worker.start();
    }

    /** Stops reading and tells every CLR connection to close. */
    public synchronized void stopThread() {
        running = false;
        for (Object child : childThreads.values()) {
            ((ChildThread) child).setTerminateFlag(true);
        }
    }

    public void setClrEnable(ArrayList pools, boolean enable) {
        for (Object pool : pools) {
            clrPools.put(((String) pool).toLowerCase(), Boolean.valueOf(enable));
        }
    }

    /** Pools whose CLR memory (GC objects, top classes) is wanted. */
    public void setClrMem(ArrayList pools, boolean enable) {
        for (Object pool : pools) {
            clrPools.put(((String) pool).toLowerCase() + "#mem", Boolean.valueOf(enable));
        }
    }

    public void setClrEnabled(boolean enabled) {
        clrEnabled = enabled;
    }

    public void setClrTestConfig(ArrayList config) {
        clrConfigs.add(config);
    }

    /** Forgets a stopped test's configuration and its pools. */
    public void removeTestDetails(String reportingName, ArrayList config) {
        clrConfigs.remove(config);
        for (Object pool : (ArrayList) config.get(0)) {
            clrPools.remove(((String) pool).toLowerCase());
            clrPools.remove(((String) pool).toLowerCase() + "#mem");
        }
        if (clrConfigs.isEmpty()) {
            clrEnabled = false;
        }
    }

    /**
     * Process id to the latest block (KEY to value, plus "LastGcDateTime") of each process of the
     * pool. GC figures already reported (same TIME as lastGcDataTime) are left out.
     */
    public Hashtable getProfiledData(String pool, String lastGcDataTime) {
        parseRawData();
        Hashtable data = new Hashtable();
        for (Enumeration e = latestBlocks.keys(); e.hasMoreElements();) {
            Object pid = e.nextElement();
            Hashtable block = (Hashtable) ((Hashtable) latestBlocks.get(pid)).clone();
            if (!pool.equalsIgnoreCase(getString(block.get("POOL")))) {
                continue;
            }
            String time = getString(block.get("TIME"));
            if (time.equals(lastGcDataTime)) {
                for (String key : new String[] {"GEN0", "GEN1", "GEN2", "GEN3", "GCTIME"}) {
                    block.remove(key);
                }
            }
            block.put("LastGcDateTime", time);
            data.put(pid, block);
        }
        return data;
    }

    /** The measures of one process from its block; see AspDotNetClrTest for the keys read. */
    public Hashtable processProfilerData(Hashtable block, long lastClrDataTime, int maxThreads, int modules, int topClasses,
            boolean clrMemory, Hashtable classModule, Hashtable prevCpu, double timeSinceLastTest) {
        Hashtable measures = new Hashtable();
        measures.put("CLRexception", Double.valueOf(number(block.get("EXCEPTIONS"))));
        Hashtable gc = new Hashtable();
        Hashtable top = new Hashtable();
        for (int g = 0; g <= 3; g++) {
            String[] items = items(block.get("GEN" + g));
            if (items.length == 0) {
                continue;
            }
            ArrayList detail = new ArrayList();
            for (int i = 1; i < items.length; i++) {
                ArrayList entry = new ArrayList();
                entry.add(name(items[i]));
                entry.add(Double.valueOf(value(items[i])));
                detail.add(entry);
            }
            ArrayList gen = new ArrayList();
            gen.add(items[0]);
            gen.add(detail);
            gc.put("Gen" + g, gen);
            top.put("Gen" + g, sortGcDDList(detail, topClasses));
        }
        if (block.get("GCTIME") != null) {
            gc.put("TimeInGC", Double.valueOf(number(block.get("GCTIME"))));
        }
        measures.put("GC", gc);
        measures.put("SysClasses", counted(block.get("SYSCLASSES"), 2, Integer.MAX_VALUE));
        measures.put("AppClasses", counted(block.get("APPCLASSES"), 1, topClasses));
        measures.put("Assembly", counted(block.get("ASSEMBLIES"), 2, Integer.MAX_VALUE));
        measures.put("AppDomain", counted(block.get("APPDOMAINS"), 1, Integer.MAX_VALUE));
        measures.put("Modules", counted(block.get("MODULES"), 1, modules));
        measures.put("Threads", counted(block.get("THREADS"), 1, maxThreads));
        measures.put("FailedClasses", counted(block.get("FAILED"), 1, Integer.MAX_VALUE));
        measures.put("ClassMemory", counted(block.get("MEMORY"), 1, topClasses));
        ArrayList summary = new ArrayList();
        for (String item : items(block.get("SUMMARY"))) {
            summary.add(Double.valueOf(number(item)));
        }
        top.put("Summary", summary);
        top.put("ClassModuleHash", new Hashtable());
        measures.put("TopClasses", top);
        Hashtable cpu = new Hashtable();
        for (String item : items(block.get("CPU"))) {
            cpu.put(name(item), Double.valueOf(value(item)));
        }
        measures.put("CpuTimeHash", cpu);
        measures.put("LastClrDataTimeStamp", Long.valueOf(System.currentTimeMillis()));
        measures.put("Memory", new Hashtable());
        return measures;
    }

    /** [the first `numbers` items as Doubles..., then the ArrayList of at most `max` names]. */
    private static ArrayList counted(Object text, int numbers, int max) {
        String[] items = items(text);
        ArrayList result = new ArrayList();
        if (items.length < numbers) {
            return result;
        }
        ArrayList names = new ArrayList();
        for (int i = 0; i < items.length; i++) {
            if (i < numbers) {
                result.add(Double.valueOf(number(items[i])));
            } else if (names.size() < max) {
                names.add(items[i]);
            }
        }
        result.add(names);
        return result;
    }

    private static String[] items(Object text) {
        return text == null || text.toString().trim().length() == 0 ? new String[0] : text.toString().split("\\|");
    }

    private static double number(Object text) {
        return getDoubleValueOfString(getString(text));
    }

    private static String name(String item) {
        return item.lastIndexOf(':') > 0 ? item.substring(0, item.lastIndexOf(':')) : item;
    }

    private static double value(String item) {
        return item.lastIndexOf(':') > 0 ? getDoubleValueOfString(item.substring(item.lastIndexOf(':') + 1)) : -5;
    }
}
