package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;

/**
 * Reads the operating system of a Windows host through WMI (Win32_OperatingSystem): the local
 * one through PowerShell, a remote one (agentless) through remote execution.
 */
public class WindowsOsHelper {
    private final String host;
    private final String reportingName;
    private final boolean agentless;
    private ArrayList osInfo;

    public WindowsOsHelper(String reportingName, boolean agentless) {
        this(null, reportingName, agentless);
    }

    public WindowsOsHelper(String host, String reportingName, boolean agentless) {
        this.host = host;
        this.reportingName = reportingName;
        this.agentless = agentless;
    }

    /**
     * Queries the operating system; getOsInfo then gives the result.
     */
    public void setOs() {
        String query = "Get-WmiObject Win32_OperatingSystem | Format-List Caption,CSDVersion,Version";
        ArrayList output = agentless && host != null
                ? new XCmdGeneric(host).executeRemoteCommand("powershell.exe -NoProfile -Command \"" + query + "\"")
                : EgUtilities.createInstance().getExecOutputLinesForPSCommand(query);
        ArrayList lines = new ArrayList();
        for (Object line : (ArrayList) output.get(0)) {
            String text = ((String) line).trim();
            int colon = text.indexOf(':');
            if (colon > 0) {
                String value = text.substring(colon + 1).trim();
                lines.add(text.substring(0, colon).trim() + " : " + (value.length() == 0 ? "-" : value));
            }
        }
        if (((ArrayList) output.get(1)).size() > 0) {
            System.err.println("[WindowsOsHelper] " + reportingName + ": " + output.get(1));
        }
        osInfo = new ArrayList();
        osInfo.add(lines);
    }

    /**
     * [ the "Key : Value" lines of the operating system, "-" for an empty value ]; null before setOs.
     */
    public ArrayList getOsInfo() {
        return osInfo;
    }
}
