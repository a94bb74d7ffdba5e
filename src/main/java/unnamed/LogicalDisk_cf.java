/*
 * Reports logical-disk rows to the monitoring framework, each as an entity name plus a list of
 * values passed to addNewMeasure. computeMeasures picks the data source from inherited flags: a
 * local cscript run of logical-disk.vbs, the same script copied to and run on the host named by
 * nbtName, SNMP table walks, or LogicalDiskGeneric over ssh or rexec. Script lines are split into
 * a name and '#'-separated values, and SNMP rows are assembled from four walks filtered down to
 * the kept storage indexes. Failures set the inherited configError flag rather than throwing.
 */
package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class LogicalDisk_cf extends EgSnmpGenericTest {

    /**
     * Counts perfmon runs since the last remote existence check. A value of 0 means the next run
     * checks, and a failed remote run resets it to 0.
     */
    private int checkCt = 0;
    /**
     * The count at which checkCt wraps to 0. With 5, the remote check runs on calls 1, 6, 11 and
     * so on, as long as the runs succeed.
     */
    private static int maxCheckCt = 5;
    /**
     * Encoding used to decode local script output; when it is null or empty, getMeasures uses the
     * overload that takes no encoding.
     */
    private String encodingFormat = null;

    /**
     * Loads the locale encoding at most once per process, guarded by EgLanguageHelper.isDone, and
     * keeps a copy for getMeasures.
     */
    public LogicalDisk_cf(String[] args) {
        super(args);
        setMeasureCount(7);
        setConfigInfoTestFlag(true);

        // To get the locale specific encoding format
        if (!EgLanguageHelper.isDone) {
            EgLanguageHelper.getEncodingFormat();
        }
        encodingFormat = EgLanguageHelper.encoding;
    }

    /**
     * Turns script lines of the form name=v1#v2#... into measures. Any element that is exactly
     * "#Error#" rejects the whole output, and the first "#EG_SCRIPT_DONE#" element is removed
     * before the lines are counted.
     */
    private void getMeasuresByScript(ArrayList al) {
        /*
        * Here is the output from the script..
        * Low free space on this drive=Partition:C:#Total(MB):71514#Free(MB):26412#
        * Free(%):37%#Drive Type:NTFS Volume#Volume Name:#Volume Serial Number:70D45C0F
        * Bios Disk Number:0x80
        * Is Critical boot Volume:FALSE
        * DISKPART Disk Number:0
        *
        */
        if (al == null || al.size() == 0) {
            configError = true;
            String msg = "[" + entity + "] logical-disk.vbs script output is empty!";
            logToErrorFile("ERROR", entity, msg);
            return;
        }
        if (al.contains("#Error#")) {
            String msg = "[" + entity + "] logical-disk.vbs script output with ERRORS!";
            logToErrorFile("ERROR", entity, msg);
            configError = true;
            return;
        }
        // Removing the DONE from the script output for successful execution
        al.remove("#EG_SCRIPT_DONE#");
        int sz = al.size();
        if (sz == 0) {
            configError = true;
            String msg = "[" + entity + "] logical-disk.vbs script output size is ZERO!";
            logToErrorFile("ERROR", entity, msg);
            return;
        }
        int index = 0;
        for (int count = 0; count < sz; count++) {
            try {
                String data = (String) al.get(count);
                index = data.indexOf("=");
                // Lines with no '=' after the first character, or that start with '#', are
                // skipped. For example, "C:=NTFS#71514#26412" gives entity "C:" and values [NTFS,
                // 71514, 26412]; consecutive '#' produce no empty value, so the later values shift
                // left.
                if (index > 0 && !data.startsWith("#")) {
                    //1st element.
                    String entName = data.substring(0, index).trim();
                    //remaining.
                    data = data.substring(index + 1).trim();
                    StringTokenizer st = new StringTokenizer(data, "#");
                    ArrayList l = new ArrayList();

                    while (st.hasMoreTokens()) {
                        l.add(st.nextToken());
                    }

                    addNewMeasure(entName, l);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs script locally and expects a two-element result: stdout lines, then stderr lines. Fewer
     * than two elements sets configError. Any stderr line returns null without setting the flag,
     * and getMeasuresByScript then sets it when it sees the null.
     */
    private ArrayList getMeasures(String script) {

        EgUtilities util = EgUtilities.createInstance();
        ArrayList al = null;
        if (encodingFormat != null && encodingFormat.length() > 0) {
            al = util.getExecOutputLines(script, encodingFormat);
        } else {
            al = util.getExecOutputLines(script);
        }
        if (al == null || al.size() < 2) {
            System.out.println("Cannot run the executable : " + script);
            configError = true;
            return null;
        }

        ArrayList output = (ArrayList) al.get(0);
        ArrayList er = (ArrayList) al.get(1);
        if (er != null && er.size() != 0) {
            return null;
        }
        return output;


    }

    /**
     * Builds one row per storage index kept by getOid. Every list is filtered through
     * getFixedDisk, so the lists line up by position with fixedDiskIndexes only if each table
     * has a row for every kept index.
     */
    private void getMeasuresBySNMP() {

        // Each getMeasureOid result holds "index_value" strings. An empty type list ends the SNMP
        // path without setting configError.
        ArrayList storageTypes = getMeasureOid(".1.3.6.1.2.1.25.2.3.1.2");
        if (storageTypes == null || storageTypes.size() == 0) {
            return;
        }
        ArrayList fixedDiskIndexes = getOid(storageTypes);
        if (fixedDiskIndexes == null || fixedDiskIndexes.size() == 0) {
            return;
        }



        ArrayList descriptions = getMeasureOid(".1.3.6.1.2.1.25.2.3.1.3");
        ArrayList allocationUnits = getMeasureOid(".1.3.6.1.2.1.25.2.3.1.4");
        ArrayList sizes = getMeasureOid(".1.3.6.1.2.1.25.2.3.1.5");
        descriptions = getFixedDisk(descriptions, fixedDiskIndexes);
        int sz = descriptions.size();
        ArrayList labels = new ArrayList();
        for (int h = 0; h < sz; h++) {
            String s = (String) descriptions.get(h);
            // The text before "Label:" becomes the entity name. The text between "Label:" and
            // "Serial Number" (or the end) is the label, or "-" when blank.
            int index = s.indexOf("Label:");
            if (index < 0) {
                labels.add("-");
            } else {
                // The entity name keeps any space that comes before "Label:", because this part is
                // not trimmed.
                descriptions.set(h, s.substring(0, index));
                s = s.substring(index + "Label:".length(), s.indexOf("Serial Number") < 0 ? s.length() : s.indexOf("Serial Number")).trim();
                if (s == null || s.length() == 0) {
                    s = "-";
                }
                labels.add(s);
            }
        }
        allocationUnits = getFixedDisk(allocationUnits, fixedDiskIndexes);
        sizes = getFixedDisk(sizes, fixedDiskIndexes);
        // sizes becomes GB text computed from allocation unit times size, with one entry per
        // allocation unit.
        sizes = getDiskSize(allocationUnits, sizes);//for disk size
        ArrayList o = null;
        sz = descriptions.size();
        for (int sub = 0; sub < sz; sub++) {
            String entName = (String) descriptions.get(sub);
            // Gives "-" when sizes has fewer entries than descriptions.
            String disk = sub < sizes.size() ? (String) sizes.get(sub) : "-";
            String lab = (String) labels.get(sub);
            o = new ArrayList();
            // Uses the same six-slot layout as LogicalDiskGeneric rows, but puts the label in the
            // device slot and leaves the type as "-".
            o.add("-");
            o.add("-");
            o.add(disk);
            o.add("-");
            o.add(lab);
            o.add("-");
            addNewMeasure(entName, o);

        }



    }

    /**
     * Keeps the index of each "index_value" entry whose value, after its last '.', is exactly "4".
     * For example, "7_a.b.4" keeps "7", while "8_a.b.14" is dropped because its suffix is "14".
     */
    private ArrayList getOid(ArrayList arr) {

        int sz = arr.size();
        ArrayList retArr = new ArrayList();
        String s1 = "";
        String s2 = "";
        for (int sub = 0; sub < sz; sub++) {
            s1 = (String) arr.get(sub);
            StringTokenizer st = new StringTokenizer(s1,"_");
            s1 = st.nextToken();
            s2 = ((String) arr.get(sub)).substring(s1.length() + 1);
            s2 = s2.substring(s2.lastIndexOf(".") + 1, s2.length()).trim();
            if (s2.equals("4")) {
                retArr.add(s1);
            }
        }
        return retArr;
    }

    /**
     * Returns the values of the entries whose index is in fixedDisk, in arr's order. Each value is
     * the text after the first '_'.
     */
    private ArrayList getFixedDisk(ArrayList arr, ArrayList fixedDisk) {

        int sz = arr.size();
        ArrayList ar = new ArrayList();
        for (int count = 0; count < sz; count++) {
            String str = (String) arr.get(count);
            StringTokenizer st = new StringTokenizer(str,"_");
            str = st.nextToken();
            String str2 = ((String) arr.get(count)).substring(str.length() + 1);
            if (fixedDisk.contains(str)) {
                ar.add(str2);
            }
        }
        return ar;
    }

    /**
     * Walks oid through runSnmpCmdForOid and joins the inherited lhs and rhs arrays position by
     * position as "lhs_rhs". A false return gives an empty list, never null.
     */
    private ArrayList getMeasureOid(String oid) {

        ArrayList list = new ArrayList();

        boolean flag = runSnmpCmdForOid(oid);

        if (flag == true) {
            for (int i = 0; i < lhs.length; i++) {
                list.add(lhs[i] + "_" + rhs[i]);
            }
        }
        return list;
    }

    /**
     * Multiplies the two lists position by position and divides by 2^30. For example, 4096 *
     * 26214400 = 107374182400, and 107374182400 / 1073741824 = 100 GB. A pair that does not parse
     * adds "-", so the result keeps arr1's positions.
     */
    private ArrayList getDiskSize(ArrayList arr1, ArrayList arr2) {
        ArrayList al = new ArrayList();
        double val = 0.0;

        int sz = arr1.size();

        for (int count = 0; count < sz; count++) {

            try {
                val = Double.parseDouble((String) arr1.get(count)) * Double.parseDouble((String) arr2.get(count));

                val = val / 1073741824;
                String rounded = round(val, 3);
                al.add(rounded + " GB");
            } catch (Exception ex) {
                System.out.println(ex);
                al.add("-");
            }
        }
        return al;
    }

    /**
     * Uses exactly one source per call, checked in this order: meAgentless false, then isPerfmon,
     * isSNMP, and finally isSSH or isRexec. If none applies, nothing is measured.
     */
    @Override
    public void computeMeasures(Hashtable htArgs) {

        ArrayList al = null;

        if (!meAgentless) {
            al = getMeasures("cscript.exe " + EgInstallInfo.getInstallDir() + "/lib/logical-disk.vbs //Nologo");
            getMeasuresByScript(al);
        } else if (isPerfmon) { //For Perfmon
            // checkNbt fills nbtName; if it is still empty, the run stops with configError set.
            checkNbt();
            if (nbtName == null || nbtName.length() == 0) {
                configError = true;
                return;
            }
            XCmdGeneric generic = null;
            generic = new XCmdGeneric(nbtName);
            String agExec1 = EgInstallInfo.getInstallDir() + "/lib/logical-disk.vbs";
            try {
                // The existence check and copy run only when checkCt is 0. An exception here skips
                // the increment, so the check is repeated on the next run.
                if(checkCt == 0){
                    boolean isExist = generic.checkForExeOnRemote("logical-disk.vbs");
                    if (!isExist) {
                        generic.copyExeToRemote(agExec1, true);
                    }
                }
                checkCt++;
                if(checkCt >= maxCheckCt){
                    checkCt = 0;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            al = generic.executeRemoteCommand("cscript.exe " + EgMainAgent.strCScriptOptionalParamters +
                    " " +
                    EgInstallInfo.getXCmdRemoteDirectory() +
                    "logical-disk.vbs //Nologo");
            if (al == null || al.size() != 2) {
                // force the remote script check on the next run
                checkCt =0;
            } else {
                ArrayList outData = (ArrayList) al.get(0);
                ArrayList errData = (ArrayList) al.get(1);
                // Any stderr output discards stdout, which leads getMeasuresByScript to set
                // configError.
                if (errData != null && errData.size() > 0) {
                    al = null;
                } else {
                    al = outData;
                }
            }
            getMeasuresByScript(al);
        } else if (isSNMP) { //For SNMP
            getMeasuresBySNMP();
        } else if (isSSH || isRexec) { //For Agentless
            //check for OS,username,Passwords
            if (aluser.equalsIgnoreCase("NONE") || alpassword.equalsIgnoreCase("none")) {
                errorMsg = "LogicalDisk_cf is configured in Agentless and os/aluser can't be NONE for " + targetHost;
                logToErrorFile("ERROR", entity, errorMsg);
                configError = true;
                return;
            }
            String protocol = "";
            if (isSSH) {
                protocol = "ssh";
            } else if (isRexec) {
                protocol = "rexec";
            }
            // sshPort is passed as the port for both protocols.
            LogicalDiskGeneric diskGeneric = new LogicalDiskGeneric(protocol, targetHost, sshPort, aluser, alpassword);

            Hashtable ht = null;

            try /* For Agentles*/ {
                // An alos value that none of the branches match leaves ht null, which is handled
                // as a configuration error, just like an empty table.
                if (alos.equalsIgnoreCase("solaris")) {

                    ht = diskGeneric.getActualResultsOnSolaris();

                } else if (alos.equalsIgnoreCase("linux")) {

                    ht = diskGeneric.getActualResultsOnLinux();

                } else if (alos.equalsIgnoreCase("aix")) {

                    ht = diskGeneric.getActualResultsOnAix();

                } else if (alos.equalsIgnoreCase("hpux")) {

                    ht = diskGeneric.getActualResultsOnHPUnix();

                } else if (alos.equalsIgnoreCase("tru64")) {

                    ht = diskGeneric.getActualResultsOnTru64();
                }

                if (ht == null || ht.size() == 0) {
                    configError = true;
                    return;
                }

                // Each mount point becomes an entity carrying its six-value list.
                Enumeration m = ht.keys();
                String aKey = null;
                while (m.hasMoreElements()) {
                    aKey =(String) m.nextElement();
                    addNewMeasure(aKey, (ArrayList)ht.get(aKey));
                }
            } catch (Exception e) {
                e.printStackTrace();
                configError = true;
                return;

            }
        }

    }

    /**
     * main
     *
     * @param args String[]
     */
    public static void main(String args[]) {
        // Runs one computeMeasures pass with SNMP v1 style arguments and an empty argument table.
        String strArgs[] = {"-host", "192.168.10.73", "-port", "161", "-snmpPort", "161", "-snmpversion",
            "v1", "-snmpCommunity", "public"};
        LogicalDisk_cf d1 = new LogicalDisk_cf(strArgs);
        Hashtable ht = new Hashtable();
        d1.computeMeasures(ht);
    }
}
