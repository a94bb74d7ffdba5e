package com.egurkha.util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the agent's JNI bridge to the Windows performance counters (PDH), which this
 * machine does not have. Counter values come from a data file named by the setting
 * EG_PERFMON_DATA (a system property, else an environment variable; by default
 * stubs/data/perfmon/counters.txt), one counter a line: object TAB instance TAB counter TAB value,
 * the instance empty for single-instance objects. The file is read again on every call; lines
 * without four fields are skipped. A counter missing from the file reads as -1. A remote host
 * answers from the same file.
 */
public class EgJNIUtil {
    public EgJNIUtil() {
    }

    /**
     * The values of the counters of each instance of the object: row i for instance i, column j
     * for counter j; null when the file has no such object.
     */
    public double[][] getCounterValue(String object, String[] instances, String[] counters) {
        List<String[]> rows = read();
        if (instancesOf(rows, object, true) == null) {
            return null;
        }
        double[][] values = new double[instances.length][counters.length];
        for (int i = 0; i < instances.length; i++) {
            for (int j = 0; j < counters.length; j++) {
                values[i][j] = -1;
                for (String[] row : rows) {
                    if (row[0].equalsIgnoreCase(object) && row[1].equalsIgnoreCase(instances[i]) && row[2].equalsIgnoreCase(counters[j])) {
                        try {
                            values[i][j] = Double.parseDouble(row[3].trim());
                        } catch (NumberFormatException e) {
                            values[i][j] = -1;
                        }
                    }
                }
            }
        }
        return values;
    }

    /**
     * The object's instances in the order of the file, without _Total; null for an unknown object.
     */
    public static String[] discoverInstances(String object) {
        return instancesOf(read(), object, false);
    }

    /**
     * The object's instances on a remote host, _Total included; null for an unknown object.
     */
    public static String[] discoverPdhInstancesWithTotal(String object, String host) {
        return instancesOf(read(), object, true);
    }

    private static String[] instancesOf(List<String[]> rows, String object, boolean withTotal) {
        List<String> instances = new ArrayList<String>();
        boolean known = false;
        for (String[] row : rows) {
            if (row[0].equalsIgnoreCase(object)) {
                known = true;
                if (!instances.contains(row[1]) && (withTotal || !row[1].equalsIgnoreCase("_Total"))) {
                    instances.add(row[1]);
                }
            }
        }
        return known ? instances.toArray(new String[0]) : null;
    }

    private static List<String[]> read() {
        String file = System.getProperty("EG_PERFMON_DATA", System.getenv("EG_PERFMON_DATA"));
        List<String[]> rows = new ArrayList<String[]>();
        try {
            for (String line : Files.readAllLines(Paths.get(file == null ? "stubs/data/perfmon/counters.txt" : file), StandardCharsets.UTF_8)) {
                String[] fields = line.split("\t", -1);
                if (fields.length == 4) {
                    rows.add(fields);
                }
            }
        } catch (Exception e) {
            // A missing file reads as no counters.
        }
        return rows;
    }
}
