package unnamed;

import com.eg.EgLangInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns the disk-activity output of a guest into one row per disk, descriptor
 * "&lt;vm name&gt;:&lt;disk&gt;", with 8 values: percent busy, reads/s, writes/s, KB read/s, KB
 * written/s, average queue length, average read time (ms), average write time (ms); -5 where the
 * OS's command does not tell. The rows also go, per VM and disk, into the test's geoInfoHash.
 * Linux reads sysstat's iostat -dxk (the last report), Solaris iostat -xn, Windows the wmic CSV
 * of the physical-disk counters, AIX iostat -d with sar -d.
 */
public class VmgDiskActivityTestHelper {
    private final VmgDiskActivityTest test;

    public VmgDiskActivityTestHelper(VmgDiskActivityTest test) {
        this.test = test;
    }

    public void parseLinuxOutput(ArrayList output, Hashtable results) {
        for (Map.Entry<String, Map<String, String>> disk : table(output, "\\s+", "Device", true).entrySet()) {
            Map<String, String> v = disk.getValue();
            report(results, disk.getKey(), value(v, "%util"), value(v, "r/s"), value(v, "w/s"), value(v, "rkB/s"), value(v, "wkB/s"),
                    v.containsKey("aqu-sz") ? value(v, "aqu-sz") : value(v, "avgqu-sz"),
                    v.containsKey("r_await") ? value(v, "r_await") : value(v, "await"), v.containsKey("w_await") ? value(v, "w_await") : value(v, "await"));
        }
    }

    public void parseSolarisOutput(ArrayList output, Hashtable results) {
        for (Map.Entry<String, Map<String, String>> disk : table(output, "\\s+", "device", true).entrySet()) {
            Map<String, String> v = disk.getValue();
            report(results, disk.getKey(), value(v, "%b"), value(v, "r/s"), value(v, "w/s"), value(v, "kr/s"), value(v, "kw/s"),
                    value(v, "actv"), value(v, "asvc_t"), value(v, "asvc_t"));
        }
    }

    public void parseWindowsOutput(ArrayList output, Hashtable results) {
        for (Map.Entry<String, Map<String, String>> disk : table(output, ",", "Name", true).entrySet()) {
            if (disk.getKey().equalsIgnoreCase("_Total")) {
                continue;
            }
            Map<String, String> v = disk.getValue();
            report(results, disk.getKey(), value(v, "PercentDiskTime"), value(v, "DiskReadsPerSec"), value(v, "DiskWritesPerSec"),
                    scaled(value(v, "DiskReadBytesPerSec"), 1 / 1024.0), scaled(value(v, "DiskWriteBytesPerSec"), 1 / 1024.0),
                    value(v, "AvgDiskQueueLength"), scaled(value(v, "AvgDisksecPerRead"), 1000), scaled(value(v, "AvgDisksecPerWrite"), 1000));
        }
    }

    public void parseAixOutput(ArrayList output, ArrayList extraOutput, Hashtable results) {
        Map<String, Map<String, String>> sar = table(extraOutput, "\\s+", "device", false);
        for (Map.Entry<String, Map<String, String>> disk : table(output, "\\s+", "Disks:", true).entrySet()) {
            Map<String, String> v = disk.getValue();
            Map<String, String> s = sar.containsKey(disk.getKey()) ? sar.get(disk.getKey()) : new LinkedHashMap<String, String>();
            report(results, disk.getKey(), value(v, "%tm_act"), -5, -5, value(v, "Kb_read"), value(v, "Kb_wrtn"), value(s, "avque"), value(s, "avserv"), value(s, "avserv"));
        }
    }

    private void report(Hashtable results, String disk, double... values) {
        VmGuest vmg = (VmGuest) results.get("vmg");
        ArrayList list = new ArrayList();
        for (double v : values) {
            list.add(Double.valueOf(v));
        }
        test.addNewMeasure(vmg.getVmName() + ":" + disk, list);
        Hashtable disks = (Hashtable) test.geoInfoHash.get(vmg.getVmName());
        if (disks == null) {
            test.geoInfoHash.put(vmg.getVmName(), disks = new Hashtable());
        }
        disks.put(disk, list);
    }

    private static double value(Map<String, String> row, String column) {
        String text = row.get(column);
        double v = text == null ? -1 : EgLangInfo.getDoubleValue(text);
        return v < 0 ? -5 : v;
    }

    private static double scaled(double value, double factor) {
        return value < 0 ? value : value * factor;
    }

    /**
     * Disk name to (column to value), from the output's tables: a heading line holds the device
     * column's name and the rows below it, up to a blank line, hold the values, aligned from the
     * right (a leading time column is ignored; "%" joins the next word, as in "% tm_act"). With
     * lastOnly, only the last table counts; otherwise later rows replace earlier ones.
     */
    private static Map<String, Map<String, String>> table(ArrayList output, String separator, String deviceColumn, boolean lastOnly) {
        Map<String, Map<String, String>> disks = new LinkedHashMap<String, Map<String, String>>();
        String[] header = null;
        for (int i = 0; output != null && i < output.size(); i++) {
            String line = ((String) output.get(i)).trim();
            if (line.isEmpty()) {
                header = null;
                continue;
            }
            String[] words = line.replaceAll("%\\s+", "%").split(separator);
            int device = indexOf(words, deviceColumn);
            if (device >= 0) {
                header = words;
                if (lastOnly) {
                    disks.clear();
                }
                continue;
            }
            if (header == null || words.length > header.length || words.length < header.length - 1) {
                continue;
            }
            Map<String, String> row = new LinkedHashMap<String, String>();
            int shift = header.length - words.length;
            for (int j = 0; j < words.length; j++) {
                row.put(header[j + shift], words[j].trim());
            }
            String name = row.get(header[indexOf(header, deviceColumn)]);
            if (name != null && !name.isEmpty() && !name.equalsIgnoreCase("Average")) {
                disks.put(name, row);
            }
        }
        return disks;
    }

    private static int indexOf(String[] words, String column) {
        for (int i = 0; i < words.length; i++) {
            if (words[i].trim().equals(column) || words[i].trim().equals(column + ":")) {
                return i;
            }
        }
        return -1;
    }
}
