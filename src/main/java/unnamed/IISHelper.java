package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Reads the IIS configuration of this machine through appcmd.exe, found in inetsrv under the
 * Windows folder (the environment variable windir, C:\Windows without it). appcmd prints one line
 * per object, such as
 * <pre>
 * SITE "Default Web Site" (id:1,bindings:http/*:80:,state:Started)
 * APP "Default Web Site/shop" (applicationPool:ShopPool)
 * APPPOOL "DefaultAppPool" (MgdVersion:v4.0,MgdMode:Integrated,state:Started)
 * WP "4120" (applicationPool:DefaultAppPool)
 * </pre>
 * Site and pool names used as keys are lower case.
 */
public class IISHelper {
    private final String reportingName;

    public IISHelper(String reportingName) {
        this.reportingName = reportingName;
    }

    /**
     * Runs appcmd with the arguments, e.g. "list wp"; returns [stdout lines, stderr lines].
     */
    public ArrayList executeAppCmd(String args) {
        String windir = System.getenv("windir");
        String appcmd = (windir == null ? "C:\\Windows" : windir) + "\\system32\\inetsrv\\appcmd.exe";
        return EgUtilities.createInstance().getExecOutputLines("\"" + appcmd + "\" " + args);
    }

    /**
     * Runs the command line and returns its output lines.
     */
    public ArrayList executeCommand(String cmdline) {
        return (ArrayList) EgUtilities.createInstance().getExecOutputLines(cmdline).get(0);
    }

    /** Site id to site name, e.g. "1" to "Default Web Site". */
    public Hashtable getSiteNameIdMap() {
        Hashtable map = new Hashtable();
        for (String line : lines("list sites", "SITE")) {
            String id = attribute(line, "id");
            if (id.length() > 0) {
                map.put(id, name(line));
            }
        }
        return map;
    }

    /** Site name to the ArrayList of the pools of its applications, all lower case. */
    public Hashtable getSiteAppPoolMap() {
        Hashtable map = new Hashtable();
        for (String line : lines("list apps", "APP")) {
            String path = name(line);
            String site = (path.indexOf('/') > -1 ? path.substring(0, path.indexOf('/')) : path).toLowerCase();
            String pool = attribute(line, "applicationPool").toLowerCase();
            ArrayList pools = (ArrayList) map.get(site);
            if (pools == null) {
                pools = new ArrayList();
                map.put(site, pools);
            }
            if (pool.length() > 0 && !pools.contains(pool)) {
                pools.add(pool);
            }
        }
        return map;
    }

    /** Pool name (lower case) to [runtime version such as "v4.0" or "", pipeline mode, state]. */
    public Hashtable getAppPoolVersion() {
        Hashtable map = new Hashtable();
        for (String line : lines("list apppools", "APPPOOL")) {
            ArrayList info = new ArrayList();
            info.add(attribute(line, "MgdVersion"));
            info.add(attribute(line, "MgdMode"));
            info.add(attribute(line, "state"));
            map.put(name(line).toLowerCase(), info);
        }
        return map;
    }

    /** The pool names as IIS spells them. */
    public ArrayList getAppPoolList() {
        ArrayList pools = new ArrayList();
        for (String line : lines("list apppools", "APPPOOL")) {
            pools.add(name(line));
        }
        return pools;
    }

    private ArrayList<String> lines(String args, String kind) {
        ArrayList<String> found = new ArrayList<String>();
        ArrayList output = executeAppCmd(args);
        if (((ArrayList) output.get(1)).size() > 0) {
            System.err.println("[IISHelper] " + reportingName + ": appcmd " + args + ": " + output.get(1));
        }
        for (Object line : (ArrayList) output.get(0)) {
            String text = ((String) line).trim();
            if (text.startsWith(kind + " \"")) {
                found.add(text);
            }
        }
        return found;
    }

    /** The first quoted text of the line. */
    private static String name(String line) {
        int start = line.indexOf('"');
        int end = line.indexOf('"', start + 1);
        return start < 0 || end < 0 ? "" : line.substring(start + 1, end);
    }

    /** The value of "key:" inside the line's parentheses, up to the next ',' or ')'; "" when absent. */
    private static String attribute(String line, String key) {
        int open = line.indexOf('(', line.indexOf('"', line.indexOf('"') + 1));
        int at = open < 0 ? -1 : line.indexOf(key + ":", open);
        while (at > 0 && line.charAt(at - 1) != '(' && line.charAt(at - 1) != ',') {
            at = line.indexOf(key + ":", at + 1);
        }
        if (at < 0) {
            return "";
        }
        int from = at + key.length() + 1;
        int end = from;
        while (end < line.length() && line.charAt(end) != ',' && line.charAt(end) != ')') {
            end++;
        }
        return line.substring(from, end).trim();
    }
}
