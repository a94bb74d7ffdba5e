package com.egurkha.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Stand-in for the JNI bridge to Windows performance counters (PDH), local and remote, which
 * cannot be had here. Counter values come from a data file named by the setting EG_PERFMON_DATA
 * (system property, else environment variable; default stubs/data/perfmon/counters.txt), one
 * counter a line: object TAB instance TAB counter TAB value (instance "" for single-instance
 * objects). The file is read again on every call, so values can change between runs. A counter
 * missing from the file reads -1 (negative = unavailable); an unknown object gives null. Remote
 * calls answer from the same file.
 */
public class EgJNIUtil {

    public EgJNIUtil() {
    }

    /** Releases the counter query; nothing to release here. */
    public void stop() {
    }

    /** Whether the host answers; every host does here. */
    public static boolean isHostAvailable(String host) {
        return true;
    }

    /** The instances of the object, in file order; null when the object is unknown. */
    public static String[] discoverInstances(String object) {
        LinkedHashSet<String> instances = new LinkedHashSet<String>();
        for (String[] row : rows()) {
            if (row[0].equalsIgnoreCase(object)) {
                instances.add(row[1]);
            }
        }
        return instances.isEmpty() ? null : instances.toArray(new String[0]);
    }

    /** The instances of the object on a remote host, "_Total" included when it has one. */
    public static String[] discoverPdhInstancesWithTotal(String object, String host) {
        return discoverInstances(object);
    }

    /**
     * Values of the counters for each instance: row i is instance i, column j is counter j.
     * Null when the object is unknown.
     */
    public double[][] getCounterValue(String object, String[] instances, String[] counters) {
        List<String[]> rows = rows();
        boolean known = false;
        double[][] values = new double[instances.length][counters.length];
        for (int i = 0; i < instances.length; i++) {
            for (int j = 0; j < counters.length; j++) {
                values[i][j] = -1;
            }
        }
        for (String[] row : rows) {
            if (!row[0].equalsIgnoreCase(object)) {
                continue;
            }
            known = true;
            for (int i = 0; i < instances.length; i++) {
                for (int j = 0; j < counters.length; j++) {
                    if (row[1].equalsIgnoreCase(instances[i]) && row[2].equalsIgnoreCase(counters[j])) {
                        try {
                            values[i][j] = Double.parseDouble(row[3].trim());
                        } catch (NumberFormatException e) {
                            values[i][j] = -1;
                        }
                    }
                }
            }
        }
        return known ? values : null;
    }

    /** The same for a remote host; mode is "perfmon". */
    public double[][] getCounterValue(String object, String[] instances, String[] counters, String host, String mode) {
        return getCounterValue(object, instances, counters);
    }

    private static List<String[]> rows() {
        String file = System.getProperty("EG_PERFMON_DATA", System.getenv("EG_PERFMON_DATA"));
        if (file == null || file.trim().length() == 0) {
            file = "stubs/data/perfmon/counters.txt";
        }
        List<String[]> rows = new ArrayList<String[]>();
        try {
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                String[] fields = line.split("\t", -1);
                if (fields.length >= 4) {
                    rows.add(fields);
                }
            }
        } catch (IOException e) {
            // An unreadable file has no counters.
        }
        return rows;
    }
}
