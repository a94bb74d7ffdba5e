/*
 * Collects disk activity for each guest VM by running a main disk command and, where applicable, a
 * second "dd" command (iotop on Linux guests when enabled), then passes the output to an
 * OS-specific parser in VmgDiskActivityTestHelper. computeMeasuresFor is the per-guest entry point
 * and picks one of three ways to run commands: locally when the agent host is the guest itself,
 * through inside-view calls for WMI or TCP guests, or through VmHelper or EsxHelper depending on
 * whether esx is set. The static iotop_path and vm_without_iotop_lastupdated tables are shared by
 * every instance and are read and written only inside blocks locked on syncFlag. finishWork
 * publishes a copy of geoInfoHash to VmgGeoTestBase and starts a fresh table, freeTest clears the
 * per-run tables, and stopTest clears the iotop caches as well.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

public class VmgDiskActivityTest extends VmgTestBase
{
    /**
     * Maps a VM name to the raw lines of its second command, dd or iotop; an entry is replaced on
     * each run unless that run's output is null.
     */
    public Hashtable diskactivity_dd=new Hashtable();
    /**
     * Maps a VM name to the VmGuest object last passed to computeMeasuresFor.
     */
    public Hashtable vmGuests=new Hashtable();
    public Hashtable geoInfoHash=new Hashtable();
    /**
     * Maps a VM name to the full iotop command line that last produced output, so later runs skip
     * the probing sequence.
     */
    public static Hashtable iotop_path=new Hashtable();
    /**
     * Maps a VM name to the time in milliseconds of its last failed iotop probe, which holds back
     * the next probe for an hour.
     */
    public static Hashtable vm_without_iotop_lastupdated=new Hashtable();
    /**
     * Built with new String, so this is a separate object rather than the interned literal, and
     * the lock is private to this class; being static, all instances lock on the same object.
     */
    public static String syncFlag=new String("VmgDiskActivity");
    /**
     * Set from the use_sudo parameter; when true, probed iotop commands are prefixed with sudo.
     */
    public boolean isSudo=false;
    /**
     * Set from the use_iotop parameter; Linux guests get an iotop command as their second command
     * only when this is true.
     */
    public boolean useIOTop=false;

    public VmgDiskActivityTest(String args[])
    {
        super(args);
        // A missing parameter or any value other than true or yes, in any case, leaves the flag
        // false.
        String tmpStr=getValueForParam("use_sudo");
        if(tmpStr!=null&&(tmpStr.equalsIgnoreCase("true")||tmpStr.equalsIgnoreCase("yes"))) {
            isSudo=true;
        }else {
            isSudo=false;
        }

        tmpStr=getValueForParam("use_iotop");
        if(tmpStr!=null&&(tmpStr.equalsIgnoreCase("true")||tmpStr.equalsIgnoreCase("yes"))) {
            useIOTop=true;
        }else {
            useIOTop=false;
        }

        setMeasureCount(measureCount);
    }

    /**
     * Clears only the per-run tables; the static iotop caches survive until stopTest.
     */
    public void freeTest(){
        diskactivity_dd.clear();
        vmGuests.clear();
    }

    /**
     * Runs the commands for one guest, stores its second-command output in diskactivity_dd, and
     * parses the main output by operating-system code; a null guest is ignored.
     */
    public void computeMeasuresFor(VmGuest vmg) {
        if(vmg==null)
            return;
        String vmgName=vmg.getVmName();
        vmGuests.put(vmgName, vmg);
        CommandInfo vmgCommand=null;
        CommandInfo extracmd=null;
        CommandInfo cmdForLocalhost=null;
        CommandInfo ddCommand=null;
        ArrayList command_output = null;
        // Starts as an empty list rather than null, so a guest that runs no second command still
        // gets an empty entry in diskactivity_dd, replacing any earlier output.
        ArrayList command_output_dd_tmp = new ArrayList();
        String vmIp=vmg.getIpAddress();
        ArrayList command_output_extracmd = null;

        // The local path needs all of these: a Windows agent, a known agent IP list and guest IP,
        // a guest IP that is one of the agent's own addresses, and guest OS code 0.
        if (isMyOsWindows && (eGAgentIpAddressList != null && vmIp != null) &&
                eGAgentIpAddressList.contains(vmIp) &&
                vmg.isOperatingSystem(0))
        {
            cmdForLocalhost=VmCommands.getVmgDiskActivityTestCmdForLocalhost(vmg);
            ddCommand=VmCommands.getVmgDiskActivityTestDDCmdForLocalhost(vmg);
            // Both helpers are given the bare command string here, with no guest or host argument,
            // since the command runs on the agent machine itself.
            if(esx!=null) {
                VmHelper vmHelper=VmHelper.getVmHelper();
                command_output=vmHelper.getCommandOutput(cmdForLocalhost.getCommand());
                if(command_output!=null && command_output.size()>0) {
                    // The second command runs only after the main command has returned at least
                    // one line.
                    if(ddCommand!=null) {
                        command_output_dd_tmp=vmHelper.getCommandOutput(ddCommand.getCommand());
                    }
                }
            }else {
                EsxHelper esxHelper=EsxHelper.getEsxHelper();
                command_output=esxHelper.getCommandOutput(cmdForLocalhost.getCommand());
                if(command_output!=null && command_output.size()>0) {
                    if(ddCommand!=null) {
                        command_output_dd_tmp=esxHelper.getCommandOutput(ddCommand.getCommand());
                    }
                }
            }
        }else {
            vmgCommand=VmCommands.getVmgDiskActivityTestCommand(vmg);
            extracmd=VmCommands.getVmgDiskActivityTestExtraCommand(vmg);
            // A second command is chosen only for OS code 0, or for code 1 when useIOTop is set;
            // for every other guest ddCommand stays null and no second command runs.
            if(vmg.isOperatingSystem(0)) {
                ddCommand=VmCommands.getVmgDiskActivityTest_DDCommand(vmg);
            }else if(vmg.isOperatingSystem(1)&&useIOTop) {
                ddCommand=VmCommands.getVmgDiskActivityTest_DDCommand(vmg);
            }

            // For an OS code 0 guest reached over WMI or TCP, ddCommand was set just above, so the
            // second call always has a command to run.
            if((vmg.getInsideView().equalsIgnoreCase("wmi")||vmg.getInsideView().equalsIgnoreCase("tcp"))
                    && vmg.isOperatingSystem(0)) {
                command_output=getVmgTestResult(vmg,vmgCommand);
                if(command_output!=null && command_output.size()>0) {
                    command_output_dd_tmp=getVmgTestResult(vmg,ddCommand);
                }
            }else {
                if(esx!=null) {
                    VmHelper vmHelper=VmHelper.getVmHelper();
                    command_output=vmHelper.getCommandOutput(esx,vmg,vmgCommand);

                    // The extra command runs only for OS code 4 guests, and its output goes only
                    // to the AIX parser below.
                    if (vmg.isOperatingSystem(4)) {
                        command_output_extracmd=vmHelper.getCommandOutput(esx,vmg,extracmd);
                    }

                    if(command_output!=null && command_output.size()>0) {
                        if(ddCommand!=null) {
                            // With ddCommand non-null, this test is false only for OS code 0, so
                            // the plain branch below serves those guests and this branch serves
                            // Linux guests using iotop.
                            if(useIOTop&&(vmg.isOperatingSystem(1))) {
                                String iotopCommand=null;
                                long currTime=System.currentTimeMillis();
                                long lastTime=0;
                                // Reads both cached values under the shared lock; the probing that
                                // follows runs outside the lock so that slow remote commands do
                                // not block other guests.
                                synchronized(syncFlag) {
                                    Long lastTimeLong=(Long)vm_without_iotop_lastupdated.get(vmgName);
                                    if(lastTimeLong!=null)
                                        lastTime=lastTimeLong.longValue();
                                    iotopCommand=(String) iotop_path.get(vmgName);
                                }

                                // Example: a guest that has never failed has lastTime 0, so
                                // currTime minus lastTime is the whole current epoch time and the
                                // first probe runs; after a failure at time T, calls within an
                                // hour of T find neither a cached command nor a probe, and
                                // command_output_dd_tmp stays the initial empty list.
                                if(iotopCommand!=null&&(iotopCommand.length()>0)) {
                                    ddCommand.setCommand(iotopCommand);
                                    ddCommand.useShell(true);
                                    // A cached command is used as is: if it now returns nothing,
                                    // the empty or null result is taken without probing again.
                                    command_output_dd_tmp=vmHelper.getCommandOutput(esx,vmg,ddCommand);
                                }else if(currTime-lastTime>EgConfigInfo.msecPerHour) {
                                    // probe for iotop again only after an hour has passed since it was last not found

                                    if(isSudo) {

                                        // Probes /usr/bin first and falls back to /usr/sbin; an
                                        // empty or null result counts as failure, and only the
                                        // last attempt's output is kept.
                                        iotopCommand="sudo /usr/bin/iotop --batch -n 2";
                                        ddCommand.setCommand(iotopCommand);
                                        ddCommand.useShell(true);
                                        command_output_dd_tmp=vmHelper.getCommandOutput(esx,vmg,ddCommand);
                                        if(command_output_dd_tmp==null||command_output_dd_tmp.size()==0) {
                                            //iotop may be in /usr/sbin
                                            iotopCommand="sudo /usr/sbin/iotop --batch -n 2";
                                            ddCommand.setCommand(iotopCommand);
                                            ddCommand.useShell(true);
                                            command_output_dd_tmp=vmHelper.getCommandOutput(esx,vmg,ddCommand);
                                            if(command_output_dd_tmp==null||command_output_dd_tmp.size()==0) {
                                                //iotop not working
                                                iotopCommand=null;
                                                synchronized(syncFlag) {
                                                    // Records the failure time so no probe runs for this
                                                    // VM for the next hour. iotop_path is not written
                                                    // here because iotopCommand is now null.
                                                    vm_without_iotop_lastupdated.put(vmgName,new Long(currTime));
                                                }
                                            }
                                        }
                                    }else {
                                        //does iotop exists in /usr/bin
                                        iotopCommand="/usr/bin/iotop --batch -n 2";
                                        ddCommand.setCommand(iotopCommand);
                                        ddCommand.useShell(true);
                                        command_output_dd_tmp=vmHelper.getCommandOutput(esx,vmg,ddCommand);
                                        if(command_output_dd_tmp==null||command_output_dd_tmp.size()==0) {
                                            //iotop may be in /usr/sbin
                                            iotopCommand="/usr/sbin/iotop --batch -n 2";
                                            ddCommand.setCommand(iotopCommand);
                                            ddCommand.useShell(true);
                                            command_output_dd_tmp=vmHelper.getCommandOutput(esx,vmg,ddCommand);
                                            if(command_output_dd_tmp==null||command_output_dd_tmp.size()==0) {
                                                //iotop not working
                                                iotopCommand=null;
                                                synchronized(syncFlag) {
                                                    vm_without_iotop_lastupdated.put(vmgName,new Long(currTime));
                                                }
                                            }
                                        }
                                    }
                                }

                                // Reached with a non-null value either from the cache or from a
                                // probe that returned output, so only a working path is stored.
                                if(iotopCommand!=null) {
                                    synchronized(syncFlag) {
                                        iotop_path.put(vmgName,iotopCommand);
                                    }
                                }

                            }else {
                                // Only OS code 0 guests reach here, and they run their second
                                // command unchanged.
                                command_output_dd_tmp=vmHelper.getCommandOutput(esx,vmg,ddCommand);
                            }
                        }
                    }
                }else {
                    // Same flow as the esx branch above, but commands go through EsxHelper against
                    // esxi.
                    EsxHelper esxHelper=EsxHelper.getEsxHelper();
                    command_output=esxHelper.getCommandOutput(esxi,vmg,vmgCommand);

                    if (vmg.isOperatingSystem(4)) {
                        command_output_extracmd=esxHelper.getCommandOutput(esxi,vmg,extracmd);
                    }

                    if(command_output!=null && command_output.size()>0) {
                        if(ddCommand!=null) {
                            // The iotop cache lookup, hourly probe limit and path caching here
                            // follow the esx branch exactly, sharing the same static tables.
                            if(useIOTop&&(vmg.isOperatingSystem(1))) {
                                String iotopCommand=null;
                                long currTime=System.currentTimeMillis();
                                long lastTime=0;
                                synchronized(syncFlag) {
                                    Long lastTimeLong=(Long)vm_without_iotop_lastupdated.get(vmgName);
                                    if(lastTimeLong!=null)
                                        lastTime=lastTimeLong.longValue();
                                    iotopCommand=(String) iotop_path.get(vmgName);
                                }

                                if(iotopCommand!=null&&(iotopCommand.length()>0)) {
                                    ddCommand.setCommand(iotopCommand);
                                    ddCommand.useShell(true);
                                    command_output_dd_tmp=esxHelper.getCommandOutput(esxi,vmg,ddCommand);
                                }else if(currTime-lastTime>EgConfigInfo.msecPerHour) {
                                    // probe for iotop again only after an hour has passed since it was last not found

                                    if(isSudo) {

                                        iotopCommand="sudo /usr/bin/iotop --batch -n 2";
                                        ddCommand.setCommand(iotopCommand);
                                        ddCommand.useShell(true);
                                        command_output_dd_tmp=esxHelper.getCommandOutput(esxi,vmg,ddCommand);
                                        if(command_output_dd_tmp==null||command_output_dd_tmp.size()==0) {
                                            //iotop may be in /usr/sbin
                                            iotopCommand="sudo /usr/sbin/iotop --batch -n 2";
                                            ddCommand.setCommand(iotopCommand);
                                            ddCommand.useShell(true);
                                            command_output_dd_tmp=esxHelper.getCommandOutput(esxi,vmg,ddCommand);
                                            if(command_output_dd_tmp==null||command_output_dd_tmp.size()==0) {
                                                //iotop not working
                                                iotopCommand=null;
                                                synchronized(syncFlag) {
                                                    vm_without_iotop_lastupdated.put(vmgName,new Long(currTime));
                                                }
                                            }
                                        }
                                    }else {
                                        //does iotop exists in /usr/bin
                                        iotopCommand="/usr/bin/iotop --batch -n 2";
                                        ddCommand.setCommand(iotopCommand);
                                        ddCommand.useShell(true);
                                        command_output_dd_tmp=esxHelper.getCommandOutput(esxi,vmg,ddCommand);
                                        if(command_output_dd_tmp==null||command_output_dd_tmp.size()==0) {
                                            //iotop may be in /usr/sbin
                                            iotopCommand="/usr/sbin/iotop --batch -n 2";
                                            ddCommand.setCommand(iotopCommand);
                                            ddCommand.useShell(true);
                                            command_output_dd_tmp=esxHelper.getCommandOutput(esxi,vmg,ddCommand);
                                            if(command_output_dd_tmp==null||command_output_dd_tmp.size()==0) {
                                                //iotop not working
                                                iotopCommand=null;
                                                synchronized(syncFlag) {
                                                    vm_without_iotop_lastupdated.put(vmgName,new Long(currTime));
                                                }
                                            }
                                        }
                                    }
                                }

                                if(iotopCommand!=null) {
                                    synchronized(syncFlag) {
                                        iotop_path.put(vmgName,iotopCommand);
                                    }
                                }

                            }else {
                                command_output_dd_tmp=esxHelper.getCommandOutput(esxi,vmg,ddCommand);
                            }
                        }
                    }
                }
            }
        }

        // A null result leaves the guest's earlier entry in place, while an empty list overwrites
        // it.
        if(command_output_dd_tmp!=null) {
            diskactivity_dd.put(vmgName,command_output_dd_tmp);
        }

        // A fresh table for each guest, carrying the VmGuest under the key "vmg" for the parser.
        Hashtable vmgResults=new Hashtable();
        vmgResults.put("vmg",vmg);

        // The helper is built after diskactivity_dd has been updated for this guest, and it
        // receives this test as its argument.
        VmgDiskActivityTestHelper helper = new VmgDiskActivityTestHelper(this);


        // Guests whose OS code matches none of 0, 1, 2 or 4 are recorded in vmGuests and
        // diskactivity_dd but their main output is not parsed.
        if(vmg.isOperatingSystem(0)) {
            helper.parseWindowsOutput(command_output, vmgResults);
        }else if(vmg.isOperatingSystem(1)) {
            helper.parseLinuxOutput(command_output, vmgResults);
        }else if(vmg.isOperatingSystem(2)) {
            helper.parseSolarisOutput(command_output, vmgResults);
        } else if (vmg.isOperatingSystem(4)) {
        	helper.parseAixOutput(command_output, command_output_extracmd, vmgResults);
        }
        
    }

    
    /**
     * Always returns true and reads neither argument; output is parsed in computeMeasuresFor
     * instead.
     */
    public boolean parse(ArrayList CmdOutput, Hashtable parsedResults)
    {
        return true;
    }
    

    /**
     * Publishes this run's geo results under reportingName, together with the time they were
     * published.
     */
    public void finishWork() {
    	Hashtable results = new Hashtable();
    
    	// If geoInfoHash is null, an empty table is published in its place.
    	if (geoInfoHash != null) {
    		// Hashtable.clone copies the table but not its values, so the published map shares its
    		// value objects with the old table.
    		results = (Hashtable) geoInfoHash.clone();
    	}
    	
    	VmgGeoTestBase.diskMeasuresHash.put(reportingName, results);
    	VmgGeoTestBase.diskMeasuresLastUpdateTimeHash.put(reportingName, new Long(System.currentTimeMillis()));
        // Replaced rather than cleared, so the copy already published is not affected by the next
        // run.
        geoInfoHash=new Hashtable();
    }
 
    
    /**
     * Runs one pass from the command line, passing an empty table to computeMeasures.
     */
    public static void main(String args[]) {
        VmgDiskActivityTest test=new VmgDiskActivityTest(args);
        test.computeMeasures(new Hashtable());

    }

    /**
     * Clears the second-command output and both static iotop caches; vmGuests is not cleared here.
     */
    public void stopTest(){
        diskactivity_dd.clear();
        // These tables are static, so clearing them drops cached iotop paths and failure times for
        // every instance, and the next run probes every Linux guest again.
        iotop_path.clear();
        vm_without_iotop_lastupdated.clear();
    }
}
