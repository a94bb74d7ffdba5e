package com.egurkha.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the agent's JNI bridge to Windows performance counters (PDH), which cannot be had
 * on this machine. Every call reads the counters file again, so a changed file shows on the next
 * call. The file is named by the setting EG_PERFMON_DATA (a system property or an environment
 * variable); without it, data/perfmon/counters.txt beside the stand-in bin folder (EG_STANDIN_BIN).
 * One counter a line, in PDH's path form with the value after '=':
 * <pre>\Object(Instance)\Counter = value</pre>
 * A single-instance object has no "(Instance)". Blank lines and lines starting with '#' are
 * skipped. The remote forms answer from the same file. A counter missing from the file reads
 * -5 (unavailable); an object missing from the file gives null.
 */
public class EgJNIUtil {
    /** The value of a counter that cannot be read. */
    private static final double MISSING = -5;

    public EgJNIUtil() {
    }

    /** Releases the counter handles; the stand-in holds none. */
    public void stop() {
    }

    /** The instances of the object in file order, _Total included; null for an unknown object. */
    public static String[] discoverInstances(String object) {
        Map<String, Map<String, Map<String, Double>>> data = read();
        Map<String, Map<String, Double>> instances = data.get(object);
        if (instances == null) {
            return null;
        }
        List<String> names = new ArrayList<String>();
        for (String instance : instances.keySet()) {
            if (instance.length() > 0) {
                names.add(instance);
            }
        }
        return names.toArray(new String[0]);
    }

    public static String[] discoverPdhInstancesWithTotal(String object, String host) {
        return discoverInstances(object);
    }

    /** The names of all objects in file order. */
    public static String[] discoverObjects() {
        return read().keySet().toArray(new String[0]);
    }

    public static String[] discoverRemoteObjects(String host) {
        return discoverObjects();
    }

    public static boolean isHostAvailable(String host) {
        return true;
    }

    /** Row i holds instance i's values, column j counter j's; null for an unknown object. */
    public double[][] getCounterValue(String object, String[] instances, String[] counters) {
        Map<String, Map<String, Double>> values = read().get(object);
        if (values == null || instances == null || counters == null) {
            return null;
        }
        double[][] result = new double[instances.length][];
        for (int i = 0; i < instances.length; i++) {
            result[i] = row(values.get(instances[i]), counters);
        }
        return result;
    }

    public double[][] getCounterValue(String object, String[] instances, String[] counters, String host, String mode) {
        return getCounterValue(object, instances, counters);
    }

    /** The values of a single-instance object; null for an unknown object. */
    public double[] getCounterValue(String object, String[] counters) {
        Map<String, Map<String, Double>> values = read().get(object);
        if (values == null || counters == null) {
            return null;
        }
        return row(values.get(""), counters);
    }

    public double[] getCounterValue(String object, String[] counters, String host, String mode) {
        return getCounterValue(object, counters);
    }

    private static double[] row(Map<String, Double> values, String[] counters) {
        double[] row = new double[counters.length];
        for (int j = 0; j < counters.length; j++) {
            Double value = values == null ? null : values.get(counters[j]);
            row[j] = value == null ? MISSING : value.doubleValue();
        }
        return row;
    }

    /** object to instance ("" for none) to counter to value, in file order. */
    private static Map<String, Map<String, Map<String, Double>>> read() {
        Map<String, Map<String, Map<String, Double>>> data = new LinkedHashMap<String, Map<String, Map<String, Double>>>();
        List<String> lines;
        try {
            lines = Files.readAllLines(dataFile().toPath(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return data;
        }
        for (String line : lines) {
            line = line.trim();
            int eq = line.lastIndexOf('=');
            int last = line.lastIndexOf('\\', eq);
            if (line.startsWith("#") || !line.startsWith("\\") || eq < 0 || last <= 0) {
                continue;
            }
            String objectPart = line.substring(1, last);
            String counter = line.substring(last + 1, eq).trim();
            String instance = "";
            int open = objectPart.indexOf('(');
            if (open > 0 && objectPart.endsWith(")")) {
                instance = objectPart.substring(open + 1, objectPart.length() - 1);
                objectPart = objectPart.substring(0, open);
            }
            try {
                double value = Double.parseDouble(line.substring(eq + 1).trim());
                data.computeIfAbsent(objectPart, k -> new LinkedHashMap<String, Map<String, Double>>())
                        .computeIfAbsent(instance, k -> new LinkedHashMap<String, Double>()).put(counter, value);
            } catch (NumberFormatException e) {
                // A value that is not a number is left out, as an unreadable counter.
            }
        }
        return data;
    }

    private static File dataFile() {
        String file = com.eg.EgInstallInfo.getSetting("EG_PERFMON_DATA");
        if (file != null && file.length() > 0) {
            return new File(file);
        }
        String bin = com.eg.EgInstallInfo.getSetting("EG_STANDIN_BIN");
        return new File(new File(bin == null ? "stubs/bin" : bin).getAbsoluteFile().getParentFile(), "data/perfmon/counters.txt");
    }
}
