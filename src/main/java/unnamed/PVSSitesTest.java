/*
 * Collects per-site counts by running the mcli.exe command-line tool and parsing its "key: value"
 * output lines. computeMeasures first resolves the tool path through setRealCmd. It then lists
 * servers with their site, ip, active flag and site id, and for each distinct site runs a device
 * query and a disk query keyed by the site id, reporting nine values under the site name.
 * getMeasures runs each command and hands back its output lines. Constructor parameters decide
 * whether commands go through a run-as prefix, whether the server query is limited to the local
 * host, and whether device name lists are kept. The six public tables hold, per site name, the
 * server, device and disk names behind the counts, and they are emptied at the start of each run.
 */
package unnamed;

import com.egurkha.util.EgUtilities;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class PVSSitesTest extends GenericTest {

    private EgUtilities egutil = null;
    /**
     * Keyed by site name; each value is the list of [name, ip] pairs for servers whose active flag
     * is 1. The Inactive table holds the same pairs for flag 0.
     */
    public Hashtable ht_PVSServerActive_DD = new Hashtable();
    public Hashtable ht_PVSServerInactive_DD = new Hashtable();

    /**
     * Keyed by site name; each value is the list of device names whose enabled flag is 1, filled
     * only when isShowEnabledDeviceDD is set. The Inactive table holds flag-0 devices, and only
     * when isShowDisabledDeviceDD is set.
     */
    public Hashtable ht_PVSDeviceActive_DD = new Hashtable();
    public Hashtable ht_PVSDeviceInactive_DD = new Hashtable();

    /**
     * Keyed by site name with the disk locator names whose active flag is 1 or 0. Unlike the
     * device tables, these are filled with no flag check.
     */
    public Hashtable ht_PVSDiskActive_DD = new Hashtable();
    public Hashtable ht_PVSDiskInactive_DD = new Hashtable();

    /**
     * Full path to mcli.exe, rebuilt by setRealCmd at the start of every computeMeasures call;
     * paramCmd keeps the MCLI_path parameter it is built from.
     */
    String mcli_path = "";
    String paramCmd = "";
    private boolean isLocalhostOnly = false;
    private boolean isShowEnabledDeviceDD = true;
    private boolean isShowDisabledDeviceDD = true;
    /**
     * Stays true until the local host name has been read once. A failed lookup leaves it true, so
     * the next run tries again.
     */
    private boolean isFirstTime = true;
    private String serverName = "";

    /**
     * Command prefix used only when isUserConfigured. It names a run-as program in the install's
     * bin directory, followed by the user, the password passed through EgCrypt.oldencrypt, and the
     * domain.
     */
    private String runAs = "";
    private String domainUser = "";
    private String domainPwd = "";
    private String domainName = "";
    private boolean isUserConfigured = false;

    public PVSSitesTest(String args[]) {
        super(args);
        // Must equal the number of values added per site in computeMeasures. The order there is
        // the order of measures.
        setMeasureCount(9);
        isNewDynamicInfoTest = true;

        paramCmd = getValueForParam("MCLI_path");
        String localhostOnly = getValueForParam("Localhost_only");

        // Only Yes or True, in any case and with surrounding spaces, turn localhost-only mode on;
        // null or any other text leaves it off.
        if (localhostOnly == null || !(localhostOnly.trim().equalsIgnoreCase("Yes") || localhostOnly.trim().equalsIgnoreCase("True"))) {
            isLocalhostOnly = false;
        } else {
            isLocalhostOnly = true;
        }

        String enabledDeviceDD = getValueForParam("Enabled_device_dd");
        // The default here is the opposite of Localhost_only: device lists stay on unless the
        // value is No or False, so a missing parameter means true.
        if (enabledDeviceDD == null || !(enabledDeviceDD.trim().equalsIgnoreCase("No") || enabledDeviceDD.trim().equalsIgnoreCase("False"))) {
            isShowEnabledDeviceDD = true;
        } else {
            isShowEnabledDeviceDD = false;
        }

        String disabledDeviceDD = getValueForParam("Disabled_device_dd");
        if (disabledDeviceDD == null || !(disabledDeviceDD.trim().equalsIgnoreCase("No") || disabledDeviceDD.trim().equalsIgnoreCase("False"))) {
            isShowDisabledDeviceDD = true;
        } else {
            isShowDisabledDeviceDD = false;
        }

        String du = getValueForParam("domain_user");
        // Empty, NONE and NULL in any case count as not set. A real user also sets the static
        // discovery flag in AgentDiscovery.
        if (du != null && du.length() > 0 && !du.equalsIgnoreCase("NONE") && !du.equalsIgnoreCase("NULL")) {
            domainUser = du;
            AgentDiscovery.isToRunDiscovery = true;
        }

        String dp = getValueForParam("domain_password");
        if (dp != null && dp.length() > 0 && !dp.equalsIgnoreCase("NONE") && !dp.equalsIgnoreCase("NULL")) {
            domainPwd = dp;
        }

        String dn = getValueForParam("domain_name");
        if (dn != null && dn.length() > 0 && !dn.equalsIgnoreCase("NONE") && !dn.equalsIgnoreCase("NULL")) {
            domainName = dn;
        }

        // Built even when no user is given, in which case its parts are empty. It is only prefixed
        // to commands when isUserConfigured is true, and that depends on domainUser alone, not on
        // the password or the domain.
        runAs = EgInstallInfo.getInstallDir() + "/bin/eGRunAS.exe " + domainUser + " " + EgCrypt.oldencrypt(domainPwd) + " " + domainName + " ";
        if (!(domainUser != null && domainUser.length() > 0)) {
            isUserConfigured = false;
        } else {
            isUserConfigured = true;
        }

    }

    /*PVS Sites
     -------------                                     
     PVS Total Servers
     PVS Active Servers
     PVS Inactive Servers
     PVS Total Devices
     PVS Enabled Devices
     PVS Disabled Devices
     PVS Total Disks
     PVS Active Disks
     PVS Inactive Disks */
    @Override
    public void computeMeasures(Hashtable ht_taskdata) {
        ArrayList alUtilValues = new ArrayList();
        String errorMsg = "";
        String cmdStr = "";
        // These are declared once per run, not per site. The three server counts are set to 0 only
        // when a site is found in serHash below; otherwise they keep their current value,
        // starting at -5.
        double PVSTotalServers = -5;
        double PVSActiveServers = -5;
        double PVSInactiveServers = -5;
        double PVSTotalDevices = -5;
        double PVSEnabledDevices = -5;
        double PVSDisabledDevices = -5;
        double PVSTotalDisks = -5;
        double PVSActiveDisks = -5;
        double PVSInactiveDisks = -5;

        // Must run before any command string is built, since every command embeds mcli_path.
        setRealCmd();


        // With run-as, the whole tool invocation sits inside one pair of quotes after the prefix.
        // Without it, only the path is quoted, so spaces in the path stay part of it.
        if (isUserConfigured) {
            cmdStr = runAs + "\"" + mcli_path + " get server -f serverName siteName ip active siteId" + "\"";
        } else {
            cmdStr = "\"" + mcli_path + "\"" + " get server -f serverName siteName ip active siteId";
        }

        if (isLocalhostOnly) {
            if (isFirstTime) {
                try {
                    serverName = InetAddress.getLocalHost().getHostName();
                    isFirstTime = false;
                } catch (Exception e) {
                }
            }
            // If the host name could not be read, the unfiltered command built above is kept and
            // all servers are listed.
            if (serverName != null && serverName.trim().length() > 0) {
                serverName = serverName.trim();

                if (isUserConfigured) {
                    cmdStr = runAs + "\"" + mcli_path + " get server -p serverName=" + serverName + " -f serverName siteName ip active siteId" + "\"";
                } else {
                    cmdStr = "\"" + mcli_path + "\"" + " get server -p serverName=" + serverName + " -f serverName siteName ip active siteId";
                }

            }
        }




        // Emptied before the commands run, so a site that disappears, or a run that fails or
        // returns early, leaves no names from the previous run.
        ht_PVSServerActive_DD.clear();
        ht_PVSServerInactive_DD.clear();

        ht_PVSDeviceActive_DD.clear();
        ht_PVSDeviceInactive_DD.clear();

        ht_PVSDiskActive_DD.clear();
        ht_PVSDiskInactive_DD.clear();

        ArrayList cmdOP = getMeasures(cmdStr);
        // getMeasures returns null when there is no usable output, so this test covers both a
        // failed command and empty output.
        if (cmdOP != null && cmdOP.size() != 0) {
            try {
                ArrayList serList = new ArrayList();
                ArrayList sitelist = new ArrayList();
                ArrayList iplist = new ArrayList();
                ArrayList activelist = new ArrayList();
                ArrayList siteIdlist = new ArrayList();

                Hashtable serHash = new Hashtable();

                int allOPsize = cmdOP.size();
                String tempLine = "";
                for (int i = 0; i < allOPsize; i++) {
                    tempLine = (String) cmdOP.get(i);
                    // Lines starting with Executing, Get succeeded or Record are skipped. Only the
                    // first colon splits the key from the value, so values may themselves contain
                    // colons.
                    if (tempLine != null && tempLine.length() != 0 && !tempLine.startsWith("Executing") && !tempLine.startsWith("Get succeeded") && !tempLine.startsWith("Record")) {
                        tempLine = tempLine.trim();
                        int tempint = tempLine.indexOf(":");
                        if (tempint >= 0) {

                            if (tempLine.startsWith("serverName:")) {
                                serList.add(tempLine.substring(tempint + 1).trim());
                            } else if (tempLine.startsWith("siteName:")) {
                                sitelist.add(tempLine.substring(tempint + 1).trim());
                            } else if (tempLine.startsWith("ip:")) {
                                iplist.add(tempLine.substring(tempint + 1).trim());
                            } else if (tempLine.startsWith("active:")) {
                                activelist.add(tempLine.substring(tempint + 1).trim());
                            } else if (tempLine.startsWith("siteId:")) {
                                siteIdlist.add(tempLine.substring(tempint + 1).trim());
                            }
                        }
                    }
                }


                int serListSize = serList.size();
                int sitelistSize = sitelist.size();
                int iplistSize = iplist.size();
                int activelistSize = activelist.size();
                int siteIdlistSize = siteIdlist.size();

                // The five lists are paired by position, one entry per server record. If any field
                // was missing for a record the sizes differ and serHash stays empty, so no site
                // gets server counts.
                if (serListSize == sitelistSize && sitelistSize == iplistSize && iplistSize == activelistSize && activelistSize == siteIdlistSize) {
                    for (int i = 0; i < serListSize; i++) {
                        String serverName = (String) serList.get(i);
                        String siteName = (String) sitelist.get(i);
                        String ipName = (String) iplist.get(i);
                        String activeValue = (String) activelist.get(i);

                        if (siteName != null) {

                            // Groups server entries by site name; a site with two server records
                            // ends with a two-element list.
                            if (serHash.containsKey(siteName)) {
                                ArrayList tempList = (ArrayList) serHash.get(siteName);
                                if (tempList == null) {
                                    tempList = new ArrayList();
                                }
                                // Packed as "name#~#ip#~#active" and split again below.
                                String DDValue = serverName + "#~#" + ipName + "#~#" + activeValue;
                                tempList.add(DDValue);
                                serHash.put(siteName, tempList);

                            } else {
                                ArrayList tempList = new ArrayList();
                                String DDValue = serverName + "#~#" + ipName + "#~#" + activeValue;
                                tempList.add(DDValue);
                                serHash.put(siteName, tempList);
                            }
                        }

                    }
                }



                // sitelist has one entry per server record; templist holds the sites already
                // reported, so a site with several servers is reported once.
                int numberOfSites = 0;
                ArrayList templist = new ArrayList();
                if (sitelist != null) {
                    numberOfSites = sitelist.size();
                }

                // Site names come from sitelist but ids from siteIdlist at the same index, so
                // unequal sizes end the run here with no measures and no error message.
                if (numberOfSites != siteIdlistSize) {
                    return;
                }

                for (int ii = 0; ii < numberOfSites; ii++) {

                    String siteName = (String) sitelist.get(ii);
                    siteName = siteName.trim();
                    String siteId = (String) siteIdlist.get(ii);

                    // A site without an id cannot be queried, so it is skipped and reports no
                    // measures. Its name is not added to templist, so a later record of the same
                    // site that has an id is still used.
                    if (siteId == null || siteId.trim().length() == 0) {
                        continue;
                    }
                    if (templist.contains(siteName)) {
                        continue;
                    }
                    templist.add(siteName);
                    if (isUserConfigured) {
                        // Devices are queried per site id, with the same quoting rules as the
                        // server command.
                        cmdStr = runAs + "\"" + mcli_path + " get device -p siteId=" + siteId + " -f collectionName deviceName enabled" + "\"";
                    } else {
                        cmdStr = "\"" + mcli_path + "\"" + " get device -p siteId=" + siteId + " -f collectionName deviceName enabled";
                    }

                    ArrayList devNameList = getMeasures(cmdStr);
                    ArrayList devnames = new ArrayList();
                    ArrayList enabledlist = new ArrayList();
                    // Only deviceName and enabled lines are read; collectionName lines are
                    // ignored.
                    if (devNameList != null && devNameList.size() > 0) {
                        int devListSize = devNameList.size();
                        String tempdevLine = "";
                        for (int I = 0; I < devListSize; I++) {
                            tempdevLine = (String) devNameList.get(I);
                            if (tempdevLine != null && tempdevLine.length() != 0 && !tempdevLine.startsWith("Executing") && !tempdevLine.startsWith("Get succeeded") && !tempdevLine.startsWith("Record")) {
                                tempdevLine = tempdevLine.trim();
                                int tempint = tempdevLine.indexOf(":");
                                if (tempint >= 0) {

                                    if (tempdevLine.startsWith("deviceName:")) {
                                        devnames.add(tempdevLine.substring(tempint + 1).trim());
                                    } else if (tempdevLine.startsWith("enabled:")) {
                                        enabledlist.add(tempdevLine.substring(tempint + 1).trim());
                                    }

                                }
                            }
                        }
                    }

                    int sizeOfDeviceNamelist = devnames.size();
                    int sizeOfEnabledlist = enabledlist.size();

                    double numOFDevss = 0;
                    double enabledDevice = 0;
                    double disbaledDevice = 0;


                    ArrayList enabledDeviceList = new ArrayList();
                    ArrayList disabledDeviceList = new ArrayList();

                    // If any record lacks one of the two fields the pairing cannot be trusted, so
                    // all three device counts stay 0. Otherwise the total is the record count: for
                    // flags 1, 0, 1 that gives total 3, enabled 2, disabled 1, and a flag other
                    // than 1 or 0 adds only to the total.
                    if (sizeOfDeviceNamelist == sizeOfEnabledlist) {
                        numOFDevss = sizeOfDeviceNamelist;
                        for (int j = 0; j < sizeOfDeviceNamelist; j++) {
                            String dName = (String) devnames.get(j);
                            String enabledName = (String) enabledlist.get(j);

                            if (enabledName != null) {
                                enabledName = enabledName.trim();
                                if (enabledName.equalsIgnoreCase("1")) {
                                    enabledDevice = enabledDevice + 1;
                                    enabledDeviceList.add(dName);
                                    if (isShowEnabledDeviceDD) {
                                        // The same list object is put each time, so once the loop
                                        // ends the table entry refers to the complete list for
                                        // this site.
                                        ht_PVSDeviceActive_DD.put(siteName, enabledDeviceList);
                                    }

                                } else if (enabledName.equalsIgnoreCase("0")) {
                                    disbaledDevice = disbaledDevice + 1;
                                    disabledDeviceList.add(dName);
                                    if (isShowDisabledDeviceDD) {
                                        ht_PVSDeviceInactive_DD.put(siteName, disabledDeviceList);
                                    }
                                }
                            }

                        }
                    }



                    // Disks are queried per site id, in the same way as devices.
                    if (isUserConfigured) {
                        cmdStr = runAs + "\"" + mcli_path + " get diskinfo -p siteId=" + siteId + " -f serverName diskLocatorName active" + "\"";
                    } else {
                        cmdStr = "\"" + mcli_path + "\"" + " get diskinfo -p siteId=" + siteId + " -f serverName diskLocatorName active";
                    }

                    ArrayList diskNamelist = getMeasures(cmdStr);
                    ArrayList diskDevNamelist = new ArrayList();
                    ArrayList diskActivelist = new ArrayList();
                    // The serverName field is requested, but only diskLocatorName and active lines
                    // are kept.
                    if (diskNamelist != null && diskNamelist.size() > 0) {

                        ArrayList diskNameslist = new ArrayList();
                        int diskListSize = diskNamelist.size();
                        String templine1 = "";

                        for (int u = 0; u < diskListSize; u++) {

                            templine1 = (String) diskNamelist.get(u);
                            if (templine1 != null && templine1.length() != 0 && !templine1.startsWith("Executing") && !templine1.startsWith("Get succeeded") && !templine1.startsWith("Record")) {
                                templine1 = templine1.trim();
                                int tempint = templine1.indexOf(":");
                                if (tempint >= 0) {

                                    if (templine1.startsWith("diskLocatorName:")) {
                                        diskDevNamelist.add(templine1.substring(tempint + 1).trim());
                                    } else if (templine1.startsWith("active:")) {
                                        diskActivelist.add(templine1.substring(tempint + 1).trim());
                                    }

                                }
                            }

                        }
                    }

                    int sizeOfDiskDeviceNamelist = diskDevNamelist.size();
                    int sizeOfDiskActivelist = diskActivelist.size();

                    double TotalDisks = 0;

                    double activeDisk = 0;
                    double inactiveDisk = 0;

                    ArrayList activeDiskList = new ArrayList();
                    ArrayList inactiveDiskList = new ArrayList();

                    // Same pairing rule as for devices: unequal counts leave all three disk values
                    // 0. For active flags 1, 1, 0 the values are total 3, active 2, inactive 1.
                    if (sizeOfDiskDeviceNamelist == sizeOfDiskActivelist) {
                        TotalDisks = sizeOfDiskActivelist;
                        for (int k = 0; k < sizeOfDiskDeviceNamelist; k++) {
                            String diskDeviceName = (String) diskDevNamelist.get(k);
                            String diskActiveStatus = (String) diskActivelist.get(k);
                            if (diskActiveStatus != null) {
                                diskActiveStatus = diskActiveStatus.trim();
                                if (diskActiveStatus.equalsIgnoreCase("1")) {
                                    activeDisk = activeDisk + 1;
                                    activeDiskList.add(diskDeviceName);
                                    ht_PVSDiskActive_DD.put(siteName, activeDiskList);

                                } else if (diskActiveStatus.equalsIgnoreCase("0")) {
                                    inactiveDisk = inactiveDisk + 1;
                                    inactiveDiskList.add(diskDeviceName);
                                    ht_PVSDiskInactive_DD.put(siteName, inactiveDiskList);
                                }
                            }

                        }
                    }

                    //PVS Active Servers
                    //PVS Inactive Servers

                    ArrayList activeServerslist = new ArrayList();
                    ArrayList inactiveServerslist = new ArrayList();

                    // serHash is keyed by the site name from the server listing. A site seen only
                    // here keeps the server values described where they are declared.
                    if (serHash != null && serHash.containsKey(siteName)) {
                        // Reset for each site that has servers, so counts from an earlier site are
                        // not carried into this one.
                        PVSTotalServers = 0;
                        PVSActiveServers = 0;
                        PVSInactiveServers = 0;

                        ArrayList tempList = (ArrayList) serHash.get(siteName);
                        String sname = "";
                        String tempip = "";

                        String tempactiveName = "";

                        if (tempList != null && tempList.size() > 0) {

                            // The total counts every entry, while active and inactive count only
                            // flags 1 and 0. Entries with fewer than three fields still count
                            // toward the total.
                            PVSTotalServers = tempList.size();
                            for (int m = 0; m < tempList.size(); m++) {

                                String serverLine = (String) tempList.get(m);
                                if (serverLine != null) {
                                    // Split on the whole "#~#" separator, keeping empty fields.
                                    // Active and ip are the last two fields; everything before
                                    // them is the server name.
                                    String[] parts = serverLine.split("#~#", -1);

                                    int ii1 = parts.length;
                                    sname = "";
                                    tempip = "";
                                    tempactiveName = "";
                                    if (ii1 >= 3) {

                                        tempactiveName = parts[ii1 - 1];
                                        tempip = parts[ii1 - 2];
                                        sname = serverLine.substring(0, serverLine.length() - tempactiveName.length() - tempip.length() - 6);
                                        // Each detail entry is a two-element list: server name,
                                        // then ip.
                                        ArrayList desc = new ArrayList();
                                        desc.add(sname);
                                        desc.add(tempip);

                                        if (tempactiveName != null) {
                                            tempactiveName = tempactiveName.trim();
                                            if (tempactiveName.equalsIgnoreCase("1")) {
                                                PVSActiveServers = PVSActiveServers + 1;
                                                activeServerslist.add(desc);
                                                ht_PVSServerActive_DD.put(siteName, activeServerslist);

                                            } else if (tempactiveName.equalsIgnoreCase("0")) {
                                                PVSInactiveServers = PVSInactiveServers + 1;
                                                inactiveServerslist.add(desc);
                                                ht_PVSServerInactive_DD.put(siteName, inactiveServerslist);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The order must match the measure list above computeMeasures and the count of
                    // 9 set in the constructor. The values are reported under the site name, so
                    // sites are told apart by name.
                    ArrayList msrDataAl = new ArrayList();
                    msrDataAl.add(new Double(PVSTotalServers));
                    msrDataAl.add(new Double(PVSActiveServers));
                    msrDataAl.add(new Double(PVSInactiveServers));

                    msrDataAl.add(new Double(numOFDevss));
                    msrDataAl.add(new Double(enabledDevice));
                    msrDataAl.add(new Double(disbaledDevice));

                    msrDataAl.add(new Double(TotalDisks));
                    msrDataAl.add(new Double(activeDisk));
                    msrDataAl.add(new Double(inactiveDisk));

                    addNewMeasure(siteName, msrDataAl);
                }

            } catch (Exception e) {
                // Any exception ends the site loop. Sites already passed to addNewMeasure stay
                // reported, and no error message is set.
                e.printStackTrace();
            }
        } else {

            // Reports the server-list command that produced no usable output; nothing else runs in
            // this case.
            errorMsg = "PVSSitesTest Failed to run. The command is  " + cmdStr;
            setErrorMessage(errorMsg);
        }
    }

    /**
     * Replaces the six tables with new empty ones rather than clearing them, so any caller still
     * holding the old tables keeps their contents.
     */
    @Override
    public void freeTest() {

        ht_PVSServerActive_DD = new Hashtable();
        ht_PVSServerInactive_DD = new Hashtable();

        ht_PVSDeviceActive_DD = new Hashtable();
        ht_PVSDeviceInactive_DD = new Hashtable();

        ht_PVSDiskActive_DD = new Hashtable();
        ht_PVSDiskInactive_DD = new Hashtable();

    }

    /**
     * Runs the command and returns the first element of the result as the list of output lines. A
     * null result, a result with fewer than two elements, or an empty first element gives null,
     * which callers treat as no data.
     */
    private ArrayList getMeasures(String cmdStr) {
        ArrayList results = EgUtilities.createInstance().getExecOutputLines(cmdStr);

        if (results == null || results.size() < 2) {
            return null;
        }

        ArrayList mainAl = (ArrayList) results.get(0);

        if (mainAl == null || mainAl.size() <= 0) {
            return null;
        }
        return mainAl;

    }

    /**
     * Sets mcli_path from the MCLI_path parameter. When that parameter is empty, none, default or
     * null, it uses a directory found by a registry lookup script instead. Found directories are
     * cached in a static table keyed by reportingName, so the script runs only until a path is
     * cached for that name.
     */
    private void setRealCmd() {

        String pathFound = "";
        String mcliDir = "";
        if (paramCmd == null || paramCmd.length() <= 0 || paramCmd.equalsIgnoreCase("none") || paramCmd.equalsIgnoreCase("default") || paramCmd.equalsIgnoreCase("null")) {
            // When meAgentless is false the path is looked up for reportingName directly; the
            // isPerfmon branch first needs a NetBIOS name from checkNbt.
            if (!meAgentless) {
                pathFound = (String) CitrixHomeHelper.citrixHomeHash.get(reportingName);
                if (pathFound == null) {
                    CitrixHomeHelper hh = new CitrixHomeHelper(reportingName, meAgentless);
                    hh.getPathFromRegistry("PvsMcliPath.vbs");
                    pathFound = (String) CitrixHomeHelper.citrixHomeHash.get(reportingName);

                    if (pathFound != null) {
                        mcliDir = pathFound;
                    }

                } else {
                    mcliDir = pathFound;
                }
            } else if (isPerfmon) {
                checkNbt();
                if (nbtName == null) {
                    errorMsg = "Failed to get the NETBios name for  " + reportingName;
                    setErrorMessage(errorMsg);
                    // Returns without touching mcli_path, so it keeps the value from the previous
                    // run, or stays empty on the first run.
                    return;
                }


                pathFound = (String) CitrixHomeHelper.citrixHomeHash.get(reportingName);
                if (pathFound == null) {
                    CitrixHomeHelper hh = new CitrixHomeHelper(nbtName, reportingName, isPerfmon);
                    hh.getPathFromRegistry("PvsMcliPath.vbs");
                    pathFound = (String) CitrixHomeHelper.citrixHomeHash.get(reportingName);
                    if (pathFound != null) {
                        mcliDir = pathFound;
                    }

                } else {
                    mcliDir = pathFound;
                }
            }
            // If no branch found a directory, mcliDir is empty and the path becomes a bare
            // \mcli.exe.
            mcli_path = mcliDir + "\\mcli.exe";
        } else {
            // A trailing slash or backslash is removed before \mcli.exe is appended; for C:\Tools\
            // the result is C:\Tools\mcli.exe. paramCmd itself is shortened, so each call removes
            // at most one trailing separator from the stored value.
            if (paramCmd.endsWith("\\") || paramCmd.endsWith("/")) {
                int tempLen = paramCmd.length() - 1;
                if (tempLen > 0) {
                    paramCmd = paramCmd.substring(0, tempLen);

                } else {
                    // Reached only when the parameter is a single separator character. lastIndexOf
                    // then finds nothing past index 0, so the value is left as it is.
                    tempLen = paramCmd.lastIndexOf("/");
                    if (tempLen > 0) {
                        paramCmd = paramCmd.substring(0, tempLen);
                    }
                }
            }
            mcli_path = paramCmd + "\\mcli.exe";

        }

    }

    /**
     * Runs one collection pass, with the command-line arguments as test parameters and an empty
     * task table.
     */
    public static void main(String args[]) {

        PVSSitesTest p = new PVSSitesTest(args);
        p.computeMeasures(new Hashtable());

    }
}
