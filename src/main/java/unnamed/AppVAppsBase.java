package unnamed;

import com.eg.EgLangInfo;
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The base of the App-V client tests. collectValues reads the App-V client's packages and
 * applications through PowerShell (Get-AppvClientPackage, Get-AppvClientApplication) and this
 * machine's processes (CpuUtil), and fills:
 * virtAppsHash {"VirtualApplication": {package name: [in use 1/0, percent loaded, size MB]}},
 * processIDHash {"ProcessID": {package name: package root, lowercased}} for the packages in use
 * (their virtual processes run under that root),
 * virtProcHash {"VirtualProcess": {process name: [pids as Doubles]}} for the running processes
 * named as an application's program, and ddHash {package name: [application names]}.
 */
public class AppVAppsBase extends GenericTest {
    static final String PACKAGES_CMD = "Get-AppvClientPackage -All | ForEach-Object { $_.Name + '|' + $_.PackageId + '|' + $_.InUse + '|' + $_.PercentLoaded + '|' + $_.PackageSize + '|' + $_.Path }";
    static final String APPLICATIONS_CMD = "Get-AppvClientApplication -All | ForEach-Object { $_.Name + '|' + $_.PackageId + '|' + $_.TargetPath }";

    public Hashtable virtAppsHash = new Hashtable();
    public Hashtable processIDHash = new Hashtable();
    public Hashtable virtProcHash = new Hashtable();
    public Hashtable ddHash = new Hashtable();
    /** The App-V client's package listing of the last run, one package a line; empty when none. */
    public String info = "";

    public AppVAppsBase(String[] args) {
        super(args);
    }

    /**
     * False when the App-V client cannot be read (no package listing).
     */
    public boolean collectValues() {
        virtAppsHash = new Hashtable();
        processIDHash = new Hashtable();
        virtProcHash = new Hashtable();
        ddHash = new Hashtable();
        info = "";
        ArrayList packages = run(PACKAGES_CMD);
        if (packages.isEmpty()) {
            return false;
        }
        Hashtable apps = new Hashtable();
        Hashtable roots = new Hashtable();
        Hashtable packageNames = new Hashtable();
        for (Object o : packages) {
            String[] f = ((String) o).split("\\|", -1);
            if (f.length < 6) {
                continue;
            }
            info += o + "\n";
            ArrayList values = new ArrayList();
            values.add(Double.valueOf(f[2].trim().equalsIgnoreCase("true") ? 1 : 0));
            values.add(Double.valueOf(EgLangInfo.getDoubleValue(f[3])));
            double size = EgLangInfo.getDoubleValue(f[4]);
            values.add(Double.valueOf(size < 0 ? -5 : size / (1024 * 1024)));
            apps.put(f[0].trim(), values);
            packageNames.put(f[1].trim().toLowerCase(), f[0].trim());
            if (f[2].trim().equalsIgnoreCase("true") && f[5].trim().length() > 0) {
                roots.put(f[0].trim(), f[5].trim().toLowerCase());
            }
        }
        virtAppsHash.put("VirtualApplication", apps);
        processIDHash.put("ProcessID", roots);

        Hashtable programs = new Hashtable();
        for (Object o : run(APPLICATIONS_CMD)) {
            String[] f = ((String) o).split("\\|", -1);
            String pkg = f.length < 3 ? null : (String) packageNames.get(f[1].trim().toLowerCase());
            if (pkg == null) {
                continue;
            }
            String target = f[2].trim();
            String program = target.substring(Math.max(target.lastIndexOf('\\'), target.lastIndexOf('/')) + 1).toLowerCase();
            programs.put(program.endsWith(".exe") ? program.substring(0, program.length() - 4) : program, pkg);
            ArrayList names = (ArrayList) ddHash.get(pkg);
            if (names == null) {
                ddHash.put(pkg, names = new ArrayList());
            }
            names.add(f[0].trim());
        }

        Hashtable procs = new Hashtable();
        CpuUtil cpuUtil = new CpuUtil(true);
        cpuUtil.setOS(System.getProperty("os.name"));
        for (Object o : cpuUtil.execute(false)) {
            StringTokenizer st = new StringTokenizer((String) o, "|");
            String name = st.nextToken().toLowerCase();
            if (name.endsWith(".exe")) {
                name = name.substring(0, name.length() - 4);
            }
            if (programs.containsKey(name)) {
                st.nextToken();
                st.nextToken();
                ArrayList pids = (ArrayList) procs.get(name);
                if (pids == null) {
                    procs.put(name, pids = new ArrayList());
                }
                pids.add(Double.valueOf(st.nextToken()));
            }
        }
        virtProcHash.put("VirtualProcess", procs);
        return true;
    }

    /**
     * The output lines of the PowerShell command that hold fields, without the heading.
     */
    private ArrayList run(String cmd) {
        ArrayList lines = new ArrayList();
        ArrayList result = EgUtilities.createInstance().getExecOutputLinesForPSCommand(cmd);
        for (Object o : (ArrayList) result.get(0)) {
            String line = ((String) o).trim();
            if (line.indexOf('|') > 0 && !line.startsWith("Name|")) {
                lines.add(line);
            }
        }
        for (Object o : (ArrayList) result.get(1)) {
            logToErrorFile("ERROR", entity, "App-V: " + o);
        }
        return lines;
    }
}
