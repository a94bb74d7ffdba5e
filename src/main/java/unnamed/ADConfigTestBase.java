/*
 * Runs a PowerShell configuration script for a reporting name at most about once per measure
 * period, no matter how many test instances share that name. It splits the script's output into
 * named sections and publishes each section, as a list of trimmed non-blank lines, in the static
 * outputHash under the reporting name plus a section key. The constructor chooses the script path
 * and obtains the per-name lock and time entry. Subclasses call collectMetrics, which checks the
 * shared last-run time under that lock and, when due, runs executePSScript. They then read
 * outputHash and scriptErrorHash, and split joined lines with myTokenizer.
 */
package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;

public class ADConfigTestBase
extends GenericTest {
    /**
     * This instance's copy of the shared last-run time in milliseconds; it is reloaded from
     * lastTimeHash before every check, so instances with the same reporting name see each other's
     * runs.
     */
    private long lastTime = 0L;
    private boolean isCollectDataStatus = false;
    /**
     * Static monitor that makes the check-and-insert into syncStringHash atomic, so two
     * constructors for the same name cannot create two different lock objects.
     */
    private static String sync = new String("gk");
    public String lockstr = new String("AD");
    /**
     * Maps a reporting name to a Long holding the millisecond time at which the script was last
     * started for it.
     */
    private static Hashtable lastTimeHash = new Hashtable();
    /**
     * Maps a reporting name to the String object that collectMetrics synchronizes on.
     */
    public static Hashtable syncStringHash = new Hashtable();
    /**
     * Maps a reporting name to Boolean true when the last run gave no output or lacked the done
     * marker.
     */
    public static Hashtable scriptErrorHash = new Hashtable();
    /**
     * Separator that joins the two lines of a subnet entry, and that myTokenizer splits on.
     */
    public static String tokenStr = "~#~";
    private String cmd = "";
    /**
     * Keys are the reporting name followed by a section name such as "GroupInformation"; values
     * are ArrayLists of trimmed lines.
     */
    public static Hashtable outputHash = new Hashtable();

    public ADConfigTestBase(String[] args) {
        super(args);
        this.cmd = EgInstallInfo.getInstallDir() + "/lib/ADConfiguration.ps1";
        if (EgMainAgent.isPSSignedScriptEnabled) {
            this.cmd = EgInstallInfo.getInstallDir() + "/bin/PSSignedScripts/lib/ADConfiguration.ps1";
        }
        synchronized (sync) {
            String nameLock;
            // One shared lock string per reporting name, so tests of the same server run the script only once
            if (syncStringHash.get(this.reportingName) == null) {
                // new String yields an object distinct from any equal literal, so locking it only
                // contends with holders of this table entry.
                nameLock = new String(this.reportingName);
                syncStringHash.put(this.reportingName, nameLock);
                // Seeding the time with 0 makes the first collectMetrics run the script at once,
                // because the current time minus 0 always exceeds the threshold.
                lastTimeHash.put(this.reportingName, new Long(0L));
            }
            this.lockstr = (String)syncStringHash.get(this.reportingName);
        }
        // Writes this instance's lastTime, which is still 0 here, into the shared table, so the
        // next collectMetrics for this name runs the script.
        this.setLastExectionTime();
    }

    public void collectMetrics() {
        synchronized (this.lockstr) {
            this.isCollectDataStatus = false;
            this.getLastExectionTime();
            long now = System.currentTimeMillis();
            // The 0.9 factor gives 10% slack; for example, measurePeriod 300000 gives a threshold
            // of 270000, so a call 280000 after the last start runs the script and one 200000
            // after it does not.
            if ((double)(now - this.lastTime) >= 0.9 * (double)this.measurePeriod) {
                this.isCollectDataStatus = true;
                this.lastTime = now;
                // The start time is written to the shared table before the script runs. The end
                // time set afterwards stays local to this instance.
                this.setLastExectionTime();
            }
            if (this.isCollectDataStatus) {
                this.executePSScript();
                this.lastTime = System.currentTimeMillis();
            }
        }
    }

    private void setLastExectionTime() {
        lastTimeHash.put(this.reportingName, new Long(this.lastTime));
    }

    private void getLastExectionTime() {
        this.lastTime = (Long)lastTimeHash.get(this.reportingName);
    }

    /**
     * The PowerShell helper result is treated as a list whose element 0 holds output lines and
     * element 1 holds error lines. Either element may be absent.
     */
    private void executePSScript() {
        ArrayList outputLines = null;
        ArrayList execOutputLinesForPSCommand = EgUtilities.createInstance().getExecOutputLinesForPSCommand(this.cmd);
        if (execOutputLinesForPSCommand != null && execOutputLinesForPSCommand.size() > 0) {
            outputLines = (ArrayList)execOutputLinesForPSCommand.get(0);
        }
        if (execOutputLinesForPSCommand != null && execOutputLinesForPSCommand.size() > 1) {
            ArrayList errorLines = (ArrayList)execOutputLinesForPSCommand.get(1);
            if (errorLines != null && errorLines.size() > 0) {
                String errorText = errorLines.toString();
                this.logToErrorFile("ERROR", "ADConfigTestBase", "Could not execute powershell command. Please ensure that Powershell SDK is installed. Also make sure that the command 'Set-ExecutionPolicy RemoteSigned' has been issued to set the Powershell policy.");
                this.logToErrorFile("ERROR", "ADConfigTestBase", errorText);
            }
        }
        // With no output, every section is replaced by an empty list and the error flag is set, so
        // readers see no data from an earlier run.
        if (outputLines == null || outputLines.size() == 0) {
            this.clearObjects();
            scriptErrorHash.put(this.reportingName, new Boolean(true));
            return;
        }
        // A missing done marker sets the error flag, but parsing still goes on with the lines that
        // were received.
        if (outputLines.contains("#EG_SCRIPT_DONE#")) {
            scriptErrorHash.put(this.reportingName, new Boolean(false));
        } else {
            scriptErrorHash.put(this.reportingName, new Boolean(true));
        }
        // Headings are expected in this order, because each section's end is the index of the next
        // heading, and the last section ends at the done marker.
        int generalIndex = outputLines.indexOf("General Information");
        int partitionIndex = outputLines.indexOf("List of all partitions");
        int groupIndex = outputLines.indexOf("Group information");
        int operationsMasterIndex = outputLines.indexOf("Operations Master");
        int groupPolicyIndex = outputLines.indexOf("Group Policies");
        int siteIndex = outputLines.indexOf("Sites information");
        int subnetIndex = outputLines.indexOf("Subnets information");
        int siteLinkIndex = outputLines.indexOf("Site Links enumeration");
        int trustIndex = outputLines.indexOf("List of trusts");
        int doneIndex = outputLines.indexOf("#EG_SCRIPT_DONE#");
        // Each section starts two lines after its heading and ends at the next heading
        ArrayList generalList = new ArrayList();
        for (int i = generalIndex + 2; i < partitionIndex; ++i) {
            String line = (String)outputLines.get(i);
            if (line == null || line.trim().length() <= 0) continue;
            generalList.add(line.trim());
        }
        ArrayList partitionList = new ArrayList();
        for (int i = partitionIndex + 2; i < groupIndex; ++i) {
            String line = (String)outputLines.get(i);
            if (line == null || line.trim().length() <= 0) continue;
            partitionList.add(line.trim());
        }
        ArrayList groupList = new ArrayList();
        for (int i = groupIndex + 2; i < operationsMasterIndex; ++i) {
            String line = (String)outputLines.get(i);
            if (line == null || line.trim().length() <= 0) continue;
            groupList.add(line.trim());
        }
        ArrayList operationsMasterList = new ArrayList();
        for (int i = operationsMasterIndex + 2; i < groupPolicyIndex; ++i) {
            String line = (String)outputLines.get(i);
            if (line == null || line.trim().length() <= 0) continue;
            operationsMasterList.add(line.trim());
        }
        ArrayList groupPolicyList = new ArrayList();
        for (int i = groupPolicyIndex + 2; i < siteIndex; ++i) {
            String line = (String)outputLines.get(i);
            if (line == null || line.trim().length() <= 0) continue;
            groupPolicyList.add(line.trim());
        }
        ArrayList siteList = new ArrayList();
        for (int i = siteIndex + 2; i < subnetIndex; ++i) {
            String line = (String)outputLines.get(i);
            if (line == null || line.trim().length() <= 0) continue;
            siteList.add(line.trim());
        }
        // Subnet entries span two lines, which are joined with the token separator
        ArrayList subnetList = new ArrayList();
        for (int i = subnetIndex + 2; i < siteLinkIndex; ++i) {
            if (((String)outputLines.get(i)).trim().length() == 0) continue;
            String line = (String)outputLines.get(i) + this.tokenStr + (String)outputLines.get(i + 1);
            ++i;
            if (line == null || line.trim().length() <= 0) continue;
            if (line.indexOf("Site Name :") > -1) {
                line = line.substring(line.indexOf("Site Name :") + "Site Name :".length());
            }
            subnetList.add(line.trim());
        }
        ArrayList siteLinkList = new ArrayList();
        for (int i = siteLinkIndex + 2; i < trustIndex; ++i) {
            String line = (String)outputLines.get(i);
            if (line == null || line.trim().length() <= 0) continue;
            siteLinkList.add(line.trim());
        }
        ArrayList trustList = new ArrayList();
        for (int i = trustIndex + 2; i < doneIndex; ++i) {
            String line = (String)outputLines.get(i);
            if (line == null || line.trim().length() <= 0) continue;
            trustList.add(line.trim());
        }
        // Each section's list is replaced as a whole, so readers holding an earlier list are not
        // affected.
        outputHash.put(this.reportingName + "GeneralInformation", generalList);
        outputHash.put(this.reportingName + "PartitionDetails", partitionList);
        outputHash.put(this.reportingName + "GroupInformation", groupList);
        outputHash.put(this.reportingName + "OperationsMaster", operationsMasterList);
        outputHash.put(this.reportingName + "GroupPolicies", groupPolicyList);
        outputHash.put(this.reportingName + "SitesInformation", siteList);
        outputHash.put(this.reportingName + "SubnetsInformation", subnetList);
        outputHash.put(this.reportingName + "SiteLinksEnumeration", siteLinkList);
        outputHash.put(this.reportingName + "TrustList", trustList);
    }

    /**
     * Installs fresh empty lists under the same nine keys that a successful parse fills.
     */
    private void clearObjects() {
        outputHash.put(this.reportingName + "GeneralInformation", new ArrayList());
        outputHash.put(this.reportingName + "PartitionDetails", new ArrayList());
        outputHash.put(this.reportingName + "GroupInformation", new ArrayList());
        outputHash.put(this.reportingName + "OperationsMaster", new ArrayList());
        outputHash.put(this.reportingName + "GroupPolicies", new ArrayList());
        outputHash.put(this.reportingName + "SitesInformation", new ArrayList());
        outputHash.put(this.reportingName + "SubnetsInformation", new ArrayList());
        outputHash.put(this.reportingName + "SiteLinksEnumeration", new ArrayList());
        outputHash.put(this.reportingName + "TrustList", new ArrayList());
    }

    /**
     * Runs the script and parses it directly, without the timing check in collectMetrics.
     */
    public static void main(String[] args) {
        ADConfigTestBase test = new ADConfigTestBase(args);
        test.executePSScript();
    }

    /**
     * Splits on tokenStr and trims each piece, keeping empty pieces. For example, "a ~#~ b~#~"
     * gives ["a", "b", ""]; text without the separator gives a single token; null or empty text
     * gives an empty list.
     */
    protected ArrayList myTokenizer(String text) {
        if (text == null || text.length() == 0) {
            return new ArrayList();
        }
        ArrayList<String> arrayList = new ArrayList<String>();
        int index = 0;
        int start = 0;
        index = text.indexOf(this.tokenStr);
        while (index >= 0) {
            String token = text.substring(start, index).trim();
            arrayList.add(token);
            start = index + this.tokenStr.length();
            index = text.indexOf(this.tokenStr, start);
        }
        String lastToken = text.substring(start).trim();
        arrayList.add(lastToken);
        return arrayList;
    }
}
