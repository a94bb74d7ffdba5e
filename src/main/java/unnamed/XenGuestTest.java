/*
 * Turns per-VM guest metric lists into rows that are reported either per user grouping or per VM,
 * and stores a reduced free-disk-space table in vmgAppHash. The constructor reads the reporting
 * flags and the VM exclude patterns. computeMeasures then collects metrics, rebuilds registeredVm
 * and, when Report_By_User is set, regroups the getLoggedOnUsers table and emits either one summed
 * row per table key or one row per key and entry. Each VM consumed that way is removed from
 * registeredVm, so the later getNoUserLoginGuestDetails call reports only registered VMs not
 * already reported. noOfSessionDt is rebuilt during user reporting and is also reset by freeTest.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Uses inherited state and helpers from XenGuestTestBase: measureListTable, reportingName,
 * measureCount, esx, guestInfo, vmgAppHash, addNewMeasure, collectMetrics and isPatternMatch.
 */
public class XenGuestTest extends XenGuestTestBase {

	/**
	 * The constructor sets each of these four flags only when its parameter reads yes or true, in
	 * any letter case; any other value, or an absent parameter, leaves it false.
	 */
	private boolean reportByUser		= false;
	private boolean reportPoweredOs		= false;
	private boolean reportAvailability	= false;
	private boolean aggregateUserSession = false;
	/**
	 * Maps each reported row name to a table of VM name to OS name. It is replaced by freeTest and
	 * at the start of each user-reporting pass that has something to report, and it is public and
	 * holds the last such pass's entries.
	 */
	public Hashtable noOfSessionDt = null;
	/**
	 * Holds the registered VM names gathered at the start of each pass. Names are removed as their
	 * rows are emitted, so what remains is the set that getNoUserLoginGuestDetails may still
	 * report.
	 */
	private Vector registeredVm = new Vector();
	/**
	 * Holds exclude patterns, lower-cased and trimmed. It stays empty when exclude_vms is absent,
	 * empty or none, and isVmInExcludeList then matches nothing.
	 */
	ArrayList excludeVmList = new ArrayList();
	
	/**
	 * Reads configuration only; no metrics are collected until computeMeasures runs.
	 */
	public XenGuestTest(String[] paramList) {
		
		super(paramList);
		setMeasureCount(measureCount);
		isNewDynamicInfoTest = true;
		String temp = getValueForParam("Report_By_User");

		if(temp != null){
			if(temp.equalsIgnoreCase("yes") || temp.equalsIgnoreCase("true"))
				this.reportByUser = true;
		}
		 temp = getValueForParam("Report_Powered_Os");
		if(temp != null){
			if(temp.equalsIgnoreCase("yes") || temp.equalsIgnoreCase("true"))
				this.reportPoweredOs = true;
		}
		 temp = getValueForParam("Report_Powered_On");
		if(temp != null){
			if(temp.equalsIgnoreCase("yes") || temp.equalsIgnoreCase("true"))
				this.reportAvailability = true;
		}
		temp = getValueForParam("Aggregate_user_sessions");

		if(temp != null){
			if(temp.equalsIgnoreCase("yes") || temp.equalsIgnoreCase("true"))
				this.aggregateUserSession = true;
		}
		// Example: "Web1, DB1" becomes the patterns "web1" and "db1", and tokens equal to none are
		// dropped. The list reaches esx only in this branch.
		temp = getValueForParam("exclude_vms");
		if(temp != null && temp.length()>0 && !temp.equalsIgnoreCase("none")){
			 excludeVmList = new ArrayList();
			 StringTokenizer st = new StringTokenizer(temp, ",");
			 if(st.countTokens()>0){
				 while(st.hasMoreTokens()){
					 String s = st.nextToken();
					 if(s!=null && s.length()>0 && !s.equalsIgnoreCase("none")){
						 excludeVmList.add(s.toLowerCase().trim());
					 }
				 }
			 }
		 esx.setExcludeVms(excludeVmList);
		}
		esx.fromInsideView = true;
	}
	/**
	 * Replaces noOfSessionDt with an empty table, dropping the VM-to-OS entries of earlier passes.
	 */
	@Override
	public void freeTest(){
		noOfSessionDt = new Hashtable();
	}
	/**
	 * Any exception inside this method is printed and ends the pass without being rethrown. That
	 * includes a cast error, or an index error on a metric list that is too short.
	 */
	@Override
	public void computeMeasures(Hashtable thresholdProfile) {
		try{
			// A failed collection is only logged, and the pass continues with whatever
			// measureListTable holds.
			if (collectMetrics() == false) {
				System.out.println("[XenGuestTest] Error in getting metrics ");
			}
			// Without a GuestDetails table for this reportingName, the pass ends before any row is
			// reported. Hashtable.clone makes a shallow copy, and addToGuestInfo only reads the
			// lists in it.
			guestInfo = (Hashtable) measureListTable.get(reportingName + ":GuestDetails");
			if(guestInfo == null)
				return;
			else
				this.addToGuestInfo((Hashtable) guestInfo.clone());
			
			EsxHelper esxHelper = EsxHelper.getEsxHelper();
			// A null guest list ends the pass here, after vmgAppHash has already been updated.
			ArrayList vmGuests = esxHelper.getAllVmGuests(esx);
			Hashtable vmUserTable = new Hashtable();
			// registeredVm is rebuilt on every pass and holds each registered VM name once. With
			// no registered guests it stays empty, and getNoUserLoginGuestDetails then reports
			// nothing.
			registeredVm = new Vector();
				if (vmGuests == null)
					return;
				ArrayList regGuest = esxHelper.getRegisteredVmGuests(esx) ;
				if(regGuest != null && regGuest.size()!=0){
					int regSize = regGuest.size();
					for(int i=0;i<regSize;i++){
						VmGuest guest = (VmGuest) regGuest.get(i);
						String vmName = guest.getVmName();
						guest.getState();
						guest.getTemplateVmName();
						if(!registeredVm.contains(vmName))
							registeredVm.add(vmName);
					}
					
				}else
					registeredVm = new Vector();
				ArrayList dynamicDetails = new ArrayList(measureCount);
				for(int i=0;i<measureCount;i++)
					dynamicDetails.add(new Double(-5));
				// Without Report_By_User, every registered VM that is not excluded is reported
				// under its own name by getNoUserLoginGuestDetails.
				if (reportByUser == true) {
					Hashtable loggedOnUsers = esxHelper.getLoggedOnUsers(vmGuests, reportingName);
					if (loggedOnUsers != null && loggedOnUsers.size()>0) {
						Enumeration enum1 = loggedOnUsers.keys();
						// group the users by VM; a user seen on several distinct VMs is keyed by the user name itself
						while (enum1.hasMoreElements()) {
							
							String userName = (String) enum1.nextElement();
							ArrayList vmNames = (ArrayList) loggedOnUsers.get(userName);
							if(vmNames!=null && vmNames.size()>0){
								if(vmNames.size()==1 || isUniqueUser(vmNames))
								{
									for(int i=0;i<vmNames.size();i++){
										String vmName = (String)vmNames.get(i);
										// The list under each vmName gains a userName only once,
										// however often that pair repeats.
										if(!vmUserTable.containsKey(vmName)){
											ArrayList oldVms = new ArrayList();
											oldVms.add(userName);
											vmUserTable.put(vmName,oldVms);
										}else{
											ArrayList alreadyVms = (ArrayList)vmUserTable.get(vmName);
											if(!alreadyVms.contains(userName))
												alreadyVms.add(userName);
											vmUserTable.put(vmName,alreadyVms);
										}
									}
								}else{
									// Here the key and its only list element are the same string.
									// Both later branches check for this self-mapping: one sets
									// numSessions to -5, the other reports under the key alone.
									ArrayList uniqueVm = new ArrayList();
									uniqueVm.add(userName);
									vmUserTable.put(userName,uniqueVm);
								}
							}
						}
					}
						
					// Aggregate mode emits one row per table key, summing the metrics of every
					// entry in that key's list.
					if(aggregateUserSession == true)
					{
						if(vmUserTable!=null && vmUserTable.size()>0)
						{
							Enumeration users  = vmUserTable.keys();
							// noOfSessionDt is only replaced when vmUserTable has keys; otherwise
							// the previous table is kept.
							noOfSessionDt = new Hashtable();
							while(users.hasMoreElements())
							{
								String userName = (String)users.nextElement();
								// Every value starts at -5, which the code treats as no value.
								// Each sum below ignores negative inputs, so a total that never
								// receives a non-negative input is emitted as -5.
								double multi_vm = -5;
												
								double cpuusage = -5;
								double memoryusage = -5;
								double diskspaceusage = -5;
								double avgdiskio0 = -5;
								double avgdiskio1 = -5;
								double avgdiskLatency0 = -5;
								double avgdiskLatency1 = -5;
								double avgdiskio = -5;
								double disklatency = -5;
								double networkio0 = -5;
								double networkio1 = -5;
								double networkio = -5;
								
								double avgCpu  =  -5;
								double maxCpu  =  -5;
								double totalMemory = -5;
								double usedMemory = -5;
								double freeMemory = -5;
								double totalDiskSpace  = -5;
								double usedDiskSpace   = -5;
								double freeDiskSpace   = -5;
								double totalCapacity   = -5;
								double avgDiskIOWrite  = -5;
								double avgDiskLatencyWrite = -5;
								double maxDiskLatency  = -5;
								double avgdiskLatencyTotal = -5;
								double diskioLatencyTotal = -5;
								
								ArrayList aggVM = (ArrayList)vmUserTable.get(userName);
								// numSessions starts as the full list size, counted before
								// excluded entries are skipped. It becomes -5 below when an entry
								// equals the key.
								double numSessions = aggVM.size();
							
								for(int i=0;i<aggVM.size();i++){
									String vmName = (String)aggVM.get(i);
									if(vmName!=null)
									{
										// An excluded entry adds nothing: no OS entry, no metrics,
										// and it is not removed from registeredVm.
										if(isVmInExcludeList(vmName)){
											System.out.println("XenGuestTest "+reportingName+" vmName  "+vmName+"\tin exclude list so continue ");
											continue;
										}
										// This is true in the self-mapped case from the grouping
										// step, where the key and its sole entry are the same
										// string.
										if(userName.equalsIgnoreCase(vmName)){
											numSessions = -5;
										}
										String osName = "";
										if(vmGuests!=null && vmGuests.size()>0){
											// Every guest is scanned and osName is reset for each
											// one, so only a guest whose name matches vmName,
											// ignoring case, changes noOfSessionDt or the row
											// name.
											for(int j=0;j<vmGuests.size();j++){
												VmGuest guest = (VmGuest)vmGuests.get(j);
												osName = "";
												boolean isDesktopOS = false;
												VmGuestOsInfo gInfo = guest.getOsInfo();
												if(gInfo!=null){
													osName = gInfo.getOsName();
													isDesktopOS = gInfo.getDesktopExperienceEnabled();
												}
												
												if(guest.getVmName().equalsIgnoreCase(vmName))
												{
													// When this global switch is on and the matched
													// guest is neither a desktop OS by name nor has
													// desktop experience enabled, the row is renamed to
													// the VM name with multi_vm 1 and numSessions -5.
													// The break then skips the OS entry, and the new
													// userName also applies to later entries of the same
													// list.
													if(EgMainAgent.isReportVmWithoutUserName){
													
													if(!isDesktopOperatingSystem(osName) && !isDesktopOS){
														numSessions = -5;
														multi_vm = 1;
														userName = vmName;
														break;
													}
												}
													// An empty OS name is stored as N/A. Entries
													// accumulate under the row name, so one name can map
													// to several VMs.
													if(osName.length()==0)
														osName = "N/A";
													
													if(!noOfSessionDt.containsKey(userName)){//for the first time
														Hashtable oldValues = new Hashtable();
														oldValues.put(vmName, osName);
														noOfSessionDt.put(userName, oldValues);
													}else{//duplicates
														Hashtable oldValues = (Hashtable)noOfSessionDt.get(userName);
														oldValues.put(vmName, osName);
														noOfSessionDt.put(userName, oldValues);
													}
												} 
											}
										}
										
										
										ArrayList vmMeasures = new ArrayList() ;
								
										// Metrics are added only when guestInfo has a list under
										// exactly this name; this lookup is case-sensitive, unlike
										// the guest match above. Indexes 1 to 18 and 20 to 25 are
										// read, so a list shorter than 26 elements throws, and the
										// outer catch ends the pass.
										if(guestInfo !=null && guestInfo.containsKey(vmName))
										{
											vmMeasures = (ArrayList)guestInfo.get(vmName);
											if(vmMeasures!=null && vmMeasures.size()>0){
												double vmCpuusage      = (Double)vmMeasures.get(1);
												double vmMemoryusage = (Double)vmMeasures.get(2);
												double vmDiskspaceusage = (Double)vmMeasures.get(3);
												double vmAvgdiskio0 =  (Double)vmMeasures.get(4);
												double vmAvgdiskio1 =  (Double)vmMeasures.get(5);
												double vmAvgdiskLatency0 =  (Double)vmMeasures.get(6);
												double vmAvgdiskLatency1 =  (Double)vmMeasures.get(7);
												double vmAvgdiskio  =  (Double)vmMeasures.get(8);
												double vmDisklatency=  (Double)vmMeasures.get(9);
												double vmNetworkio0 =  (Double)vmMeasures.get(10);
												double vmNetworkio1 =  (Double)vmMeasures.get(11);
												double vmNetworkio  =  (Double)vmMeasures.get(12);
												double vmAvgCpu     =  (Double)vmMeasures.get(13);
												double vmMaxCpu     =  (Double)vmMeasures.get(14);
												double vmTotalMemory=  (Double)vmMeasures.get(15);
												double vmUsedMemory =  (Double)vmMeasures.get(16);
												double vmFreeMemory =  (Double)vmMeasures.get(17);
												double vmTotalDiskSpace =  (Double)vmMeasures.get(18);
												double vmUsedDiskSpace  =  (Double)vmMeasures.get(20);
												double vmFreeDiskSpace  =  (Double)vmMeasures.get(21);
												double vmTotalCapacity  =  (Double)vmMeasures.get(22);
												double vmAvgDiskIOWrite =  (Double)vmMeasures.get(23);
												double vmAvgDiskLatencyWrite =  (Double)vmMeasures.get(24);
												double vmMaxDiskLatency  =  (Double)vmMeasures.get(25);
												
												// Every metric follows the same rule: a non-negative
												// value replaces a -5 total or is added to a
												// non-negative one, and a negative value is ignored.
												// Example for CPU over three entries: starting at
												// -5, a value of 30 gives 30, a value of -5 keeps
												// 30, and a value of 20 gives 50.
												if(cpuusage>=0 && vmCpuusage >= 0){
													cpuusage = cpuusage+vmCpuusage;
												}else if(vmCpuusage >= 0)
													cpuusage = vmCpuusage;

												if(memoryusage>=0 && vmMemoryusage >= 0){
													memoryusage = memoryusage+vmMemoryusage;
												}else if(vmMemoryusage >= 0)
													memoryusage = vmMemoryusage;

												if(diskspaceusage >= 0 && vmDiskspaceusage >= 0){
													diskspaceusage = diskspaceusage+vmDiskspaceusage;
												}else if(vmDiskspaceusage >= 0)
													diskspaceusage = vmDiskspaceusage;

												if(avgdiskio0 >= 0 && vmAvgdiskio0 >= 0){
													avgdiskio0 = avgdiskio0+ vmAvgdiskio0;
												}else if(vmAvgdiskio0 >= 0)
													avgdiskio0 = vmAvgdiskio0;

												if(avgdiskio1 >= 0 && vmAvgdiskio1 >= 0){
													avgdiskio1 = avgdiskio1+ vmAvgdiskio1;
												}else if(vmAvgdiskio1 >= 0)
													avgdiskio1 = vmAvgdiskio1;

												if(avgdiskLatency0 >= 0 && vmAvgdiskLatency0 >= 0){
													avgdiskLatency0 = avgdiskLatency0+ vmAvgdiskLatency0;
												}else if(vmAvgdiskLatency0 >= 0)
													avgdiskLatency0 = vmAvgdiskLatency0;

												if(avgdiskLatency1 >= 0 && vmAvgdiskLatency1 >= 0){
													avgdiskLatency1 = avgdiskLatency1+ vmAvgdiskLatency1;
												}else if(vmAvgdiskLatency1 >= 0)
													avgdiskLatency1 = vmAvgdiskLatency1;

												if(avgdiskio >= 0 && vmAvgdiskio >= 0){
													avgdiskio = avgdiskio+ vmAvgdiskio;
												}else if(vmAvgdiskio >= 0)
													avgdiskio = vmAvgdiskio;

												if(disklatency >= 0 && vmDisklatency >= 0){
													disklatency = disklatency+ vmDisklatency;
												}else if(vmDisklatency >= 0)
													disklatency = vmDisklatency;

												if(networkio0 >= 0 && vmNetworkio0 >= 0){
													networkio0 = networkio0+ vmNetworkio0;
												}else if(vmNetworkio0 >= 0)
													networkio0 = vmNetworkio0;

												if(networkio1 >= 0 && vmNetworkio1 >= 0){
													networkio1 = networkio1+ vmNetworkio1;
												}else if(vmNetworkio1 >= 0)
													networkio1 = vmNetworkio1;

												if(networkio >= 0 && vmNetworkio >= 0){
													networkio = networkio+ vmNetworkio;
												}else if(vmNetworkio >= 0)
													networkio = vmNetworkio;

												if(avgCpu >= 0 && vmAvgCpu >= 0){
													avgCpu = avgCpu+ vmAvgCpu;
												}else if(vmAvgCpu >= 0)
													avgCpu = vmAvgCpu;

												if(maxCpu >= 0 && vmMaxCpu >= 0){
													maxCpu = maxCpu+ vmMaxCpu;
												}else if(vmMaxCpu >= 0)
													maxCpu = vmMaxCpu;

												if(totalMemory >= 0 && vmTotalMemory >= 0){
													totalMemory = totalMemory+ vmTotalMemory;
												}else if(vmTotalMemory >= 0)
													totalMemory = vmTotalMemory;

												if(usedMemory >= 0 && vmUsedMemory >= 0){
													usedMemory = usedMemory+ vmUsedMemory;
												}else if(vmUsedMemory >= 0)
													usedMemory = vmUsedMemory;

												if(freeMemory >= 0 && vmFreeMemory >= 0){
													freeMemory = freeMemory+ vmFreeMemory;
												}else if(vmFreeMemory >= 0)
													freeMemory = vmFreeMemory;

												if(totalDiskSpace >= 0 && vmTotalDiskSpace >= 0){
													totalDiskSpace = totalDiskSpace+ vmTotalDiskSpace;
												}else if(vmTotalDiskSpace >= 0)
													totalDiskSpace = vmTotalDiskSpace;

												if(usedDiskSpace >= 0 && vmUsedDiskSpace >= 0){
													usedDiskSpace = usedDiskSpace+ vmUsedDiskSpace;
												}else if(vmUsedDiskSpace >= 0)
													usedDiskSpace = vmUsedDiskSpace;

												if(freeDiskSpace >= 0 && vmFreeDiskSpace >= 0){
													freeDiskSpace = freeDiskSpace+ vmFreeDiskSpace;
												}else if(vmFreeDiskSpace >= 0)
													freeDiskSpace = vmFreeDiskSpace;

												if(totalCapacity >= 0 && vmTotalCapacity >= 0){
													totalCapacity = totalCapacity+ vmTotalCapacity;
												}else if(vmTotalCapacity >= 0)
													totalCapacity = vmTotalCapacity;

												if(avgDiskIOWrite >= 0 && vmAvgDiskIOWrite >= 0){
													avgDiskIOWrite = avgDiskIOWrite+ vmAvgDiskIOWrite;
												}else if(vmAvgDiskIOWrite >= 0)
													avgDiskIOWrite = vmAvgDiskIOWrite;

												if(avgDiskLatencyWrite >= 0 && vmAvgDiskLatencyWrite >= 0){
													avgDiskLatencyWrite = avgDiskLatencyWrite+ vmAvgDiskLatencyWrite;
												}else if(vmAvgDiskLatencyWrite >= 0)
													avgDiskLatencyWrite = vmAvgDiskLatencyWrite;

												if(maxDiskLatency >= 0 && vmMaxDiskLatency >= 0){
													maxDiskLatency = maxDiskLatency+ vmMaxDiskLatency;
												}else if(vmMaxDiskLatency >= 0)
													maxDiskLatency = vmMaxDiskLatency;
													
											}//isEmpty
										}//has user name
										
										// Removing the matched name here keeps
										// getNoUserLoginGuestDetails from reporting the same VM
										// again. The comparison ignores case, and only the first
										// match is removed.
										if(registeredVm!= null && registeredVm.size()>0){
											for(int j=0;j<registeredVm.size();j++){
												String vm = (String)registeredVm.get(j);
												if(vm.equalsIgnoreCase(vmName)){
													registeredVm.removeElement(vm);
													break;
												}
											}
										}
									}// vm has no name
								}
								// A network value of zero or below is reported as -5, the same as
								// no value.
								if(networkio0 <=0 )
									networkio0 = -5;
								// The row always starts with multi_vm followed by the ten summed
								// disk, CPU, memory and network values; further groups are
								// appended according to measureCount.
								ArrayList userAggDetails = new ArrayList();
								userAggDetails.add(new Double(multi_vm));
								userAggDetails.add(new Double(cpuusage));
								userAggDetails.add(new Double(memoryusage));
								userAggDetails.add(new Double(diskspaceusage));
								userAggDetails.add(new Double(avgdiskio0));
								userAggDetails.add(new Double(avgdiskio1));
								userAggDetails.add(new Double(avgdiskLatency0));
								userAggDetails.add(new Double(avgdiskLatency1));
								userAggDetails.add(new Double(avgdiskio));
								userAggDetails.add(new Double(disklatency));
								userAggDetails.add(new Double(networkio0));
								// The nested tiers add 2, 3, 6 and 6 values. measureCount below 12
								// gives rows of 11 values, 12 to 14 gives 13, 15 or 16 gives 16,
								// 17 to 22 gives 22, and above 22 gives 28.
								if(measureCount>=12){
									userAggDetails.add(new Double(numSessions));
									userAggDetails.add(new Double(networkio1));
								if(measureCount>=15){
									// A derived total needs both parts non-negative: latencies of
									// 4 and 6 give 10, while 4 and -5 leave -5.
									if(avgdiskLatency0 >= 0 && avgdiskLatency1 >= 0)
										avgdiskLatencyTotal = avgdiskLatency0 + avgdiskLatency1;
									userAggDetails.add(new Double(avgdiskLatencyTotal));
									if(avgdiskio >= 0 && disklatency >= 0)
										diskioLatencyTotal = avgdiskio + disklatency;
									userAggDetails.add(new Double(diskioLatencyTotal));
									userAggDetails.add(new Double(networkio));
								if(measureCount>16){
									userAggDetails.add(new Double(avgCpu));
									userAggDetails.add(new Double(maxCpu));
									userAggDetails.add(new Double(totalMemory));
									userAggDetails.add(new Double(usedMemory));
									userAggDetails.add(new Double(freeMemory));
									userAggDetails.add(new Double(totalDiskSpace));
								if(measureCount>22){	
									userAggDetails.add(new Double(usedDiskSpace));
									userAggDetails.add(new Double(freeDiskSpace));
									userAggDetails.add(new Double(totalCapacity));
									userAggDetails.add(new Double(avgDiskIOWrite));
									userAggDetails.add(new Double(avgDiskLatencyWrite));
									userAggDetails.add(new Double(maxDiskLatency));
							}}}}

								// Each key yields one row. It is named by the key, or by the last
								// matched VM name when the non-desktop override has fired.
								addNewMeasure(userName,userAggDetails);
							}
						}
						// Registered VMs not consumed above are then reported as plain VM rows.
						if(reportPoweredOs){
							getNoUserLoginGuestDetails(guestInfo);
						}
					}
						else{ 
							// Per-entry mode emits one row for each key and listed entry that has
							// metrics in guestInfo.
							if(vmUserTable!=null && vmUserTable.size()>0)
							{
								Enumeration users  = vmUserTable.keys();
								noOfSessionDt = new Hashtable();
								while(users.hasMoreElements())
								{
									String userName = (String)users.nextElement();
									ArrayList aggVM = (ArrayList)vmUserTable.get(userName);
									double multi_vm = -5;
									for(int i=0;i<aggVM.size();i++){
										String vmName = (String)aggVM.get(i);
										if(vmName!=null)
										{
											if(isVmInExcludeList(vmName)){
												System.out.println("XenGuestTest "+reportingName+" vmName  "+vmName+"\tin exclude list so continue ");
												continue;
											}
											String value = "";
											String noUsername = "";
											// In the self-mapped case the row is named by the key
											// alone, with multi_vm -5. Otherwise the name joins
											// key and entry, so key A and entry B give A_on_B,
											// with multi_vm 1.
											if(userName.equalsIgnoreCase((String)aggVM.get(0))){
												multi_vm = -5;
												noUsername = userName;
											}
											else
											{
												multi_vm = 1;
												noUsername = userName+"_on_"+vmName;
											}
											String osName = "";
											if(vmGuests!=null && vmGuests.size()>0){
												for(int j=0;j<vmGuests.size();j++){
													VmGuest guest = (VmGuest)vmGuests.get(j);
													osName = "";
													boolean isDesktopOS = false;
													VmGuestOsInfo gInfo = guest.getOsInfo();
													if(gInfo!=null){
														osName = gInfo.getOsName();
														isDesktopOS = gInfo.getDesktopExperienceEnabled();
													}
													
													if(guest.getVmName().equalsIgnoreCase(vmName))
													{
														// This is the same non-desktop override as in the
														// aggregate branch, but it renames only this entry's
														// row, because noUsername is recomputed for each
														// entry.
														if(EgMainAgent.isReportVmWithoutUserName){
														
														if(!isDesktopOperatingSystem(osName) && !isDesktopOS){
															multi_vm = -5;
															noUsername = vmName;
															break;
														}
													}
														if(osName.length()==0)
															osName = "N/A";
														
														if(!noOfSessionDt.containsKey(noUsername)){//for the first time
															Hashtable oldValues = new Hashtable();
															oldValues.put(vmName, osName);
															noOfSessionDt.put(noUsername, oldValues);
														}else{//duplicates
															Hashtable oldValues = (Hashtable)noOfSessionDt.get(noUsername);
															oldValues.put(vmName, osName);
															noOfSessionDt.put(noUsername, oldValues);
														}
													} 
												}
											}
											ArrayList vmMeasures = new ArrayList() ;
											
											double availability = -5;
											double cpuusage = -5;
											double memoryusage = -5;
											double diskspaceusage = -5;
											double avgdiskio0 = -5;
											double avgdiskio1 = -5;
											double avgdiskLatency0 = -5;
											double avgdiskLatency1 = -5;
											double avgdiskio = -5;
											double disklatency = -5;
											double networkio0 = -5;
											double networkio1 = -5;
											double networkio = -5;
											
											double avgCpu  =  -5;
											double maxCpu  =  -5;
											double totalMemory = -5;
											double usedMemory = -5;
											double freeMemory = -5;
											double totalDiskSpace  = -5;
											double usedDiskSpace   = -5;
											double freeDiskSpace   = -5;
											double totalCapacity   = -5;
											double avgDiskIOWrite  = -5;
											double avgDiskLatencyWrite = -5;
											double maxDiskLatency  = -5;
											double avgdiskLatencyTotal = -5;
											double diskioLatencyTotal = -5;
											
											
											// Unlike the aggregate branch, this row copies one
											// VM's values as they are, with element 0 as
											// availability and multi_vm at position 11 in place of
											// a session count.
											if(guestInfo !=null && guestInfo.containsKey(vmName))
											{
												vmMeasures = (ArrayList)guestInfo.get(vmName);
												if(vmMeasures!=null && vmMeasures.size()>0){
													availability  = (Double)vmMeasures.get(0);
													cpuusage      = (Double)vmMeasures.get(1);
													memoryusage = (Double)vmMeasures.get(2);
													diskspaceusage = (Double)vmMeasures.get(3);
													avgdiskio0 =  (Double)vmMeasures.get(4);
													avgdiskio1 =  (Double)vmMeasures.get(5);
													avgdiskLatency0 =  (Double)vmMeasures.get(6);
													avgdiskLatency1 =  (Double)vmMeasures.get(7);
													avgdiskio  =  (Double)vmMeasures.get(8);
													disklatency=  (Double)vmMeasures.get(9);
													networkio0 =  (Double)vmMeasures.get(10);
													networkio1 =  (Double)vmMeasures.get(11);
													networkio  =  (Double)vmMeasures.get(12);
													avgCpu     =  (Double)vmMeasures.get(13);
													maxCpu     =  (Double)vmMeasures.get(14);
													totalMemory=  (Double)vmMeasures.get(15);
													usedMemory =  (Double)vmMeasures.get(16);
													freeMemory =  (Double)vmMeasures.get(17);
													totalDiskSpace =  (Double)vmMeasures.get(18);
													usedDiskSpace  =  (Double)vmMeasures.get(20);
													freeDiskSpace  =  (Double)vmMeasures.get(21);
													totalCapacity  =  (Double)vmMeasures.get(22);
													avgDiskIOWrite =  (Double)vmMeasures.get(23);
													avgDiskLatencyWrite =  (Double)vmMeasures.get(24);
													maxDiskLatency  =  (Double)vmMeasures.get(25);
													// A network value of zero or below is reported as
													// -5, as in the aggregate rows.
													if(networkio0 <= 0)
														networkio0 = -5;
													
													ArrayList dynamicDetails1 = new ArrayList();
													dynamicDetails1.add(new Double(availability));
													dynamicDetails1.add(new Double(cpuusage));
													dynamicDetails1.add(new Double(memoryusage));
													dynamicDetails1.add(new Double(diskspaceusage));
													dynamicDetails1.add(new Double(avgdiskio0));
													dynamicDetails1.add(new Double(avgdiskio1));
													dynamicDetails1.add(new Double(avgdiskLatency0));
													dynamicDetails1.add(new Double(avgdiskLatency1));
													dynamicDetails1.add(new Double(avgdiskio));
													dynamicDetails1.add(new Double(disklatency));
													dynamicDetails1.add(new Double(networkio0));
													if(measureCount>=12){
														dynamicDetails1.add(new Double(multi_vm));
														dynamicDetails1.add(new Double(networkio1));
													if(measureCount>=15){
														if(avgdiskLatency0 >= 0 && avgdiskLatency1 >= 0)
															avgdiskLatencyTotal = avgdiskLatency0 + avgdiskLatency1;
														dynamicDetails1.add(new Double(avgdiskLatencyTotal));
														if(avgdiskio >= 0 && disklatency >= 0)
															diskioLatencyTotal = avgdiskio + disklatency;
														dynamicDetails1.add(new Double(diskioLatencyTotal));
														dynamicDetails1.add(new Double(networkio));
													if(measureCount>16){
														dynamicDetails1.add(new Double(avgCpu));
														dynamicDetails1.add(new Double(maxCpu));
														dynamicDetails1.add(new Double(totalMemory));
														dynamicDetails1.add(new Double(usedMemory));
														dynamicDetails1.add(new Double(freeMemory));
														dynamicDetails1.add(new Double(totalDiskSpace));
													if(measureCount>22){	
														dynamicDetails1.add(new Double(usedDiskSpace));
														dynamicDetails1.add(new Double(freeDiskSpace));
														dynamicDetails1.add(new Double(totalCapacity));
														dynamicDetails1.add(new Double(avgDiskIOWrite));
														dynamicDetails1.add(new Double(avgDiskLatencyWrite));
														dynamicDetails1.add(new Double(maxDiskLatency));
												}}}}
													// The VM leaves registeredVm only when a row was
													// emitted for it here.
													addNewMeasure(noUsername,dynamicDetails1);
													if(registeredVm!= null && registeredVm.size()>0){
														for(int j=0;j<registeredVm.size();j++){
															String vm = (String)registeredVm.get(j);
															if(vm.equalsIgnoreCase(vmName)){
																registeredVm.removeElement(vm);
																break;
															}
														}
													}
													
												}//isEmpty
											}//has user name
										}// vm has no name
									}
								}
								
							}
							if(reportPoweredOs){
								getNoUserLoginGuestDetails(guestInfo);
							}
						}
					}else{
						getNoUserLoginGuestDetails(guestInfo);
					}
		}catch(Exception e){
			e.printStackTrace();
		}

		
	}

	/**
	 * Reports, under its own VM name, each guestInfo VM that is not excluded, is still in
	 * registeredVm and has a non-empty list, then removes it from registeredVm. The membership
	 * test uses contains, which is case-sensitive, while the removal ignores case. A registered VM
	 * with no list in guestInfo yields no row.
	 */
	void getNoUserLoginGuestDetails(Hashtable guestInfo){
		Enumeration vmList = guestInfo.keys();
		while(vmList.hasMoreElements()){
			String vmName = (String)vmList.nextElement();
			if(isVmInExcludeList(vmName)){
				System.out.println("XenGuestTest "+reportingName+" vmName  "+vmName+"\tin exclude list so continue ");
				continue;
			}
			
			if(registeredVm!=null && registeredVm.contains(vmName)){
				ArrayList vmInfo = (ArrayList)guestInfo.get(vmName);
				if(vmInfo!=null && vmInfo.size()>0){
					
					double cpuusage = -5;
					double memoryusage = -5;
					double diskspaceusage = -5;
					double avgdiskio0 = -5;
					double avgdiskio1 = -5;
					double avgdiskLatency0 = -5;
					double avgdiskLatency1 = -5;
					double avgdiskio = -5;
					double disklatency = -5;
					double networkio0 = -5;
					double networkio1 = -5;
					double networkio = -5;
					
					double avgCpu  =  -5;
					double maxCpu  =  -5;
					double totalMemory = -5;
					double usedMemory = -5;
					double freeMemory = -5;
					double totalDiskSpace  = -5;
					double usedDiskSpace   = -5;
					double freeDiskSpace   = -5;
					double totalCapacity   = -5;
					double avgDiskIOWrite  = -5;
					double avgDiskLatencyWrite = -5;
					double maxDiskLatency  = -5;
					double avgdiskLatencyTotal = -5;
					double diskioLatencyTotal = -5;
					double memUtilization = -5;
					
					double availability = -5;
					
					// Availability is 1 only when element 0 is exactly 1. Any other value gives 0
					// when Report_Powered_On is set and -5 otherwise, so an element 0 of 0 with
					// the flag off is emitted as -5.
					if(((Double)vmInfo.get(0)).doubleValue() == 1){
						availability = 1;
					}else if(reportAvailability){
						availability = 0;
					}else{
						availability = -5;
					}
					// These reads share the precondition of the other branches: each list needs at
					// least 26 elements, or the exception ends the caller's pass.
					cpuusage      = (Double)vmInfo.get(1);
					memoryusage   = (Double)vmInfo.get(2);
					diskspaceusage = (Double)vmInfo.get(3);
					avgdiskio0    =  (Double)vmInfo.get(4);
					avgdiskio1    =  (Double)vmInfo.get(5);
					avgdiskLatency0 =  (Double)vmInfo.get(6);
					avgdiskLatency1 =  (Double)vmInfo.get(7);
					avgdiskio     =  (Double)vmInfo.get(8);
					disklatency   =  (Double)vmInfo.get(9);
					networkio0    =  (Double)vmInfo.get(10);
					networkio1    =  (Double)vmInfo.get(11);
					networkio     =  (Double)vmInfo.get(12);
					avgCpu        =  (Double)vmInfo.get(13);
					maxCpu        =  (Double)vmInfo.get(14);
					totalMemory   =  (Double)vmInfo.get(15);
					usedMemory    =  (Double)vmInfo.get(16);
					freeMemory    =  (Double)vmInfo.get(17);
					totalDiskSpace =  (Double)vmInfo.get(18);
					usedDiskSpace  =  (Double)vmInfo.get(20);
					freeDiskSpace  =  (Double)vmInfo.get(21);
					totalCapacity  =  (Double)vmInfo.get(22);
					avgDiskIOWrite =  (Double)vmInfo.get(23);
					avgDiskLatencyWrite =  (Double)vmInfo.get(24);
					maxDiskLatency  =  (Double)vmInfo.get(25);
					
					if(networkio0 <= 0)
						networkio0 = -5;
					ArrayList dynamicDetails = new ArrayList();
					dynamicDetails.add(new Double(availability));
					dynamicDetails.add(new Double(cpuusage));
					dynamicDetails.add(new Double(memoryusage));
					dynamicDetails.add(new Double(diskspaceusage));
					dynamicDetails.add(new Double(avgdiskio0));
					dynamicDetails.add(new Double(avgdiskio1));
					dynamicDetails.add(new Double(avgdiskLatency0));
					dynamicDetails.add(new Double(avgdiskLatency1));
					dynamicDetails.add(new Double(avgdiskio));
					dynamicDetails.add(new Double(disklatency));
					dynamicDetails.add(new Double(networkio0));
					if(measureCount>=12){
						// In these rows position 11 is always -5, because memUtilization is never
						// assigned.
						dynamicDetails.add(new Double(memUtilization));
						dynamicDetails.add(new Double(networkio1));
					if(measureCount>=15){
						if(avgdiskLatency0 >= 0 && avgdiskLatency1 >= 0)
							avgdiskLatencyTotal = avgdiskLatency0 + avgdiskLatency1;
						dynamicDetails.add(new Double(avgdiskLatencyTotal));
						if(avgdiskio >= 0 && disklatency >= 0)
							diskioLatencyTotal = avgdiskio + disklatency;
						dynamicDetails.add(new Double(diskioLatencyTotal));
						dynamicDetails.add(new Double(networkio));
					if(measureCount>16){
						dynamicDetails.add(new Double(avgCpu));
						dynamicDetails.add(new Double(maxCpu));
						dynamicDetails.add(new Double(totalMemory));
						dynamicDetails.add(new Double(usedMemory));
						dynamicDetails.add(new Double(freeMemory));
						dynamicDetails.add(new Double(totalDiskSpace));
					if(measureCount>22){	
						dynamicDetails.add(new Double(usedDiskSpace));
						dynamicDetails.add(new Double(freeDiskSpace));
						dynamicDetails.add(new Double(totalCapacity));
						dynamicDetails.add(new Double(avgDiskIOWrite));
						dynamicDetails.add(new Double(avgDiskLatencyWrite));
						dynamicDetails.add(new Double(maxDiskLatency));
				}}}}
					addNewMeasure(vmName,dynamicDetails);
					if(registeredVm!= null && registeredVm.size()>0){
						for(int j=0;j<registeredVm.size();j++){
							String vm = (String)registeredVm.get(j);
							if(vm.equalsIgnoreCase(vmName)){
								registeredVm.removeElement(vm);
								break;
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Returns true for null, for a list of zero or one element, or when every element equals the
	 * first under case-sensitive equals. For example, [x, x] gives true and [x, y] gives false.
	 */
	private boolean isUniqueUser(ArrayList al){
		if(al!=null && al.size()>1){
			ArrayList newVm = new ArrayList();
			for(int i=0;i<al.size();i++){
				String vm = (String)al.get(i);
				if(!newVm.contains(vm))
					newVm.add(vm);
			}
			if(newVm.size()<=1)
				return true;
			else
				return false;
		}else
			return true;
	
	}
	
	/**
	 * Builds a two-value list for each guest and stores the table in vmgAppHash under
	 * reportingName, replacing that key's earlier table. A null or empty input returns early,
	 * leaving any older table in place.
	 */
	public void addToGuestInfo(Hashtable guestInfo){
		if(guestInfo == null || guestInfo.size() == 0)
			return ;
		Hashtable newInfo = new Hashtable();
		Enumeration e = guestInfo.keys();
		while(e.hasMoreElements()){
			String guest = (String)e.nextElement();
			ArrayList info = (ArrayList)guestInfo.get(guest);
			if(info == null || info.size()==0 )
				continue;
			double freediskspace = -5;
			double diskSpace = -5;
			// Element 21 (free disk space) is copied with a fixed -5 beside it. Guests whose list has
			// fewer than 22 elements, or whose element 21 is negative, are left out.
			if(info.size()>=22)
				freediskspace = ((Double)info.get(21)).doubleValue();
			if(freediskspace<0)
				continue;
			ArrayList newInfoAl = new ArrayList();
			newInfoAl.add(new Double(freediskspace));
			newInfoAl.add(new Double(diskSpace));
			newInfo.put(guest,newInfoAl);
		}
		// When every guest is skipped, an empty table is still stored, overwriting the previous
		// one.
		vmgAppHash.put(reportingName,newInfo);
		
	}
	
	/**
	 * Lower-cases the name and passes it to isPatternMatch with each stored pattern, which the
	 * constructor has already lower-cased. The first match ends the scan.
	 */
	public boolean isVmInExcludeList(String vmName){
		boolean isVm = false;
		if(excludeVmList!= null && excludeVmList.size()>0){
			int size = excludeVmList.size();
			for (int i=0; i<size;i++){
				String pattern = (String)excludeVmList.get(i);
				if(pattern !=null)
				{
					if(isPatternMatch(vmName.toLowerCase(), pattern))
					{
						isVm=true;
						break;
					}
				}
			}
		}
		return isVm;
	}
	
	/**
	 * Runs a single pass with the command-line parameters and an empty threshold table, then
	 * sleeps ten seconds. Exceptions are only printed.
	 */
	public static void main(String[] args) {

		XenGuestTest t = new XenGuestTest(args);
		try {
			t.computeMeasures(new Hashtable());
			Thread.sleep(10000);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
