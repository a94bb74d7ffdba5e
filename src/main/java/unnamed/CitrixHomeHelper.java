package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Finds where a Citrix product is installed on a monitored host by running one of the agent's
 * registry-reading scripts (in the install's lib folder) with cscript, locally or, for an
 * agentless perfmon host, on the remote host. The path found is kept per reporting name in
 * citrixHomeHash.
 */
public class CitrixHomeHelper {
    /** Reporting name to the folder found. */
    public static Hashtable citrixHomeHash = new Hashtable();

    private final String nbtName;
    private final String reportingName;
    private final boolean remote;

    public CitrixHomeHelper(String reportingName, boolean meAgentless) {
        this(null, reportingName, false);
    }

    public CitrixHomeHelper(String nbtName, String reportingName, boolean isPerfmon) {
        this.nbtName = nbtName;
        this.reportingName = reportingName;
        this.remote = isPerfmon && nbtName != null;
    }

    /**
     * Runs the script and keeps the first line it prints as the folder; nothing is kept when it
     * prints none.
     */
    public void getPathFromRegistry(String script) {
        ArrayList result;
        if (remote) {
            result = new XCmdGeneric(nbtName).executeRemoteCommand("cscript.exe //Nologo \"" + EgInstallInfo.getXCmdRemoteDirectory() + script + "\"");
        } else {
            result = EgUtilities.createInstance().getExecOutputLines("cscript.exe //Nologo \"" + EgInstallInfo.getInstallDir() + "/lib/" + script + "\"");
        }
        if (result == null || result.isEmpty()) {
            return;
        }
        for (Object line : (ArrayList) result.get(0)) {
            if (line != null && ((String) line).trim().length() > 0) {
                citrixHomeHash.put(reportingName, ((String) line).trim());
                return;
            }
        }
    }
}
