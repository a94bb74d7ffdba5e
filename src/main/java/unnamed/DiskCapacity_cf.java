/*
 * Measures total disk capacity, and optionally per-partition sizes, and adds each as a named
 * measure. computeMeasures chooses one of three paths. With an agent it runs a local VBScript. In
 * agentless Perfmon mode it runs that script on a remote Windows host, copying it there when
 * absent. For SSH or rexec it delegates to DiskCapacityGeneric for the configured OS. Both script
 * paths feed getMeasuresByScript, which parses the "id^size" lines. Failures set the inherited
 * configError flag instead of throwing.
 */
package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Test for Disk Capacity.
 * Reports the total disk size and, optionally, the size of each partition.
 */
public class DiskCapacity_cf extends EgSnmpGenericTest {
    /**
     * Counts Perfmon-path calls since the last remote script check and cycles from 0 to maxCheckCt
     * - 1.
     */
    private int checkCt = 0;
    private static int maxCheckCt = 5;

    private String encodingFormat = null;
    /**
     * Set from the report_partitions parameter. When true, each disk is reported as its own
     * measure beside "Total".
     */
    private boolean reportPartition = false;

    public DiskCapacity_cf(String[] args) {
        super(args);

        setMeasureCount(2);
        setConfigInfoTestFlag(true);

        // The encoding format is looked up once and reused through the helper's static state.
        if (!EgLanguageHelper.isDone) {
            EgLanguageHelper.getEncodingFormat();
        }
        encodingFormat = EgLanguageHelper.encoding;
        String temp = getValueForParam("report_partitions");
        // Only "yes" or "true", in any case, enable the option; null or any other value leaves it
        // off.
        if (temp != null && (temp.equalsIgnoreCase("yes") || temp.equalsIgnoreCase("true"))) {
            reportPartition = true;
        } else {
            reportPartition = false;
        }
    }

    /**
     * Runs a local command and returns its standard-output lines. It returns null and sets
     * configError when the command cannot run or writes anything to the error stream.
     */
    private ArrayList getMeasures(String scriptFileToExec) {
        EgUtilities egu = EgUtilities.createInstance();

        ArrayList alRcvd = null;

        if (encodingFormat != null && encodingFormat.length() > 0)
            alRcvd = egu.getExecOutputLines(scriptFileToExec, encodingFormat);
        else
            alRcvd = egu.getExecOutputLines(scriptFileToExec);


        // The helper returns a two-element list: the output lines, then the error lines.
        if (alRcvd != null && alRcvd.size() >= 2) {
            ArrayList almsgs = (ArrayList) alRcvd.get(0);
            ArrayList alerrs = (ArrayList) alRcvd.get(1);

            if (alerrs != null && alerrs.size() != 0) {
                configError = true;
                return null;
            }
            return almsgs;
        }

        System.out.println("Cannot run the executable : " + scriptFileToExec);
        configError = true;
        return null;
    }

    /**
     * Any parse failure, such as empty or non-numeric text, yields 0, so a bad disk counts as
     * empty instead of aborting the total.
     */
    private double getSize(String strSize) {
        double size = 0.0D;
        String ts = strSize.trim();
        try {
            size = Double.parseDouble(ts);
        } catch (Exception e) {
            size = 0.0D;
        }
        return size;
    }

    /**
     * Expects one "id^size" line per disk. Every size is summed into "Total", and per-disk
     * measures are added when reportPartition is set. Sizes are used as the script prints them,
     * with no unit conversion.
     */
    public void getMeasuresByScript(ArrayList alRcvd) {
        Hashtable htDisks = new Hashtable();
        if (alRcvd == null || alRcvd.size() == 0) {
            String errMessage = "[" + entity + "] DiskSize.vbs script output is empty";
            logToErrorFile("ERROR", entity, errMessage);
            configError = true;
            return;
        }

        // check for errors
        if (alRcvd.contains("#Error#")) {
            String errMessage = "[" + entity + "] DiskSize.vbs script output with ERRORS!";
            logToErrorFile("ERROR", entity, errMessage);
            configError = true;
            return;
        }

        // Removes the first completion marker from the caller's list, so the size check below
        // counts only data lines.
        alRcvd.remove("#EG_SCRIPT_DONE#");

        final int size = alRcvd.size();
        if (size == 0) {
            String errMessage = ("[" + entity + "] DiskSize.vbs script output size is ZERO!");
            logToErrorFile("ERROR", entity, errMessage);
            configError = true;
            return;
        }
        double totalsize = 0.0D;
        for (int i = 0; i < size; i++) {
            String temp = (String) alRcvd.get(i);
            StringTokenizer stok = new StringTokenizer(temp, "^");
            int nt = stok.countTokens();
            // Lines without at least one '^' separator are skipped. Tokens after the second are
            // ignored.
            if (nt < 2) continue;
            String diskId = stok.nextToken();
            String diskSize = stok.nextToken();
            // get rid of #
            if (diskId.indexOf("#") > -1) {
                // Example: id "#C:,Data" becomes "C: -Data".
                diskId = replace(diskId, "#", "");
            }
            // replace , by " -"
            if (diskId.indexOf(",") > -1) {
                diskId = replace(diskId, ",", " -");
            }
            if (diskSize.indexOf(",") > -1) {
                // A comma decimal separator is normalised, so "12,5" parses as 12.5 instead of
                // falling to 0 in getSize.
                diskSize = diskSize.replace(',', '.');
            }
            double dblDiskSize = getSize(diskSize);
            totalsize += dblDiskSize;

            if (reportPartition) {
                // Duplicate ids keep only the last size in the table, but every occurrence still
                // adds to the total.
                htDisks.put(diskId, new Double(dblDiskSize));
            }
        }

        // Put after the loop, so a disk whose id is "Total" is overwritten by the sum.
        htDisks.put("Total", new Double(totalsize));

        // Hashtable enumeration order is unspecified, so measures are added in no fixed order.
        // Each key gets a single-value list rounded with precision 1.
        Enumeration enu = htDisks.keys();
        while (enu.hasMoreElements()) {
            ArrayList alResult = new ArrayList();
            String key = (String) enu.nextElement();
            double diskSize = ((Double) htDisks.get(key)).doubleValue();
            alResult.add(round(diskSize, 1));
            addNewMeasure(key, alResult);
        }

    }

    @Override
    public void computeMeasures(Hashtable DupMeasure) {
        ArrayList alRcvd = null;

        // Agent-based path: the script is run locally from the install directory's lib folder.
        if (!meAgentless) {
            String scriptFile = "cscript.exe " + EgInstallInfo.getInstallDir() + "/lib/DiskSize.vbs" + " //Nologo";

            alRcvd = getMeasures(scriptFile);
            getMeasuresByScript(alRcvd);
        } else if (isPerfmon) {
            checkNbt();
            if (nbtName == null || nbtName.length() == 0) {
                configError = true;
                return;
            }
            ArrayList alres = null;

            XCmdGeneric objXCmd = new XCmdGeneric(nbtName);
            String lpath = EgInstallInfo.getInstallDir() + "/lib/DiskSize.vbs";
            try {
                // the script's presence on the remote host is checked only once every maxCheckCt calls
                if (checkCt == 0) {
                    if (!objXCmd.checkForExeOnRemote("DiskSize.vbs")) {
                        objXCmd.copyExeToRemote(lpath, true);
                    }
                }
                // With maxCheckCt 5, the check runs on calls 1, 6, 11 and so on.
                checkCt++;
                if (checkCt >= maxCheckCt) {
                    checkCt = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String scriptFile = "cscript.exe " + EgMainAgent.strCScriptOptionalParamters + " " + EgInstallInfo.getXCmdRemoteDirectory() + "DiskSize.vbs //Nologo";

            alres = objXCmd.executeRemoteCommand(scriptFile);

            // Any error output discards the messages. The resulting null is then logged as empty
            // output by getMeasuresByScript.
            if (alres != null && alres.size() == 2) {
                ArrayList almsgs = (ArrayList) alres.get(0);
                ArrayList alerrs = (ArrayList) alres.get(1);

                if (alerrs == null || alerrs.size() <= 0) {

                } else {
                    almsgs = null;
                }
                alRcvd = almsgs;
            } else {
                // A result not shaped as two lists is passed on unchanged. The counter is reset so
                // the next call checks for the script again.
                alRcvd = alres;
                checkCt = 0;
            }
            getMeasuresByScript(alRcvd);

        }
        //agentless test
        else if (isSSH || isRexec) {
            String sConnection = "";

            // Agentless SSH or rexec needs real credentials. A user or password of "none", in any
            // case, is refused before connecting.
            if (aluser.equalsIgnoreCase("NONE") || alpassword.equalsIgnoreCase("none")) {
                errorMsg = "DiskCapacity_cf is configured in Agentless and os/aluser can't be NONE for " + targetHost;
                logToErrorFile("ERROR", entity, errorMsg);
                configError = true;
                return;
            }

            if (isSSH) {
                sConnection = "ssh";
            } else if (isRexec) {
                sConnection = "rexec";
            }

            //Creating object for the specific OS Generic Test
            DiskCapacityGeneric diskCapGen = new DiskCapacityGeneric(sConnection, targetHost, sshPort, aluser, alpassword);
            ArrayList alresults = null;

            try {
                // Unrecognised OS names leave alresults null, which is reported below as a
                // configuration error.
                if (alos.equalsIgnoreCase("solaris")) {
                    alresults = diskCapGen.getActualResultsOnSolaris();
                } else if (alos.equalsIgnoreCase("linux")) {
                    alresults = diskCapGen.getActualResultsOnLinux();
                } else if (alos.equalsIgnoreCase("aix")) {
                    alresults = diskCapGen.getActualResultsOnAix();
                } else if (alos.equalsIgnoreCase("hpux")) {
                    alresults = diskCapGen.getActualResultsOnHPUnix();
                } else if (alos.equalsIgnoreCase("tru64")) {
                    alresults = diskCapGen.getActualResultsOnTru64();
                }
                if (alresults == null || alresults.size() == 0) {
                    configError = true;
                    return;
                }
                // The single GB string from DiskCapacityGeneric becomes the value list of the
                // "Total" measure.
                addNewMeasure("Total", alresults);
            } catch (Exception e) {
                e.printStackTrace();
                configError = true;
                return;
            }
        }
    }


    /**
     * Manual entry point that builds the test from SNMP-style arguments and runs one measurement
     * cycle.
     */
    public static void main(String args[]) {

        String[] testArgs = new String[]{"-host", "192.168.10.73", "-port", "161", "-snmpPort", "161", "-snmpversion", "v1", "-snmpCommunity", "public"};

        DiskCapacity_cf dc = new DiskCapacity_cf(testArgs);
        dc.computeMeasures(new Hashtable());

    }
}
