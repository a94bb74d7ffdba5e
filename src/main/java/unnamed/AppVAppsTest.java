package unnamed;

import com.eg.EgLangInfo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/*
 * Retrieves details about the virtual applications and the number of processes and
 * various resources usage
 */
class AppVAppsTest extends AppVAppsBase {
	// hashtable to hold ddprocess list for each app which should be sent to server
	public Hashtable ddProcessHash = new Hashtable();
	// constant to convert bytes to KB
	private static double kb = 1024;
	// constant to convert into MB
	private static double mb = 1024*1024;
	// flag to tell whether the process owner should be reported along with its domain name or not
	boolean reportByDomainName = false;
	// list to hold ddprocess list for each app for individual process list
	private ArrayList ddList = null;
	// to hold whether the extended process statistics should be collected or not
	boolean availableMeasures = false;
	// to generate debug log
	private boolean debug = false;

	/**
	 * Each flag keeps its default unless its parameter is present. The value is compared
	 * case-insensitively against "true" or "yes".
	 */
	public AppVAppsTest(String args[]) {
		super(args);
		setMeasureCount(measureCount);
		isNewDynamicInfoTest = true;

		String oFlag = getValueForParam("Report_by_domain_name");
		if(oFlag != null) {
			if(oFlag.equalsIgnoreCase("true") || oFlag.equalsIgnoreCase("Yes"))
				reportByDomainName = true;
			else
				reportByDomainName = false;
		}
		oFlag = getValueForParam("Extended_statistics");
		if(oFlag != null) {
			if(oFlag.equalsIgnoreCase("true") || oFlag.equalsIgnoreCase("Yes"))
				availableMeasures = true;
			else
				availableMeasures = false;
		}
        
	    // Only this value is trimmed before the comparison. An absent or other value leaves debug
	    // output off.
	    oFlag = getValueForParam("isdebug");
		if(oFlag != null) {
			oFlag = oFlag.trim();
			if(oFlag.equalsIgnoreCase("true") || oFlag.equalsIgnoreCase("yes"))
				debug = true;
		}
	}

	// Frees up the memory
	public void freeTest() {
		// Replaces both tables with empty ones, so no per-process entries from an earlier run
		// remain.
		ddHash = new Hashtable();
		ddProcessHash = new Hashtable();
	}

	// This method will execute to create the output to the server
	public void computeMeasures(Hashtable dummy) {
		// Every app reported here gets its own values followed by exactly 12 extended values. This
		// keeps the row length fixed whether or not extended statistics are collected. Any
		// exception is only logged, and measures already added for earlier apps are kept.
		Object obj = null;

		try {
			boolean status = collectValues();
			if(!status)
				return;

			if(virtAppsHash == null || virtAppsHash.size() == 0)
				return;

			if(!virtAppsHash.containsKey("VirtualApplication"))
				return;

			// retrieve measures
			Hashtable virtAppDetails = (Hashtable) virtAppsHash.get("VirtualApplication");
			if(debug)
				System.out.println("[" + entity + "] virtAppDetails ==>" + virtAppDetails);
			if(virtAppDetails == null || virtAppDetails.size() == 0)
				return;

			Hashtable tempHash = null;
			// The extended table is keyed by the same app name used below. Its lists must hold the
			// 12 values in the order built by getProcessDetails.
			if(availableMeasures) {
				tempHash = new Hashtable();
				tempHash = getProcessDetails();
				if(debug)
					System.out.println("[" + entity + "] VirtualProcessDetails ==>" + tempHash);
			}

			Enumeration enumr = virtAppDetails.keys();
			while(enumr.hasMoreElements()) {
				String pkg_name = (String) enumr.nextElement();
				if(pkg_name == null || pkg_name.length() == 0)
					continue;
				pkg_name = pkg_name.trim();

				ArrayList measures = (ArrayList) virtAppDetails.get(pkg_name);
				if(debug)
					System.out.println("[" + entity + "] measures ==>" + measures + " for pkg_name =>" + pkg_name);
				if(measures == null || measures.size() == 0)
					continue;

				ArrayList measureList = new ArrayList();
				for(int index=0; index <measures.size(); index++) {
					// Each value must be a Double. Any other type throws and ends the loop for all
					// remaining apps.
					double value = ((Double)measures.get(index)).doubleValue();
					measureList.add(new Double(value));
				}

				if(tempHash != null && tempHash.size() != 0 && tempHash.containsKey(pkg_name)) {
					ArrayList list = (ArrayList) tempHash.get(pkg_name);
					if(debug)
						System.out.println("[" + entity + "] Enter here2 for pkg_name =>" + pkg_name + " with data =>" + list);
					// A list of any other length is treated like a missing app, so all 12 slots
					// get -5.
					if(list != null && list.size() == 12) {
						for(int index=0; index <12; index++) {
							double value = ((Double)list.get(index)).doubleValue();
							measureList.add(new Double(value));
						}
					} else {
						for(int index=0; index <12; index++) {
							measureList.add(new Double(-5));
						}
					}
				} else {
					for(int index=0; index <12; index++) {
						measureList.add(new Double(-5));
					}
				}
				// add the measures 
				if(debug)
                	System.out.println("[AppVAppsTest] pkg_name ->"+ pkg_name + " and the measureList ->" + measureList);
                addNewMeasure(pkg_name, measureList);
			}
		} catch(Exception e) {
			String str = EgInstallInfo.getStackTraceAsString(e);
			logToErrorFile("Error", entity, str);
		}
	}

	// Creates the details for each process as it will be needed in the dd log
	private Hashtable getProcessDetails() {
		Hashtable appProcessIdHash = null;
		try {
			appProcessIdHash = new Hashtable();

			if(processIDHash == null || processIDHash.size() == 0)
				return null;

			if(!processIDHash.containsKey("ProcessID"))
				return null;

			// pid and data are stored in following hashtable
			Hashtable pidHash = (Hashtable) processIDHash.get("ProcessID");

			if(virtProcHash == null || virtProcHash.size() == 0)
				return null;

			if(!virtProcHash.containsKey("VirtualProcess"))
				return null;

            // process name and pid is stored in following hashtable
			Hashtable procHash = (Hashtable) virtProcHash.get("VirtualProcess");
			if(procHash == null || procHash.size() == 0)
				return null;

		    // These are reset only after the input tables pass the checks above. An early null
		    // return leaves the previous contents in place.
		    ddList = new ArrayList();
			ddProcessHash = new Hashtable();

			 ArrayList ddList1 = null;
			 String domainName = null;
			 String username = null;
			 ArrayList info = new ArrayList();
			 Hashtable PidMap = new Hashtable();
			 Hashtable UserMap = new Hashtable();

			String os = System.getProperty("os.name");
			CpuUtil cpuUtil = new CpuUtil(true);
			cpuUtil.setOS(os);
			ArrayList cpuInfo = cpuUtil.execute(false);
			PidMap = cpuUtil.getPidMap("localhost");
			UserMap = cpuUtil.getUserMap("localhost");

			if(PidMap == null)
				PidMap = new Hashtable();

			if(UserMap == null)
				UserMap = new Hashtable();

			if(cpuInfo != null && cpuInfo.size() > 0) {
				String processid[] = new String[cpuInfo.size()];
				// Each process row has 13 columns, and column 2 is the pid. A cpuInfo line must
				// have at least 17 "|"-separated tokens: name, 11 values, 3 skipped tokens, then 2
				// values. A shorter line throws, and the whole method returns what was collected
				// so far.
				double l2[][] = new double[cpuInfo.size()][13];

				for(int i=0; i<cpuInfo.size(); i++) {
					String proc = (String) cpuInfo.get(i);
					StringTokenizer stk = new StringTokenizer(proc, "|");
					if(stk.countTokens() >= 0) {
						processid[i] = stk.nextToken();
						l2[i][0] = EgLangInfo.getDoubleValue((String) stk.nextToken());
						l2[i][1] = EgLangInfo.getDoubleValue((String) stk.nextToken());
						l2[i][2] = EgLangInfo.getDoubleValue((String) stk.nextToken());
						l2[i][3] = EgLangInfo.getDoubleValue((String) stk.nextToken());
						l2[i][4] = EgLangInfo.getDoubleValue((String) stk.nextToken());
						l2[i][5] = EgLangInfo.getDoubleValue((String) stk.nextToken());
						l2[i][6] = EgLangInfo.getDoubleValue((String) stk.nextToken());
						l2[i][7] = EgLangInfo.getDoubleValue((String) stk.nextToken());
						l2[i][8] = EgLangInfo.getDoubleValue((String) stk.nextToken());
						l2[i][9] = EgLangInfo.getDoubleValue((String) stk.nextToken());
						l2[i][10] = EgLangInfo.getDoubleValue((String) stk.nextToken());
						stk.nextToken();
						stk.nextToken();
						stk.nextToken();
						l2[i][11] = EgLangInfo.getDoubleValue((String) stk.nextToken());
						l2[i][12] = EgLangInfo.getDoubleValue((String) stk.nextToken());
					}
				}

				Enumeration enumr = procHash.keys();
				while(enumr.hasMoreElements()) {
					// Holds the sum of threads of all the processes for this virtualApp
					double threadCount = 0;
					// Holds the total of cputime of all the processes for this virtualApp
					double cpuTime = 0;
					// Holds the total of handleCount of all the processes for this virtualApp
					double handleCount = 0;
					// Holds the total of memorySize of all the processes for this virtualApp
					double memorySize = 0;
					// Holds the total of WorkingSetSize of all the processes for this virtualApp
					double workingSetSize = 0;
					// Holds the total of PeakWorkingSetSize of all the processes for this virtualApp
					double peakWorkingSetSize = 0;
					// Holds the total of PageFaults of all the processes for this virtualApp
					double pageFaults = 0;
					// Holds the total of PageFileUsage of all the processes for this virtualApp
					double pageFileUsage = 0;
					// Holds the sum of processIOReadPerSec of all the processes for this virtualApp
					double processIOReadPerSec = 0;
					// Holds the sum of processIOWritePerSec of all the processes for this virtualApp
					double processIOWritePerSec = 0;
					// Holds the totoal Process count for a virtual app
					int processCount = 0;
					// Holds the sum of priorities of all the processes for this virtualApp
					int priority = 0;
					// Gets a fresh list for each virtual app, so per-process entries never mix
					// between apps.
					ddList = new ArrayList();
					String procName1 = null;
					String procName = (String) enumr.nextElement();
					ArrayList pidList = (ArrayList) procHash.get(procName);
					String procNameToMatch = procName.trim().toLowerCase();

					for(int i=0; i<processid.length; i++) {
						// The domain is reset for every process, so a name from a previous process
						// is never reused.
						domainName = null;
                        if(processid[i] == null)
                        	continue;

                        String fullName = processid[i];
                        Double pIdObj = new Double(l2[i][2]);
					       
					    long pid = pIdObj.longValue();

					    // The pid is compared as a Double, so the pid lists in procHash must hold
					    // Double values for a match.
					    if(pidList.contains(pIdObj)) {
					    	// An empty pid map abandons the whole result, not just this process.
					    	if(PidMap == null || PidMap.size() == 0)
					    		return null;

							String procid1 = (String) PidMap.get("" + pid);
							String TempName = (String) UserMap.get(""+pid);
							if(procid1 != null && procid1.length() > 0)
								fullName = procid1;

							if(TempName != null && TempName.length() > 0)
								domainName = TempName.toLowerCase();

							fullName = fullName.toLowerCase();


							// Overwritten for each matching pid, so the last match decides the app
							// name used as the key below.
							procName1 = getAppsProcessInfo(procNameToMatch, fullName, pidHash);

							if(!reportByDomainName && domainName != null)
							   domainName = (domainName.substring(domainName.indexOf("\\")+1));
					    }

						// This runs for every process, not only for pids in the list. The pattern
						// may occur anywhere in the name, including at its start.
						if(patternMatch(fullName, procNameToMatch)) {

							// Negative counts, pid, priority, CPU and IO become -5, which is left
							// out of the sums below. Negative memory figures become 0.
							double procHandleCount      = l2[i][0] < 0 ? -5 : l2[i][0];
							double procThreadCount      = l2[i][1] < 0 ? -5 : l2[i][1];
							double procpId              = l2[i][2] < 0 ? -5 : l2[i][2];
							double procPriority         = l2[i][3] < 0 ? -5 : l2[i][3];
							double procMemorySize       = l2[i][4] < 0 ? 0 : l2[i][4];
							double procPeakWorkingSet   = l2[i][5] < 0 ? 0 : l2[i][5];
							double procWorkingSet       = l2[i][6] < 0 ? 0 : l2[i][6];
							double procPageFaults       = l2[i][7] < 0 ? 0 : l2[i][7];
							double procPageFileUsage    = l2[i][8] < 0 ? 0 : l2[i][8];
							double procCpuTime          = l2[i][9] < 0 ? -5 : l2[i][9];
							double processReadPerSec    = l2[i][10] < 0 ? -5 : l2[i][10];
							double processWritePerSec   = l2[i][11] < 0 ? -5 : l2[i][11];
							double procPeakPageFileUsage= l2[i][12] < 0 ? -5 : l2[i][12];

							if(procHandleCount > 0)
							  handleCount  += procHandleCount;
							if(procThreadCount > 0)
							  threadCount += procThreadCount;
							if(procPriority > 0)
							  priority += procPriority;
							if(procMemorySize > 0) {
								// Memory, working set and page faults are divided by 1024, so 2048
								// becomes 2.0. Peak working set and page file usage are summed
								// unscaled.
								procMemorySize /= kb;
							  memorySize   += procMemorySize;
							}
							if(procPeakWorkingSet >= 0)
							  peakWorkingSetSize += procPeakWorkingSet;
							if(procWorkingSet > 0) {
								procWorkingSet /= kb;
							  workingSetSize += procWorkingSet;
							}
							if(procPageFaults > 0) {
								procPageFaults /= kb;
							  pageFaults += procPageFaults;
							}
							if(procPageFileUsage > 0)
							  pageFileUsage  += procPageFileUsage;
							if(procCpuTime > 0)
							  cpuTime	+= procCpuTime;
							if(processReadPerSec > 0) {
								// IO rates are divided by 1024*1024, so 2097152 becomes 2.0.
								processReadPerSec /= mb;
								processIOReadPerSec += processReadPerSec;
							}
							if(processWritePerSec > 0) {
								processWritePerSec /= mb;
								processIOWritePerSec += processWritePerSec;
							}

							// The caret-separated order is domain, pid, priority, cpu, read,
							// memory, peak working set, working set, page faults, page file usage,
							// write, peak page file usage, name. The domain appears as "null" when
							// no user was found.
							String processIdName = domainName+"^"+ (int)procpId + "^" + procPriority
									+ "^" + procCpuTime + "^" + round(processReadPerSec, 2)
									+ "^" + round(procMemorySize, 2) + "^" + round(procPeakWorkingSet, 2)
									+ "^" + round(procWorkingSet, 2) + "^" + round(procPageFaults, 2)
									+ "^" + round(procPageFileUsage, 2) + "^" + round(processWritePerSec, 2)
									+ "^" + (int)procPeakPageFileUsage + "^" + fullName;

							ddList.add(processIdName);
							processCount++;
						}
					}
					// An app with no resolved name is left out, so computeMeasures fills its 12
					// slots with -5.
					if(procName1 != null && procName1.trim().length() != 0) {
						ArrayList modList = new ArrayList();
						// The order of these 12 values must match the extended measures expected
						// after the app's own values.
						modList.add(new Double(processCount));
						modList.add(new Double(handleCount));
						modList.add(new Double(threadCount));
						modList.add(new Double(priority));
						modList.add(new Double(cpuTime));
						modList.add(new Double(processIOReadPerSec));
						modList.add(new Double(memorySize));
						modList.add(new Double(peakWorkingSetSize));
						modList.add(new Double(workingSetSize));
						modList.add(new Double(pageFaults));
						modList.add(new Double(pageFileUsage));
						modList.add(new Double(processIOWritePerSec));

						
						appProcessIdHash.put(procName1, modList);

		                ddProcessHash.put(procName1, ddList);
					}
				}
			}
		} catch(Exception e) {
			String str = EgInstallInfo.getStackTraceAsString(e);
			logToErrorFile("Error", entity, str);
		}
		return appProcessIdHash;
	}

	// Only the first entry of pidHash is checked against the process name
	private String getAppsProcessInfo(String procNameToMatch, String fullName, Hashtable pidHash) {
		// Only the first key in Hashtable order is examined. Which entry that is depends on the
		// table's hashing.
		String ctiNodeName = "";

		if(fullName == null || fullName.length() == 0)
            return null;

        if(pidHash == null || pidHash.size() == 0)
            return null;

        Enumeration enNo = pidHash.keys();
        if(enNo.hasMoreElements()) {
			String procName = (String) enNo.nextElement();
            if(procName == null || procName.length() == 0)
            	return null;
            String pathName = (String) pidHash.get(procName);
            if(pathName == null || pathName.length() == 0)
            	return null;

            // Returns the key when the process name contains that key's path. Otherwise it returns
            // the name to match, if info is non-empty.
            if(fullName.indexOf(pathName) > -1)
                return procName;
            else if(procNameToMatch != null && info.length() != 0)
                return procNameToMatch;
            else
                return null;
		}

		return ctiNodeName;
    }

	// This method will try to find the pattern in the actual process entry and the expected pattern
	private boolean patternMatch(String actualProcess, String Pattern) {
	    // Any occurrence of the pattern, including one at the first character, returns true.
	    int iret = actualProcess.indexOf(Pattern);
		if(iret >= 0)
	        return true;

	    return false;
	}

	public static void main(String a[]) {
		new AppVAppsTest(a).computeMeasures(new Hashtable());
	}
}
