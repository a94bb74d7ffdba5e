package unnamed;

import java.util.Hashtable;

/**
 * The tables the guest tests publish for the guest overview: per reporting name, the disk
 * measures of the last disk-activity run (VM name to device to values) and the time they were
 * published.
 */
public class VmgGeoTestBase {
    public static Hashtable diskMeasuresHash = new Hashtable();
    public static Hashtable diskMeasuresLastUpdateTimeHash = new Hashtable();
}
