package com.eg;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Reads an ini file of [section] headings and key=value lines. Section and key names are matched
 * without regard to case. A missing file, section or key gives "".
 */
public class IniFile {
    private final Hashtable<String, Hashtable<String, String>> sections = new Hashtable<String, Hashtable<String, String>>();
    private final Hashtable<String, java.util.LinkedHashSet<String>> names = new Hashtable<String, java.util.LinkedHashSet<String>>();

    public IniFile(String path) {
        Hashtable<String, String> current = null;
        String section = null;
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    String name = line.substring(1, line.length() - 1).trim().toLowerCase();
                    current = sections.computeIfAbsent(name, k -> new Hashtable<String, String>());
                    section = name;
                } else if (current != null && line.indexOf('=') > 0 && !line.startsWith(";")) {
                    current.put(line.substring(0, line.indexOf('=')).trim().toLowerCase(), line.substring(line.indexOf('=') + 1).trim());
                    names.computeIfAbsent(section, k -> new java.util.LinkedHashSet<String>()).add(line.substring(0, line.indexOf('=')).trim());
                }
            }
        } catch (IOException e) {
            // A missing or unreadable file reads as empty.
        }
    }

    public String getValue(String section, String key) {
        Hashtable<String, String> values = sections.get(section.toLowerCase());
        if (values == null) {
            return "";
        }
        String value = values.get(key.toLowerCase());
        return value == null ? "" : value;
    }

    /**
     * The key names of the section as written in the file, in file order; empty when the
     * section is missing.
     */
    public String[] getVariables(String section) {
        java.util.LinkedHashSet<String> keys = names.get(section.toLowerCase());
        return keys == null ? new String[0] : keys.toArray(new String[0]);
    }

    /**
     * The flag is whether the file may be written back, which this agent never does.
     */
    public IniFile(String path, boolean writable) {
        this(path);
    }
}
