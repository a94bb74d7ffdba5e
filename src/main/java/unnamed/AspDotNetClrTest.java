/*
 * Collects .NET CLR metrics for IIS worker processes and reports one list of values per process
 * instance through addNewMeasure. Values come either from Windows performance counters read
 * through EgJNIUtil readers, or from profiler data supplied by DTMProfilerHelper. The constructor
 * reads the parameters. Each computeMeasures cycle resolves the configured site's pools and
 * process ids, takes the profiler path or the perfmon path, and then emits one Summary row per
 * pool built by calculateSummary. Per-instance prev* tables carry raw cumulative counts between
 * cycles so that they can be reported as per-cycle differences. The static testinstances and
 * syncString coordinate one server socket shared by all instances: a profiler-enabled cycle
 * creates it, and stopTest may close it when the last instance stops.
 */
package unnamed;

import com.eg.EgLangInfo;
import com.egurkha.util.EgJNIUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Uses reportingName, entity, timeSinceLastTest, measureCount, isPerfmon, meAgentless, nbtName and
 * addNewMeasure, none of which is declared here, so they are inherited.
 */
public class AspDotNetClrTest extends GenericTest{

    /**
     * Perfmon object names. Each one is paired with a counter array below, and the order of
     * counters in that array fixes the column indexes the getters read from the result matrix.
     */
    private static final String clr_except_obj = ".NET CLR Exceptions";
	private static final String clr_gc_obj = ".NET CLR Memory";
	private static final String clr_load_obj = ".NET CLR Loading";
    private static final String lock_thread_obj = ".NET CLR LocksAndThreads";
    private static final String clr_sec_obj = ".NET CLR Security";

    /**
     * Only one exception counter is read, so getExcepCountValue builds a one-value list per
     * instance.
     */
    private static final String [] except_counter = { "# of Exceps Thrown / sec"};
	/**
	 * Columns 0 to 4 feed the GC measures. Column 5, Process ID, is read only to map w3wp instance
	 * names to process ids in proccessIdHash.
	 */
	private static final String [] gc_count = {"# Bytes in all Heaps", "# Gen 0 Collections", "# Gen 1 Collections", "# Gen 2 Collections", "% Time in GC", "Process ID"};
	/**
	 * getLoadCountValue reports columns 0 to 6 as read, converting column 6 to megabytes. Columns
	 * 7 to 10 are turned into per-cycle differences against prevLdMeasure.
	 */
	private static String [] load_count = {"Current Classes Loaded", "Rate of Assemblies", "Rate of Classes Loaded", "Rate of Load Failures", "Current appdomains", "Current Assemblies", "Bytes in Loader Heap", "Total # of Load Failures", "Total Appdomains", "Total Assemblies", "Total Classes Loaded"};
    /**
     * Columns 0 to 7 are reported as read. Columns 8 and 9 are cumulative and become differences
     * against prevLkMeasure.
     */
    private static final String [] lock_thread_count = {"# of current logical Threads", "# of current physical Threads", "# of current recognized threads", "Contention Rate / sec", "Current Queue Length", "Queue Length / sec", "rate of recognized threads / sec", "Queue Length Peak", "# of total recognized threads", "Total # of Contentions"};
	/**
	 * Columns 0 and 1 are reported as read. Columns 2 and 3 are cumulative and become differences
	 * against prevSecMeasure.
	 */
	private static final String [] clr_sec_count ={"% Time in RT checks", "Stack Walk Depth", "# Link Time Checks", "Total Runtime Checks"};

	/**
	 * There is one counter reader per perfmon object, in the order exceptions, memory, loading,
	 * locks and threads, security. The matching getter creates it lazily, and stopTest1 to
	 * stopTest5 stop it and set it back to null.
	 */
	private EgJNIUtil util1 = null;
	private EgJNIUtil util2 = null;
	private EgJNIUtil util3 = null;
	private EgJNIUtil util4 = null;
	private EgJNIUtil util5 = null;
	/**
	 * Latest per-instance lists returned by the five getters, keyed by perfmon instance name and
	 * replaced on every read.
	 */
	private Hashtable clrException = new Hashtable();
	private Hashtable clrGc = new Hashtable();
	private Hashtable clrLoad = new Hashtable();
    private Hashtable lockThread = new Hashtable();
	private Hashtable clrSecurity = new Hashtable();
	/**
	 * Raw cumulative counts from the previous read, keyed by instance name, so the next read can
	 * report differences. The matching stopTestN empties each of these.
	 */
	private Hashtable prevGCMeasure = new Hashtable();
	private Hashtable prevLdMeasure = new Hashtable();
    private Hashtable prevLkMeasure = new Hashtable();
	private Hashtable prevSecMeasure = new Hashtable();
	/**
	 * Last 46-value profiler list per process id, used for the count differences in the next
	 * cycle. Pids that are no longer listed in pidWebsiteHash are dropped after each profiler
	 * cycle.
	 */
	private Hashtable prevProfilerMeasure = new Hashtable();

	/**
	 * Divisor that converts byte counters to megabytes: 1048576 bytes gives 1.0.
	 */
	private static double bToMb = 1024 * 1024;
	
	/**
	 * Set from website_name. website keeps the lower-cased name so it can be looked up in the
	 * site-to-pool map.
	 */
	private boolean isWebsiteConfigured = false;
	private String website = "";
	/**
	 * Maps perfmon instance name to a process id string. getGCCountValue fills it only when a
	 * website is configured and the instance name contains w3wp.
	 */
	private Hashtable proccessIdHash = new Hashtable();
	/**
	 * Maps pool or display name to the column-wise sum of its process lists. computeMeasures
	 * rebuilds it on every call.
	 */
	private Hashtable summaryMeasureHash = new Hashtable();
	/**
	 * Maps "pool\Summary" to rows of [instance label, pid, command line], one row per worker
	 * process reported. computeMeasures does not clear it; freeTest replaces it.
	 */
	public Hashtable workerProcessDD = new Hashtable();
	
	/**
	 * Forced back to false at the end of the constructor when no website is configured.
	 */
	private boolean isProfilerEnabled = false;
	
	//Sync String for all the instances
	private static String syncString = new String("DotNet");

	/**
	 * Limits handed to the profiler helper. The constructor sets each from its parameter and falls
	 * back to 10 when the value is missing, "none", "-" or not an integer.
	 */
	private int noOfModules = 10;
	private int topClassCount = 10;
	/**
	 * Feature flags read from the enable_* parameters; all of them start as off.
	 */
	private boolean isSystemClassEnabled = false;
	private boolean isClrMemoryEnabled = false;
	private boolean isObjectGraphEnabled = false;

	/**
	 * Cap on logical threads passed to processProfilerData.
	 */
	private int maxLogicalThreads = 10;
	/**
	 * Timestamp the profiler returns under LastClrDataTimeStamp; it is passed back on the next
	 * processProfilerData call.
	 */
	private long lastClrDataTime = 0;
	/**
	 * LastGcDateTime string that getProfiledData receives on its next call. It is overwritten per
	 * process, so the last process handled in a cycle sets it.
	 */
	private String lastGcDataTime = "";
	/**
	 * Makes sure profilerConfigList is built and sent to the profiler helper only on the first
	 * profiler-enabled cycle.
	 */
	private boolean isFirstTime = true;
	//*** To track the instances of the test
	private static int testinstances = 0; 
	
	/**
	 * Holds six entries in a fixed order: pool list, module limit, top class limit, object graph
	 * flag, system class flag, CLR memory flag. stopTest hands the same list to removeTestDetails.
	 */
	private ArrayList profilerConfigList = new ArrayList();
	/**
	 * Handed to processProfilerData, and replaced by the profiler's ClassModuleHash whenever that
	 * map is non-empty.
	 */
	private Hashtable classModuleHash = new Hashtable();
	
	/**
	 * Filled by getPidAppPoolMapping and looked up by process id to get a pool display name.
	 */
	private Hashtable pidWebsiteHash = new Hashtable();
	
	/**
	 * Detail tables keyed by measure path ("pool\w3wp" label); the GC and top class tables add a
	 * ":GenN" suffix. All are filled by computeMeasuresFromProfiler. gcDDHash is rebuilt on every
	 * computeMeasures call.
	 */
	Hashtable gcDDHash = new Hashtable();
	Hashtable topClassDetails = new Hashtable();
	Hashtable sysClassDDHash = new Hashtable();
	Hashtable appClassDDHash = new Hashtable();
	Hashtable assemblyDDHash = new Hashtable();
	Hashtable failedClsDDHash = new Hashtable();
	Hashtable appDomainDDHash = new Hashtable();
	Hashtable modulesDDHash = new Hashtable();
	Hashtable logicalThreadDDHash = new Hashtable();
	public Hashtable objectGraphDD = new Hashtable();
	/**
	 * CPU time baseline handed to processProfilerData and replaced by the CpuTimeHash it returns.
	 * stopTest empties it.
	 */
	private Hashtable prevCpuTimeHash = new Hashtable();
	
	/**
	 * Holds the per-pid detail lists from the last profiler cycle under Assembly, AppDomain,
	 * Modules and Threads. An unchanged list is then not put into its detail table again.
	 */
	private Hashtable prevProfilerDDHash = new Hashtable();

	//*** Check for every 2 days ... if the last updated time is more than 2 days	
	public static final long gcMemDDCheckTime = 2L*EgConfigInfo.msecPerDay;
	/**
	 * Holds the per-pid top class lists and the DateTime they were last reported. It is replaced
	 * at the end of each profiler cycle, and old lists are sent again once gcMemDDCheckTime has
	 * passed without new ones.
	 */
	private Hashtable prevTopClassDetails = new Hashtable();

	
	/*
		@Command Line parameters
		website_name ASP site name
		enable_profiler true/false etc
	*/
    public AspDotNetClrTest(String[] args){
        // Reads the configuration parameters. Any flag or limit whose parameter is absent keeps
        // its default of off or 10.
        super(args);
		// measureCount is later compared with 31 to decide whether the worker-count slot at index
		// 31 is filled.
		setMeasureCount(measureCount);
		isNewDynamicInfoTest = true;
		// Counts live instances. stopTest decrements it and looks at closing the shared socket
		// when it reaches zero.
		testinstances++;
		
		String sname = getValueForParam("website_name");
		// An empty, missing or "none" site name means no website; the profiler is then turned off
		// at the end of the constructor.
		if(sname != null && sname.length() != 0 &&  !sname.equalsIgnoreCase("none")){
			isWebsiteConfigured = true;
			this.website = sname.toLowerCase();  //*** To compare with poolname .. which is in lower case
		}
		else{
			isWebsiteConfigured = false;
		}
		String clr_prf = getValueForParam("enable_profiler");
		// Any non-empty value other than "no" or "false", in any case, turns the profiler on, so a
		// value such as "off" also turns it on.
		if(clr_prf != null && clr_prf.length() != 0 && !(clr_prf.equalsIgnoreCase("no") || clr_prf.equalsIgnoreCase("false")) ){
			isProfilerEnabled = true;
		}else{
			isProfilerEnabled = false;
		}
		
		String isSysClassEnabledStr = getValueForParam("enable_system_classes");
		// Same rule as enable_profiler: anything but empty, "no" or "false" counts as true.
		if(isSysClassEnabledStr != null && isSysClassEnabledStr.length() != 0 && !(isSysClassEnabledStr.equalsIgnoreCase("no") || isSysClassEnabledStr.equalsIgnoreCase("false")) ){
			isSystemClassEnabled = true;
		}else{
			isSystemClassEnabled = false;
		}
		
		String isClrMemoryEnabledStr = getValueForParam("enable_clr_memory");
		// Same rule as enable_profiler for the CLR memory flag.
		if(isClrMemoryEnabledStr != null && isClrMemoryEnabledStr.length() != 0 && !(isClrMemoryEnabledStr.equalsIgnoreCase("no") || isClrMemoryEnabledStr.equalsIgnoreCase("false")) ){
			isClrMemoryEnabled = true;
		}else{
			isClrMemoryEnabled = false;
		}
		
		String isObjectGraphEnabledStr = getValueForParam("enable_object_graph");
		// Unlike the flags above, only "yes" or "true" (trimmed, in any case) turn the object
		// graph on; any other value leaves it off.
		if(isObjectGraphEnabledStr != null && isObjectGraphEnabledStr.trim().length() > 0){
			if(isObjectGraphEnabledStr.trim().equalsIgnoreCase("yes") || isObjectGraphEnabledStr.trim().equalsIgnoreCase("true")){
				isObjectGraphEnabled = true;
			}else{
				isObjectGraphEnabled = false;
			}
		}else{
			isObjectGraphEnabled = false;
		}
		
		
		String TopClassesStr = getValueForParam("max_classes_in_dd");
		// A value that parseInt rejects, such as "abc", leaves the limit at 10. Any parsed number
		// is used as given, zero and negatives included.
		if(TopClassesStr != null && TopClassesStr.trim().length() > 0 && !TopClassesStr.trim().equalsIgnoreCase("none") && !TopClassesStr.trim().equalsIgnoreCase("-")){
			try{
				topClassCount = Integer.parseInt(TopClassesStr);
			}catch(Exception ex){
				//*** use default -- 10
				topClassCount = 10;
			}
		}else{
			//*** Set default -- only for "none" and "-"
			topClassCount = 10;
		}
		
		String noOfModulesStr = getValueForParam("max_modules_in_dd");
		// Same parsing and fallback to 10 as max_classes_in_dd.
		if(noOfModulesStr != null && noOfModulesStr.trim().length() > 0 && !noOfModulesStr.trim().equalsIgnoreCase("none") && !noOfModulesStr.trim().equalsIgnoreCase("-")){
			try{
				noOfModules = Integer.parseInt(noOfModulesStr);
			}catch(Exception ex){
				//*** use default -- 10
				noOfModules = 10;
			}
		}else{
			//*** Set default -- only for "none" and "-"
			noOfModules = 10;
		}
		
		String maxLkThreadsStr = getValueForParam("max_logical_threads_in_dd");
		// Same parsing and fallback to 10 as max_classes_in_dd.
		if(maxLkThreadsStr != null && maxLkThreadsStr.trim().length() > 0 && !maxLkThreadsStr.trim().equalsIgnoreCase("none") && !maxLkThreadsStr.trim().equalsIgnoreCase("-")){
			try{
				maxLogicalThreads = Integer.parseInt(maxLkThreadsStr);
			}catch(Exception ex){
				//*** use default -- 10
				maxLogicalThreads = 10;
			}
		}else{
			//*** Set default -- only for "none" and "-"
			maxLogicalThreads = 10;
		}
				
		//*** Check if the profiler is enabled using the website name parameter null check
		if(isWebsiteConfigured == false){ //*** Profiler by default disabled, if there is no site name given
			isProfilerEnabled = false;
		}
		
    }

    /**
     * Replaces the per-cycle and detail tables with empty ones. The prev* baselines, the counter
     * readers and the profiler state are left as they are, so differences continue across this
     * call.
     */
    public void freeTest(){
		
		this.clrException = new Hashtable();
		this.clrGc = new Hashtable();
		this.clrLoad = new Hashtable();
		this.lockThread = new Hashtable();
		this.clrSecurity = new Hashtable();
		proccessIdHash = new Hashtable();
		summaryMeasureHash = new Hashtable();
		workerProcessDD = new Hashtable();
		
		gcDDHash = new Hashtable();
		topClassDetails = new Hashtable();
		sysClassDDHash = new Hashtable();
		assemblyDDHash = new Hashtable();
		appDomainDDHash = new Hashtable();
		modulesDDHash = new Hashtable();
		logicalThreadDDHash = new Hashtable();
		appClassDDHash = new Hashtable();
		objectGraphDD = new Hashtable();
		classModuleHash =  new Hashtable();
    }

	/**
	 * Decrements the instance count and removes this test's profiler registration. When the last
	 * instance stops and isDotNetBTMEnabled is false, it closes the shared server socket and sets
	 * profilerFirstTimePerAgent, so a later profiler cycle creates the socket again.
	 */
	public void stopTest(){
		//*** one less instance
		testinstances--;
		
		//To Remove the entries in profiler when stopTest is called
		if(this.profilerConfigList != null && this.profilerConfigList.size() >=5 ){
			// The size check skips removal when the list was never built: it starts empty and gets
			// six entries only on the first profiler-enabled cycle.
			DTMProfilerHelper.getInstance().removeTestDetails(reportingName, profilerConfigList);
		}
		
		//If no instance is left, close the server socket.
		if(testinstances == 0 && !DTMProfilerHelper.getInstance().isDotNetBTMEnabled){
			// Debug output is printed only at debugFlag level 2 or higher.
			if(DTMProfilerHelper.debugFlag >= 2){
				System.out.println("AspDotNetClrTest: server socket closing: "+testinstances);
			}
			// Uses the same lock as socket creation in computeMeasures, so closing and creating
			// the socket by different instances cannot interleave.
			synchronized(syncString){
				ServerSocketCreator.getInstance().closeServerSocket(false);
				ServerSocketCreator.removeInstance();
				DTMProfilerHelper.profilerFirstTimePerAgent = true; //** When no instance is there set to true
			}
		}
		
		// Drops the CPU time baseline that is handed to processProfilerData.
		this.prevCpuTimeHash = new Hashtable();
    }

    /**
     * Runs one collection cycle. It resolves the site's pools and pids, registers with the
     * profiler helper when enabled, computes per-process lists through the profiler or perfmon
     * path, then emits one Summary row per pool. Any exception is printed and ends the cycle.
     */
    public void computeMeasures(Hashtable map){
		// These stay empty when no website is configured, so the profiler path then has no pools
		// to walk.
		ArrayList pNameList = new ArrayList();
		Hashtable pidWebsite   = new Hashtable();
		// The summary sums and GC detail rows start fresh each cycle; the other detail tables keep
		// their entries.
		summaryMeasureHash = new Hashtable();
		gcDDHash = new Hashtable();
		try{
			
			if(isWebsiteConfigured){
				// The site is looked up by the lower-cased name stored by the constructor. A null
				// map or a missing site leaves the pool list empty.
				Hashtable siteAppPoolMap =  new IISHelper(reportingName).getSiteAppPoolMap();
				if(siteAppPoolMap == null) {
					siteAppPoolMap = new Hashtable(); 
				}
				ArrayList appPoolNameList =  (ArrayList) siteAppPoolMap.get(website);
				
				if(appPoolNameList == null){
					appPoolNameList = new ArrayList();
				}
				// The pool list is a shallow copy, so later changes to the list do not touch the
				// list held in the site map.
				pNameList = (ArrayList) appPoolNameList.clone();
				
			
				// pidWebsite is later read as pid to command line for the worker rows, while
				// pidWebsiteHash maps pid to pool name.
				pidWebsite =  getCommandLine();
				this.pidWebsiteHash = getPidAppPoolMapping();
				
				// getPidAppPoolMapping returns null when appcmd gives no output; an empty table
				// keeps the later lookups working.
				if(pidWebsiteHash == null){
					pidWebsiteHash =  new Hashtable();
				}
			}
			// Registers the pools with the profiler helper every cycle. The CLR memory flag is
			// sent only when it is on.
			if(isProfilerEnabled){
				DTMProfilerHelper.getInstance().setClrEnable(pNameList, isProfilerEnabled);
				if(isClrMemoryEnabled){
					DTMProfilerHelper.getInstance().setClrMem(pNameList, isClrMemoryEnabled);	
				}
				// The flag is tested outside and again inside the lock, so only one instance
				// creates the shared socket. It is cleared only when createServerSocket reports
				// success, so a failed attempt is tried again next cycle.
				if(DTMProfilerHelper.profilerFirstTimePerAgent) { //*** Create the server socket only once per agent
					synchronized(syncString){
						if(DTMProfilerHelper.profilerFirstTimePerAgent){
							if(ServerSocketCreator.getInstance().createServerSocket()) //if it is true then set flag as false
								DTMProfilerHelper.profilerFirstTimePerAgent = false;
						}
					}
					// Runs whenever the flag was set on entry, even if another instance created
					// the socket.
					if(DTMProfilerHelper.isClrConfigEnabled())
						DTMProfilerHelper.getInstance().setClrEnabled(true);
				}
				// Sent once per instance, with a copy of the list handed to the helper.
				if(isFirstTime){
					isFirstTime = false;
					profilerConfigList = new ArrayList();
					profilerConfigList.add(pNameList);
					profilerConfigList.add(new Integer(noOfModules));
					profilerConfigList.add(new Integer(topClassCount));
					profilerConfigList.add(new Boolean(isObjectGraphEnabled));
					profilerConfigList.add(new Boolean(isSystemClassEnabled));
					profilerConfigList.add(new Boolean(isClrMemoryEnabled));
					DTMProfilerHelper.getInstance().setClrTestConfig((ArrayList) profilerConfigList.clone());
				}
			}
				
			// The profiler path still reads the GC, lock/thread and security counters. The GC read
			// fills proccessIdHash, which getW3wpName needs, and the other two lists are appended
			// to each process's values.
			if(isProfilerEnabled){  //*** Measure from Profiler
				// getGCCountValue also refreshes proccessIdHash, which later steps use to map
				// perfmon instances to pids.
				this.clrGc = getGCCountValue(clr_gc_obj, gc_count);
				this.lockThread = getLkThreadCountValue(lock_thread_obj, lock_thread_count);
				this.clrSecurity = getSecCountValue(clr_sec_obj, clr_sec_count);
				computeMeasuresFromProfiler(pNameList, pidWebsite);
				
				//*** added to remove the pids which has been stopped from previous cycle
				Enumeration profilerhashKeys = this.prevProfilerMeasure.keys();
				// Hashtable.keys() gives an Enumeration that does not fail on removal, so stale
				// pids can be removed inside this loop.
				while(profilerhashKeys.hasMoreElements()){
					String profilePID = (String)profilerhashKeys.nextElement();
					// Pids that appcmd no longer lists lose their baseline, so a reused pid starts
					// with no previous values.
					if(! pidWebsiteHash.containsKey(profilePID)){
						this.prevProfilerMeasure.remove(profilePID);
					}
				} 
				
			}else{ //*** Measure from PerfMon in case of WebSite instances
				// pidWebsiteHash supplies the pool for each pid and pidWebsite the command line.
				computeMeasuresFromPerfmon(pNameList, pidWebsiteHash, pidWebsite);  
			}
			
			//*** Populate measure for "Summary" .. if any measures are there
			if(isWebsiteConfigured){
				// calculateSummary summed every column, so the two percentage columns are averaged
				// here over the number of worker rows.
				if(summaryMeasureHash != null && summaryMeasureHash.size() >0){
					Enumeration measureEn = summaryMeasureHash.keys();
					while(measureEn.hasMoreElements()){
						String pool = (String)measureEn.nextElement();
						ArrayList counterMeasure = (ArrayList)summaryMeasureHash.get(pool);
						if(counterMeasure != null && pool != null  ){
							// The worker count is the number of rows recorded for the pool in
							// workerProcessDD.
							ArrayList poolWPMeasList = (ArrayList)workerProcessDD.get(pool+"\\"+"Summary");
							if(poolWPMeasList == null) poolWPMeasList = new ArrayList();
							int wpCount = poolWPMeasList.size();
							if(wpCount > 0){
								// Index 5 is % time in GC and index 27 the first security value in
								// both list layouts. Example: 30 and 50 summed to 80 over two
								// workers gives 40.
								double percentTimeInGC = ((Double)counterMeasure.get(5)).doubleValue();
								double percentTimeInRTChecks = ((Double)counterMeasure.get(27)).doubleValue();
								// Average the percentages over the worker processes; -5 (unavailable) stays -5
								if(percentTimeInGC >= 0) percentTimeInGC = percentTimeInGC / wpCount;  
								if(percentTimeInRTChecks >= 0) percentTimeInRTChecks = percentTimeInRTChecks / wpCount;
								counterMeasure.set(5,new Double(percentTimeInGC)); 
								counterMeasure.set(27,new Double(percentTimeInRTChecks));
							}else{
								// With no worker rows the two percentages are reported as -5
								// instead of being averaged.
								counterMeasure.set(5,new Double(-5));
								counterMeasure.set(27,new Double(-5));
								//*** If there is no running worker process set the count to 0, 
								//**** So, the website count can be used to filter in reports part
								wpCount = 0;
							}		
							//*** Send the worker process count for the website
							if(measureCount > 31)
								counterMeasure.set(31,new Double(wpCount));
							// The pool's row is reported under "pool\Summary", the same key used
							// for its worker rows in workerProcessDD.
							addNewMeasure(pool+"\\"+"Summary",counterMeasure);	
						}
					}
				}
			
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the IIS pool names in their own case for the entries of pNameList, comparing each
	 * IIS name lower-cased. Example: pNameList ["pool1"] and IIS pools ["Pool1", "Other"] give
	 * ["Pool1"]. If IIS lists no pools, the input list is returned; if the lookup throws, the
	 * names matched so far are returned.
	 */
	private ArrayList getActualName(ArrayList pNameList){
		ArrayList modifiedList = new ArrayList();
		try{
			ArrayList actualAppPoolList =  new IISHelper(reportingName).getAppPoolList();
			
			if(actualAppPoolList == null || actualAppPoolList.size() == 0){
				return pNameList;
			}
			
			int cnt = actualAppPoolList.size();
			for(int i=0; i<cnt; i++){
				String name = (String)actualAppPoolList.get(i);
				// Names that are null or blank are skipped.
				if(name != null && name.trim().length() != 0 && (pNameList.indexOf(name.toLowerCase()) > -1)){
					modifiedList.add(name);
				}
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return modifiedList;
	}
	
	/**
	 * Used when the profiler has nothing for a pool. For each w3wp instance mapped to that pool,
	 * it emits a list in the profiler layout where only the lock/thread and security slots take
	 * counter values. With 10 lock/thread and 4 security values, the list has 46 entries, the same
	 * as computeMeasuresFromProfiler.
	 */
	private void sendPerfmonMeasuresAlone(String poolName, Hashtable pidCmdLine){
		try{
			// The exception counters are read again only for the current instance names; their
			// values are not placed in the list.
			this.clrException = getExcepCountValue(clr_except_obj, except_counter);   //Non Profiler Measures
			// Numbering restarts for each pool this method handles.
			int copyCnt = 0;
			Enumeration perEnum = clrException.keys(); 
			while(perEnum.hasMoreElements()){
				ArrayList measureList = new ArrayList();
				String key = (String)perEnum.nextElement();
				if(isWebsiteConfigured && key.indexOf("w3wp") == -1)    //*** w3wp collection only
				 	continue;
				//*** Get the display name
				String pid = (String)proccessIdHash.get(key);
				
				// proccessIdHash comes from the GC read made earlier in computeMeasures. An
				// instance without a pid falls back to its own name as display name.
				String displayName = "";
				if(pid != null){
					displayName = (String)this.pidWebsiteHash.get(pid);
				}
				
				//**** If there is no pool name defined, use the key itself
				if(displayName == null){
					displayName = key;
				}
				
				//*** Consider the measures only for the pool asked
				if(! poolName.equalsIgnoreCase(displayName.trim())){
					// Instances of other pools are skipped, so each call reports only poolName's
					// processes.
					continue;
				}
				
				//*** Even if the measure is invalid, send it..so, that we can group all the w3wp as separate row#
					
				//*** Exception Entries - 1
				measureList.add(new Double(-5));
				
				//*** Further entries before the lock thread counters - 17
				measureList.add(new Double(-5));
				// Slots 1 to 17 carry no perfmon value on this path.
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));

				// Index 0 of the lock/thread list is skipped, leaving 9 values, the same count as
				// the -5 fill below.
				ArrayList arr = (ArrayList)this.lockThread.get(key);
				ArrayList tmpArr = (ArrayList)this.clrSecurity.get(key);
				if(arr != null){
					for(int pos=1;pos<arr.size();pos++) { //*** Start from 1 .. as the first measure will be sent as non-measure.
						measureList.add(new Double(((Double)arr.get(pos)).doubleValue()));
					}
				}else{ //*** -5 for all .. if there is no values
					for(int pos=1;pos<10;pos++) { //*** Start from 1 .. as the first measure will be sent as non-measure.
						measureList.add(new Double(-5));
					}
				}
				
				// The security values take slots 27 to 30, which the Summary code reads at index
				// 27.
				if(tmpArr != null){   //Security Counter
					for(int pos=0;pos<tmpArr.size();pos++){
						measureList.add(new Double(((Double)tmpArr.get(pos)).doubleValue()));
					}
				}else {  //*** 4 security count if there is no values
					for(int pos=0;pos<4;pos++){
						measureList.add(new Double(-5));
					}
				}
				
				//*** Profiler measures - 15
				measureList.add(new Double(-5));
				// Slots 31 to 45 hold the profiler-only values. Slot 31 is later overwritten with
				// the worker count in Summary rows.
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				
				//*** add this to summary .. for every pid entry
				calculateSummary(displayName, (ArrayList)measureList.clone()); 	
				
				//*** calculate wp# for every display name
				String commandLine = (String)pidCmdLine.get(pid);
				//*** Put any value for wp#
				if(commandLine == null || commandLine.trim().length() == 0){
					commandLine = "-";
				} 
				
				// Each worker row is [instance label, pid, command line]; the command line is "-"
				// when none is known.
				ArrayList wpList = new ArrayList();
				//*** Set <wp#> with w3wp for the first process
				if(copyCnt > 0){
					// The first match keeps the instance name; later matches get #1, #2 and so on.
					// Example: a second instance named K becomes K#1, or K:1 when allowHashInDesc
					// is false.
					key = key + "#" + copyCnt;
				}
				copyCnt++;
				if(!EgMainAgent.allowHashInDesc){
					key = key.replace('#', ':');
				}
				wpList.add(key);
				wpList.add(pid);
				wpList.add(commandLine);
				
				// Rows are appended to the pool's list, which the Summary step counts as worker
				// processes.
				ArrayList websiteWPlist = (ArrayList)workerProcessDD.get(poolName+"\\"+"Summary");
					if(websiteWPlist == null) websiteWPlist = new ArrayList();
					websiteWPlist.add(wpList);
				//*** Set here for pool w3wp details -- Cumulative Summary
				workerProcessDD.put(poolName+"\\"+"Summary",websiteWPlist);
				// The measure path is the pool name and the instance label separated by a
				// backslash.
				addNewMeasure(poolName +"\\"+key,measureList);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * For each IIS pool it fetches the profiler data per worker pid and turns it into counts,
	 * rates and detail lists through processProfilerData. It appends the perfmon lock/thread and
	 * security values for that pid and emits a 46-value list at "pool\w3wp[#n]". Pools without
	 * profiler data fall back to sendPerfmonMeasuresAlone. Detail lists are kept per pid so
	 * unchanged ones are not reported again.
	 */
	private void computeMeasuresFromProfiler(ArrayList pNameList, Hashtable pidCmdLine){
		try{
			// Swaps the lower-case pool names for the case IIS uses.
			pNameList = getActualName((ArrayList)pNameList.clone());
			
			// The instance separator follows allowHashInDesc, as in the worker labels of the other
			// paths.
			String instDelimiter = "#";
			if(!EgMainAgent.allowHashInDesc){
				instDelimiter = ":";
			}	
			// sNo counts processes across all pools in this call, so numbering runs on from one
			// pool to the next. Example: the third process seen is w3wp#2 even if it belongs to
			// the second pool.
			int sNo=0;
			int poolCount = pNameList.size();
			
			// Collects this cycle's per-pid top class lists; it becomes prevTopClassDetails after
			// the loop.
			Hashtable currentTopClassDetails = new Hashtable();
			long currentMTime = System.currentTimeMillis();
			
			Hashtable tmpAssemblyHash = new Hashtable();
			Hashtable tmpAppDomainHash = new Hashtable();
			Hashtable tmpModulesHash = new Hashtable();
			Hashtable tmpLkThreadsHash = new Hashtable();
			
			// Last cycle's per-pid lists, as returned by getCloneHash. The tmp tables above
			// collect this cycle's lists for the next comparison.
			Hashtable prevAssemblyHash = DTMProfilerHelper.getCloneHash((Hashtable)prevProfilerDDHash.get("Assembly"));
			Hashtable prevAppDomainHash = DTMProfilerHelper.getCloneHash((Hashtable)prevProfilerDDHash.get("AppDomain"));
			Hashtable prevModulesHash = DTMProfilerHelper.getCloneHash((Hashtable)prevProfilerDDHash.get("Modules"));
			Hashtable prevLkThreadsHash = DTMProfilerHelper.getCloneHash((Hashtable)prevProfilerDDHash.get("Threads"));
			// The pool count comes from getActualName's result, so only pools IIS still lists are
			// walked.
			for(int c=0;c<poolCount;c++){
				String displayName = "w3wp";
				String poolName = (String)pNameList.get(c);
				
				//*** Get the measures for every worker processes
				Hashtable profilerDataHash = DTMProfilerHelper.getInstance().getProfiledData(poolName.toLowerCase(),(String)this.lastGcDataTime); //*** All name should be in lower case as in command line
				
				// Missing data for a pool leads to the perfmon-only list rather than skipping the
				// pool.
				if(profilerDataHash == null || profilerDataHash.size() == 0){
					//*** Send perfmon counter values for the appPool in case of profilerDataHash size is 0 
					System.out.println("["+entity+"] no profiler data is available; add perfmon measures alone for "+poolName);
					 sendPerfmonMeasuresAlone(poolName, pidCmdLine);
					continue;
				}
				// Keys are pids, each with a companion key pid + "_ObjGraph" that holds a
				// StringBuilder.
				Enumeration en = profilerDataHash.keys();
				while(en.hasMoreElements()){
					String pid = (String)en.nextElement();
					//*** Ignore the entry made for key + "_ObjGraph"
					//**** data for each worker process
					if(pid.endsWith("_ObjGraph")){
						// Companion entries are not processes; they are fetched below together
						// with their pid.
						continue;
					}
					Hashtable pidHash = (Hashtable)profilerDataHash.get(pid);
					StringBuilder objectGraph = (StringBuilder)profilerDataHash.get(pid + "_ObjGraph");
					//For the first worker process take w3wp, for the rest append the row number
					if(sNo > 0)
						displayName = "w3wp" + instDelimiter+ sNo;
					// The measure path doubles as the key prefix for every detail table filled for
					// this process.
					String measurePath = poolName+"\\"+displayName;
					sNo++;
					//*** Taking the worker process name
					String wpName = getW3wpName(pid);
					// getW3wpName returns "" when no perfmon instance maps to the pid. If no list
					// is stored under that name, the lock/thread and security slots get -5.
					if(wpName == null)
						wpName = "";
					
					//*** calculate wp# for every display name
					String commandLine = (String)pidCmdLine.get(pid);
					//*** Put any value for wp#
					if(commandLine == null || commandLine.trim().length() == 0){
						commandLine = "-";
					} 
					
					// The worker row is recorded before the data check below, so a pid without
					// processed data still counts as a worker in the Summary.
					ArrayList wpList = new ArrayList();
					wpList.add(displayName);
					wpList.add(pid);
					wpList.add(commandLine);
					
					ArrayList websiteWPlist = (ArrayList)workerProcessDD.get(poolName+"\\"+"Summary");
					if(websiteWPlist == null) websiteWPlist = new ArrayList();
					websiteWPlist.add(wpList);
					//*** Set here for pool w3wp details -- Cumulative Summary
					workerProcessDD.put(poolName+"\\"+"Summary",websiteWPlist);
					
					
					//*** To calculate the diff measures from the previous values -- previous PID values
					ArrayList prevMeasure = (ArrayList)prevProfilerMeasure.get(pid);
					// A pid with no earlier list skips the difference block, so its rates and
					// differences stay 0 on its first cycle.
					if(prevMeasure == null) prevMeasure = new ArrayList();
					
					// Overwritten per process, so the value handed to the next getProfiledData
					// call comes from the last process handled.
					this.lastGcDataTime =DTMProfilerHelper.getString((String)pidHash.get("LastGcDateTime"));
					// Returns the map whose entries below (CLRexception, GC, AppClasses and the
					// rest) drive every profiler value. Its CpuTimeHash and LastClrDataTimeStamp
					// entries update the baselines for the next call.
					Hashtable measureHash = DTMProfilerHelper.getInstance().processProfilerData(pidHash, lastClrDataTime, maxLogicalThreads, noOfModules, topClassCount, isClrMemoryEnabled, classModuleHash, prevCpuTimeHash, timeSinceLastTest);
					
					// A pid without processed data gets no measure and keeps its previous
					// prevProfilerMeasure entry.
					if(measureHash == null || measureHash.size() == 0){
						System.out.println("["+entity+"] No profiled data for "+reportingName);
						continue;
					}
					
					//**** From ProfilerData Measures
					//*** If no entries from Profiler for each worker process -- set it -5
					//*** So, that front end will ignore all these counters for flat servers/ subgroups for count(number of Rows/sampled values)
					double cumCount = 0;
					// Values that start at -5 are not filled from profiler data here and are sent
					// as -5. Values that start at 0 are overwritten when the profiler supplies
					// them.
					double cumSize = -5;
					double gen0ObjectCount = 0;
					double gen1ObjectCount = 0;
					double gen2ObjectCount = 0;
					double percentGC = 0;
					double rateOfAssemblyCount = 0;
					double rateOfSystemClassCount = 0;
					double rateOfFailedClassCount = 0;
					double cdiffAppDomainCount = 0;
					double assemCount = 0;
					double failedClassCount = 0;
					double appDomainCount = 0;
					double cdiffAssemblyCount = 0;
					double systemClassCount = 0;
					double dotNetLockThreadCount = 0;
					
					double cdiffFinalizableObjectCount = -5;
					double rateOfLockContention = -5;
					double strongHandles = -5;
					double weakHandles = -5;
					double pinnedHandles = -5;
					double sinkBlocks = -5;
					double contention = -5;
					double curQLen = -5;
					double qLenPerSec = -5;
					double RecLogicalThCount = -5;
					double ContentionPerSec = -5;
					double RecThCount = -5;
					double TotalContention = -5;
					double CurrLgcThCount = -5;
					double PhyThCount = -5;
					
					double gen3ObjectCount = 0;
					double cdiffModuleCount = 0;
					double modulesCount = 0;
					double rateOfModuleCount = 0;
					
					double objectGraphCount = 0;
					
					double topmemory = 0;
					double avgAlloc = 0;
					double classPercentage = 0;
					double allocRate = 0;
					double objectCount = 0;
					double objectSize = 0;
					
					double sysCount = 0;
					double appCount = 0;
					double assemblyCount = 0;
					
					//*** Populating the measures
					double CLRexception = DTMProfilerHelper.getDoubleValue((Double)measureHash.get("CLRexception"));
					// Maps Gen0 to Gen3 to [count as string, optional object list] and may also
					// hold TimeInGC.
					Hashtable gcHash = (Hashtable)measureHash.get("GC");
					
					Hashtable memoryHash = (Hashtable)measureHash.get("Memory");
					
					ArrayList tmpAppCls = (ArrayList)measureHash.get("AppClasses");
					ArrayList tmpSysCls = (ArrayList)measureHash.get("SysClasses");
					ArrayList tmpAppDomain = (ArrayList)measureHash.get("AppDomain");
					ArrayList tmpAssembly = (ArrayList)measureHash.get("Assembly");
					Hashtable topClassHash = (Hashtable)measureHash.get("TopClasses");
					ArrayList tmpModules = (ArrayList)measureHash.get("Modules");
					ArrayList tmpLkThreads= (ArrayList)measureHash.get("Threads");
					ArrayList tmpFailedClas = (ArrayList)measureHash.get("FailedClasses");
					ArrayList classMemory = (ArrayList)measureHash.get("ClassMemory");
					//*** Keep the cpu time base for the next cycle
					Hashtable tmpPrevCpuTimeHash = (Hashtable)measureHash.get("CpuTimeHash");
					// The CPU time baseline is replaced with the one the profiler returns, if any.
					if(tmpPrevCpuTimeHash != null){
						this.prevCpuTimeHash = (Hashtable)tmpPrevCpuTimeHash.clone();
					}
					
					// Kept as is when the profiler returns no timestamp.
					Long tmpLastClrTime = (Long)measureHash.get("LastClrDataTimeStamp");
					if(tmpLastClrTime != null) 
						this.lastClrDataTime = tmpLastClrTime;
					
					// Without CLR memory the GC data is ignored: the generation counts and
					// percentGC stay 0 and no GC detail rows are added.
					if(gcHash == null || !isClrMemoryEnabled) //*** Initialize again .. if clr_memory is not enabled.. 
						gcHash = new Hashtable();
					
					//**** Storing the GCObject and just key for the map in DD.
					ArrayList gcData = null;
					ArrayList gcObjectData = null;
					double val = 0;
					// A count of 0 or less leaves the generation at 0 and adds no detail row. The
					// object list goes through sortGcDDList with topClassCount before it is stored
					// under path + ":Gen0".
					gcData = (ArrayList)gcHash.get("Gen0");
					
					// Gen1 to Gen3 below follow the same steps with their own keys.
					if(gcData != null && gcData.size() >0){
						val = EgLangInfo.getDoubleValue((String)gcData.get(0));
						if(val > 0) {
							
							gen0ObjectCount = val ;
							if(gcData.size() >1){
								gcObjectData = (ArrayList)gcData.get(1);
								
								gcObjectData = DTMProfilerHelper.sortGcDDList(gcObjectData, topClassCount);
								gcDDHash.put(measurePath +":Gen0", gcObjectData);
							}
						}
					}
					gcData = (ArrayList)gcHash.get("Gen1");
					if(gcData != null && gcData.size() >0){
						val = EgLangInfo.getDoubleValue((String)gcData.get(0));
						if(val > 0) {
							gen1ObjectCount = val ;
							if(gcData.size() >1){
								gcObjectData = (ArrayList)gcData.get(1);
								
								gcObjectData = DTMProfilerHelper.sortGcDDList(gcObjectData, topClassCount);
								gcDDHash.put(measurePath +":Gen1", gcObjectData);
							}
						}
					}
					gcData = (ArrayList)gcHash.get("Gen2");
					if(gcData != null && gcData.size() >0){
						val = EgLangInfo.getDoubleValue((String)gcData.get(0));
						if(val > 0) {
							gen2ObjectCount = val ;
							if(gcData.size() >1){
								gcObjectData = (ArrayList)gcData.get(1);
								
								gcObjectData = DTMProfilerHelper.sortGcDDList(gcObjectData, topClassCount);
								gcDDHash.put(measurePath +":Gen2", gcObjectData);
							}
						}
					}
					gcData = (ArrayList)gcHash.get("Gen3");
					if(gcData != null && gcData.size() >0){
						val = EgLangInfo.getDoubleValue((String)gcData.get(0));
						if(val > 0) {
							gen3ObjectCount = val ;
							if(gcData.size() >1){
								gcObjectData = (ArrayList)gcData.get(1);
								gcObjectData = DTMProfilerHelper.sortGcDDList(gcObjectData, topClassCount);
								gcDDHash.put(measurePath +":Gen3", gcObjectData);
							}
						}
					}
					// The time is divided by 1000 and by the interval. Example: 3000 over a
					// 60-second interval gives 3/60 = 0.05.
					if(gcHash != null && gcHash.containsKey("TimeInGC")){
						val = DTMProfilerHelper.getDoubleValue((Double)gcHash.get("TimeInGC"));
						if(val >=0){
							percentGC = (val / 1000) / timeSinceLastTest; //*** Sec / sec
						}
					} 
					
					// Layout is [count, total, optional detail list]; the detail list is stored
					// only when system classes are enabled.
					if(tmpSysCls != null && tmpSysCls.size() >=2){
						sysCount = DTMProfilerHelper.getDoubleValue((Double)tmpSysCls.get(0));
						systemClassCount = DTMProfilerHelper.getDoubleValue((Double)tmpSysCls.get(1));
						if(isSystemClassEnabled){
							if(tmpSysCls.size() >=3){
								ArrayList sysClassDDList = (ArrayList)tmpSysCls.get(2);
								if(sysClassDDList == null){
									sysClassDDList = new ArrayList();
								}
								sysClassDDHash.put(measurePath, sysClassDDList);
							}
						}
					}
					
					// Application classes carry [count, optional detail list], stored without a
					// change check.
					if(tmpAppCls != null && tmpAppCls.size() >=1){
						appCount = DTMProfilerHelper.getDoubleValue((Double)tmpAppCls.get(0));
						if(tmpAppCls.size() >=2){
							ArrayList appClassDDList = (ArrayList)tmpAppCls.get(1);
							if(appClassDDList == null){
								appClassDDList = new ArrayList();
							}
							appClassDDHash.put(measurePath, appClassDDList);
						}
					}
					if(tmpFailedClas != null && tmpFailedClas.size() >=1){
						failedClassCount = DTMProfilerHelper.getDoubleValue((Double)tmpFailedClas.get(0));
						if(tmpFailedClas.size() >=2){
							ArrayList failedClsDDList = (ArrayList)tmpFailedClas.get(1);
							if(failedClsDDList == null){
								failedClsDDList = new ArrayList();
							}
							failedClsDDHash.put(measurePath, failedClsDDList);
						}
					}
					// The assembly list goes into assemblyDDHash only when it differs from this
					// pid's list of last cycle, or when there is none. It is recorded in
					// tmpAssemblyHash in either case, so an unchanged list is not reported again.
					if(tmpAssembly != null && tmpAssembly.size() >= 2){
						assemCount = DTMProfilerHelper.getDoubleValue((Double)tmpAssembly.get(0));
						assemblyCount = DTMProfilerHelper.getDoubleValue((Double)tmpAssembly.get(1));
						if(tmpAssembly.size() >=3){
							ArrayList assemblyDDList = (ArrayList)tmpAssembly.get(2);
							if(assemblyDDList == null){
								assemblyDDList = new ArrayList();
							}
							
							// The comparison uses ArrayList.equals, which matches element by
							// element in order.
							ArrayList prevList = (ArrayList)prevAssemblyHash.get(pid);
							if(prevList == null || (prevList != null && (!prevList.equals(assemblyDDList)))){
									assemblyDDHash.put(measurePath, assemblyDDList);
								}
								tmpAssemblyHash.put(pid, assemblyDDList);
							
						}
					}
					// App domains, modules and threads below use the same change check against
					// their own previous table.
					if(tmpAppDomain != null && tmpAppDomain.size() >=1){
						appDomainCount = DTMProfilerHelper.getDoubleValue((Double)tmpAppDomain.get(0));
						if(tmpAppDomain.size() >=2){
							ArrayList appDomainDDList = (ArrayList)tmpAppDomain.get(1);
							if(appDomainDDList == null){
								appDomainDDList = new ArrayList();
							}
							ArrayList prevList = (ArrayList)prevAppDomainHash.get(pid);
							if(prevList == null || (prevList != null && (!prevList.equals(appDomainDDList)))){
								appDomainDDHash.put(measurePath, appDomainDDList);
							}
							tmpAppDomainHash.put(pid, appDomainDDList);
							
						}
					}
					if(tmpModules != null && tmpModules.size() >=1){
						modulesCount = DTMProfilerHelper.getDoubleValue((Double)tmpModules.get(0));
						if(tmpModules.size() >=2){
							ArrayList moduleDDList = (ArrayList)tmpModules.get(1);
							if(moduleDDList == null){
								moduleDDList = new ArrayList();
							}
							ArrayList prevList = (ArrayList)prevModulesHash.get(pid);
							if(prevList == null || (prevList != null && (!prevList.equals(moduleDDList)))){
								modulesDDHash.put(measurePath, moduleDDList);
							}
							tmpModulesHash.put(pid, moduleDDList);
							
						}
					}
					if(tmpLkThreads != null && tmpLkThreads.size() >=1){
						dotNetLockThreadCount = DTMProfilerHelper.getDoubleValue((Double)tmpLkThreads.get(0));
						if(tmpLkThreads.size() >=2){
							ArrayList lkThreadDDList = (ArrayList)tmpLkThreads.get(1);
							if(lkThreadDDList == null){
								lkThreadDDList = new ArrayList();
							}
							ArrayList prevList = (ArrayList)prevLkThreadsHash.get(pid);
							if(prevList == null || (prevList != null && (!prevList.equals(lkThreadDDList)))){
								logicalThreadDDHash.put(measurePath, lkThreadDDList);
							}
							tmpLkThreadsHash.put(pid, lkThreadDDList);
							
						}
					}
					
					// Object graph counts are taken only when CLR memory is enabled.
					if(isClrMemoryEnabled && classMemory != null && classMemory.size() >=1){
						objectGraphCount = DTMProfilerHelper.getDoubleValue((Double)classMemory.get(0));
						if(classMemory.size() >=2){
							ArrayList objGraphDDList = (ArrayList)classMemory.get(1);
							if(objGraphDDList == null){
								objGraphDDList = new ArrayList();
							}
							objectGraphDD.put(measurePath, objGraphDDList);
						}
					}
					
					// Missing top class data becomes an empty table, so the code below takes the
					// branch that uses last cycle's lists.
					if(topClassHash == null || topClassHash.size() == 0){
						System.out.println("["+entity+"] topClassHash is NULL or empty");
						topClassHash = new Hashtable();
					}
					//*** To store the previous interval values always and put it into DD include cdiff only if memory not found
					Hashtable pidHashForTopClasses = new Hashtable();
					//** gen0
					ArrayList tmpTopClasses = (ArrayList)topClassHash.get("Gen0");
					//* Gen0
					if(tmpTopClasses != null && tmpTopClasses.size() >0){
						topClassDetails.put(measurePath +":Gen0", (ArrayList)tmpTopClasses.clone());
						pidHashForTopClasses.put("Gen0", (ArrayList)tmpTopClasses.clone());
					}
					//* Gen1
					tmpTopClasses = (ArrayList)topClassHash.get("Gen1");
					if(tmpTopClasses != null && tmpTopClasses.size() >0){
						topClassDetails.put(measurePath +":Gen1", (ArrayList)tmpTopClasses.clone());
						pidHashForTopClasses.put("Gen1", (ArrayList)tmpTopClasses.clone());
					}
					//* Gen2
					tmpTopClasses = (ArrayList)topClassHash.get("Gen2");
					if(tmpTopClasses != null && tmpTopClasses.size() >0){
						topClassDetails.put(measurePath +":Gen2", (ArrayList)tmpTopClasses.clone());
						pidHashForTopClasses.put("Gen2", (ArrayList)tmpTopClasses.clone());
					}
					//* Gen3
					tmpTopClasses = (ArrayList)topClassHash.get("Gen3");
					if(tmpTopClasses != null && tmpTopClasses.size() >0){
						topClassDetails.put(measurePath +":Gen3", (ArrayList)tmpTopClasses.clone());
						pidHashForTopClasses.put("Gen3", (ArrayList)tmpTopClasses.clone());
					}
					//** Set DateTime ... only if any detail present
					if(pidHashForTopClasses != null && pidHashForTopClasses.size() >0){
						// Lists found this cycle are stamped with the current time.
						pidHashForTopClasses.put("DateTime", new Long(currentMTime));
						currentTopClassDetails.put(pid, pidHashForTopClasses);
					}else{
						//**** Get Prev Object Values and check if we have need to set TopClasses
						Hashtable prevTopClassData = (Hashtable)prevTopClassDetails.get(pid);
						// Without new lists, the stored lists are sent again only once more than
						// gcMemDDCheckTime has passed since their stamp, and the stamp is then
						// renewed. Example: lists stamped at time T go out again on the first
						// cycle after T + gcMemDDCheckTime.
						if(prevTopClassData == null) prevTopClassData = new Hashtable();
						
						long lastDataTime = 0;
						Long lastDataTimeObj = (Long)prevTopClassData.get("DateTime");
						if(lastDataTimeObj != null)  {
							lastDataTime = lastDataTimeObj.longValue();
						}
						// A missing stamp reads as 0, so the lists are not sent again.
						if(lastDataTime > 0 && ((currentMTime - lastDataTime) > gcMemDDCheckTime)){
							tmpTopClasses = (ArrayList)prevTopClassData.get("Gen0");
							if(tmpTopClasses != null && tmpTopClasses.size() >0){
								topClassDetails.put(measurePath +":Gen0", (ArrayList)tmpTopClasses.clone());
							}
							tmpTopClasses = (ArrayList)prevTopClassData.get("Gen1");
							if(tmpTopClasses != null && tmpTopClasses.size() >0){
								topClassDetails.put(measurePath +":Gen1", (ArrayList)tmpTopClasses.clone());
							}
							tmpTopClasses = (ArrayList)prevTopClassData.get("Gen2");
							if(tmpTopClasses != null && tmpTopClasses.size() >0){
								topClassDetails.put(measurePath +":Gen2", (ArrayList)tmpTopClasses.clone());
							}
							tmpTopClasses = (ArrayList)prevTopClassData.get("Gen3");
							if(tmpTopClasses != null && tmpTopClasses.size() >0){
								topClassDetails.put(measurePath +":Gen3", (ArrayList)tmpTopClasses.clone());
							}
							prevTopClassData.put("DateTime", new Long(currentMTime));
						}
						// Last cycle's data, restamped or not, is carried forward so it survives
						// into prevTopClassDetails.
						currentTopClassDetails.put(pid, prevTopClassData);
					}
					
					 
					//*** Class Module Hash
					Hashtable classModuleMap = (Hashtable)topClassHash.get("ClassModuleHash");
					// A non-empty module map replaces the one handed to processProfilerData next
					// time.
					if(classModuleMap != null && classModuleMap.size() > 0){
						this.classModuleHash = (Hashtable)classModuleMap.clone(); //** Overwrite the previous classModuleMap
					}
					//*** Summary should have at least 8 values
					ArrayList memSummary = (ArrayList)topClassHash.get("Summary");
					// Indexes 1 to 6 become the six memory summary values, with negatives clamped
					// to 0.
					if(isClrMemoryEnabled && memSummary != null && memSummary.size() >= 8){
						double memoryDelta = DTMAzureHelper.getDoubleValue((Double)memSummary.get(0));
						if(memoryDelta < 0)
							memoryDelta = 0;
						topmemory = DTMAzureHelper.getDoubleValue((Double)memSummary.get(1));
						if(topmemory < 0)
							topmemory = 0;
						avgAlloc = DTMAzureHelper.getDoubleValue((Double)memSummary.get(2));
						if(avgAlloc < 0)
							avgAlloc = 0;
						classPercentage = DTMAzureHelper.getDoubleValue((Double)memSummary.get(3));
						if(classPercentage < 0)
							classPercentage = 0;
						allocRate = DTMAzureHelper.getDoubleValue((Double)memSummary.get(4));
						if(allocRate < 0)
							allocRate = 0;
						objectCount = DTMAzureHelper.getDoubleValue((Double)memSummary.get(5));
						if(objectCount < 0)
							objectCount = 0;
						objectSize = DTMAzureHelper.getDoubleValue((Double)memSummary.get(6));
						if(objectSize < 0)
							objectSize = 0;
					}else if(!isClrMemoryEnabled){
						// Without CLR memory the top class table is emptied, so no top class
						// details are reported.
						this.topClassDetails = new Hashtable();
					}
					
					//*** Update the diff value only if prevMeasure is not null
					if(prevMeasure != null && prevMeasure.size() > 16){ 
						//**Previous values
						double systemClassCountTemp = DTMProfilerHelper.getDoubleValue((Double)prevMeasure.get(16));
						// prevMeasure is this pid's previous 46-value list. Indexes 16, 11, 13, 34
						// and 14 hold its system class, assembly, failed class, module and app
						// domain counts.
						double assemCountTemp = DTMProfilerHelper.getDoubleValue((Double)prevMeasure.get(11));
						double failedClassCountTemp = DTMProfilerHelper.getDoubleValue((Double)prevMeasure.get(13));
						double moduleCountTemp = DTMProfilerHelper.getDoubleValue((Double)prevMeasure.get(34));
						double appDomainCountTemp = DTMAzureHelper.getDoubleValue((Double)prevMeasure.get(14));
						//****values for the Diff
						double cdiffSysCount = DTMProfilerHelper.getCommDiffMeasure(systemClassCountTemp, systemClassCount);
						cdiffAssemblyCount = DTMProfilerHelper.getCommDiffMeasure(assemCountTemp, assemCount);
						double cdiffFailedCount = DTMProfilerHelper.getCommDiffMeasure(failedClassCountTemp, failedClassCount);
						cdiffModuleCount = DTMProfilerHelper.getCommDiffMeasure(moduleCountTemp, modulesCount);
						cdiffAppDomainCount = DTMAzureHelper.getCommDiffMeasure(appDomainCountTemp, appDomainCount);
						
						
						// Each rate divides a difference by the interval, and only non-negative
						// differences are used. Example: if getCommDiffMeasure gives 30 for system
						// classes over 60 seconds, the rate is 0.5.
						if(timeSinceLastTest > 0){
							if(cdiffSysCount >= 0)
								rateOfSystemClassCount = cdiffSysCount/timeSinceLastTest;
							if(cdiffAssemblyCount >= 0)
								rateOfAssemblyCount = cdiffAssemblyCount / timeSinceLastTest;
							if(cdiffFailedCount >= 0)
								rateOfFailedClassCount = cdiffFailedCount / timeSinceLastTest;
							if(cdiffModuleCount >= 0)
								rateOfModuleCount = cdiffModuleCount / timeSinceLastTest;
						}
					}
										
					//*** Profiler Measures
					ArrayList result = new ArrayList();
					//*** Exception Entries
					result.add(new Double(CLRexception));
					
					// Indexes 1 to 17 follow. The Summary code relies on percentGC being at index
					// 5.
					result.add(new Double(cumSize));
					result.add(new Double(gen0ObjectCount));	//memory count for gen 0 objects
					result.add(new Double(gen1ObjectCount));	//memory count for gen 1 objects
					result.add(new Double(gen2ObjectCount));	// memory count for gen 2 objects
					result.add(new Double(percentGC));
					result.add(new Double(cdiffFinalizableObjectCount));
					result.add(new Double(rateOfAssemblyCount));
					result.add(new Double(rateOfSystemClassCount));
					result.add(new Double(rateOfFailedClassCount));
					result.add(new Double(cdiffAppDomainCount));
					result.add(new Double(assemCount));
					result.add(new Double(rateOfLockContention));
					result.add(new Double(failedClassCount));
					result.add(new Double(appDomainCount));
					result.add(new Double(cdiffAssemblyCount));
					result.add(new Double(systemClassCount));
					result.add(new Double(dotNetLockThreadCount));
					
					//*** get the values from ArrayList and put into result ArrayList.
					 ArrayList arr = (ArrayList)this.lockThread.get(wpName);
					 ArrayList tmpArr = (ArrayList)this.clrSecurity.get(wpName);
					
					 // The lock/thread and security lists are keyed by perfmon instance name,
					 // found for this pid through getW3wpName. Index 0 of the lock/thread list is
					 // skipped, leaving 9 values at slots 18 to 26.
					 if(arr != null){
						 for(int pos=1;pos<arr.size();pos++) { //*** Start from 1 .. as the first measure will be sent as non-measure. Lock Thread Count
						 	result.add(new Double(DTMProfilerHelper.getDoubleValue((Double)arr.get(pos))));
						 }
					 }else{   //*** -5 for all .. if there is no values
					 	for(int pos=1;pos<10;pos++) { //*** Start from 1 .. as the first measure will be sent as non-measure
						 	result.add(new Double(-5));
					 	}
					 }
				
					 if(tmpArr != null){   //Security Counter
						for(int pos=0;pos<tmpArr.size();pos++){
						result.add(new Double(DTMProfilerHelper.getDoubleValue((Double)tmpArr.get(pos))));
						}
					}
					else {  //*** 4 security count if there is no values
						for(int pos=0;pos<4;pos++){
							result.add(new Double(-5));
						}	
					}
					//*** Profiler Measures
					result.add(new Double(-5));
					// The -5 just above is slot 31, later overwritten with the worker count in
					// Summary rows. Gen3 is slot 32 and the module count slot 34, the index read
					// back from prevMeasure.
					result.add(new Double(gen3ObjectCount));
					result.add(new Double(cdiffModuleCount));
					result.add(new Double(modulesCount));
					result.add(new Double(rateOfModuleCount));
					result.add(new Double(objectGraphCount));
					
					//*** Memory summary
					result.add(new Double(topmemory));
					result.add(new Double(avgAlloc));
					result.add(new Double(classPercentage));
					result.add(new Double(allocRate));
					result.add(new Double(objectCount));
					result.add(new Double(objectSize));
					
					// *** sys app assem
					result.add(new Double(sysCount));
					result.add(new Double(appCount));
					result.add(new Double(assemblyCount));
					//*** Pass the measures for summary
					if(isWebsiteConfigured)
						calculateSummary(poolName, (ArrayList)result.clone());
					
					// Reported under "pool\w3wp[#n]"; the Summary rows are emitted later by
					// computeMeasures.
					addNewMeasure(measurePath,result);
					// A copy is stored, so the list given to addNewMeasure and the baseline do not
					// share changes.
					prevProfilerMeasure.put(pid, (ArrayList)result.clone()); //*** For next cycle .. for getting diff of diff measures
												
				}
			}
			// These replace last cycle's tables, so pids not seen this cycle drop out of the
			// comparisons. If an exception ends the loop early, none of them is updated.
			this.prevTopClassDetails = (Hashtable) currentTopClassDetails.clone(); //*** prevTopClassDetails for every cycle
			this.prevProfilerDDHash.put("Assembly", tmpAssemblyHash);
			this.prevProfilerDDHash.put("AppDomain", tmpAppDomainHash);
			this.prevProfilerDDHash.put("Modules", tmpModulesHash);
			this.prevProfilerDDHash.put("Threads", tmpLkThreadsHash);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reverse lookup in proccessIdHash: returns the first instance name whose pid, after trimming,
	 * equals pid, or "" if none. Which match comes first depends on Hashtable order.
	 */
	private String getW3wpName(String pid){
		String wpName = "";
		Enumeration pidEnum = this.proccessIdHash.keys();
		while(pidEnum.hasMoreElements()){
			String prKey = (String)pidEnum.nextElement();
			if(prKey == null || prKey.trim().length() ==0)
				continue;
			String prPid = (String)this.proccessIdHash.get(prKey);
			// The trimmed stored pid is compared with the pid as given.
			if(prPid != null && prPid.trim().equals(pid)){
				wpName = prKey;
				break;
			}
		}
		return wpName;
	}
	
	/**
	 * Reads the five perfmon objects and builds one list per instance: 1 exception, 5 GC, 11
	 * loading, 10 lock/thread and 4 security values, 31 in all, with -5 where an object had no
	 * entry. With a website, only w3wp instances whose pool is in pNameList are reported as
	 * "pool\w3wp[#n]" and added to the Summary. Without one, every instance is reported under its
	 * own name.
	 */
	private void computeMeasuresFromPerfmon(ArrayList pNameList, Hashtable pidList, Hashtable pidCmdLine){
		EgJNIUtil util1 = null;
		EgJNIUtil util2 = null;
		EgJNIUtil util3 = null;
		EgJNIUtil util4 = null;
		EgJNIUtil util5 = null; 
		try{
			
			// Applies only to the remote perfmon read.
			if(isPerfmon){
				// Remote perfmon needs a resolved nbtName; without one the perfmon readers are
				// stopped and no counters are read.
				checkNbt();
			 	if(nbtName == null){
			 		System.out.println("["+entity+"] nbtName == null stopping perfmon readers for "+reportingName);
			 		stopTest1(); stopTest2(); stopTest3(); stopTest4(); stopTest5();
			 		return;
			 	}
			 	EgJNIUtil.isHostAvailable(nbtName);
			}
			// The GC read must come before the pool mapping below, because it fills
			// proccessIdHash.
			this.clrException = getExcepCountValue(clr_except_obj, except_counter);   //Non Profiler Measures
			this.clrGc = getGCCountValue(clr_gc_obj, gc_count);  
			this.clrLoad = getLoadCountValue(clr_load_obj, load_count);  
			this.lockThread = getLkThreadCountValue(lock_thread_obj, lock_thread_count); 
			this.clrSecurity = getSecCountValue(clr_sec_obj, clr_sec_count);
			
			if(clrException == null){
				clrException = new Hashtable();
			}
			if(clrGc == null){
				clrGc = new Hashtable();
			}
			if(clrLoad == null){
				clrLoad = new Hashtable();
			}
			if(lockThread == null){
				lockThread = new Hashtable();
			}
			if(clrSecurity == null){
				clrSecurity = new Hashtable();
			}
			if(proccessIdHash == null){
				proccessIdHash = new Hashtable();
			}
			
			// matchCnt becomes 1 once any instance maps to a configured pool. copyCnt numbers the
			// matches across all pools in this call.
			int matchCnt = 0;
			int copyCnt = 0;
			// Holds w3wp instances that map to no configured pool; they are reported only if
			// nothing matched.
			Hashtable copyInstHash = new Hashtable();
			Enumeration perEnum = clrException.keys(); 
			while(perEnum.hasMoreElements()){
				String key = (String)perEnum.nextElement();
				// With a website, instances whose names lack w3wp are skipped before any list is
				// built.
				if(isWebsiteConfigured &&  key.indexOf("w3wp") == -1)    //*** w3wp collection only
				 	continue;
			
					ArrayList exceptArr = (ArrayList)this.clrException.get(key);
					ArrayList gcArr = (ArrayList)this.clrGc.get(key);
					ArrayList loadArr = (ArrayList)this.clrLoad.get(key);
					ArrayList lockArr = (ArrayList)this.lockThread.get(key);
					ArrayList secArr = (ArrayList)this.clrSecurity.get(key);
					
					//**** build measure list
					ArrayList measureList = new ArrayList();
					// Each block copies the getter's list or, when the instance has no entry, adds
					// that object's usual count of -5 values, keeping later slots in place.
					if(exceptArr != null){
						for(int i=0;i<exceptArr.size();i++){
							measureList.add(new Double(((Double)exceptArr.get(i)).doubleValue()));
						}
					}else{
						for(int i=0;i<1;i++){
							measureList.add(new Double(-5));
						}
					}
					
					if(gcArr != null){
						for(int i=0;i<gcArr.size();i++){
							measureList.add(new Double(((Double)gcArr.get(i)).doubleValue()));
						}
					}else{
						for(int i=0;i<5;i++){
							measureList.add(new Double(-5));
						}
					}
					if(loadArr != null){
						for(int i=0;i<loadArr.size();i++){
							measureList.add(new Double(((Double)loadArr.get(i)).doubleValue()));
						}
					}else{
						for(int i=0;i<11;i++){
							measureList.add(new Double(-5));
						}
					}
					if(lockArr != null){
						for(int i=0;i<lockArr.size();i++){
							measureList.add(new Double(((Double)lockArr.get(i)).doubleValue()));
						}
					}else{
						for(int i=0;i<10;i++){
							measureList.add(new Double(-5));
						}
					}
					
					if(secArr != null){
						for(int i=0;i<secArr.size();i++){
							measureList.add(new Double(((Double)secArr.get(i)).doubleValue()));
						}
					}else{
						for(int i=0;i<4;i++){
							measureList.add(new Double(-5));
						}
					}
					//*** One more measure when more than 31 measures are configured
					if(measureCount > 31){
						// This extra slot takes the worker count in the pool's Summary row.
						measureList.add(new Double(-5));
					}
					
					if(isWebsiteConfigured){
							String displayname = null;
							
							if(key.indexOf("w3wp") == -1)    //*** w3wp collection only
							 	continue;
							
							// Without a pid, or a pool for that pid, the instance name itself is
							// used as the display name.
							String pid = (String)proccessIdHash.get(key);
							if(pid != null){
								displayname = (String)pidList.get(pid);
							}
							if(displayname == null){
								displayname = key;
							}
							
							// Pool names from the site map are compared with the lower-cased
							// display name.
							if(pNameList.indexOf(displayname.trim().toLowerCase()) > -1){
								matchCnt = 1;
								//*** Summary calculation.. done with display name
								
								calculateSummary(displayname, (ArrayList)measureList.clone());
								
							//*** calculate wp# for every display name
							String commandLine = (String)pidCmdLine.get(pid);
							//*** Put any value for wp#
							if(commandLine == null || commandLine.trim().length() == 0){
								commandLine = "-";
							} 
							
							ArrayList wpList = new ArrayList();
							String wpString = key;
							
							//*** To follow the UI format.. set the first as w3wp else set as w3wp#copycnt
							if(copyCnt == 0){
								// Labels ignore the instance name: the first match is w3wp, later
								// ones w3wp#1, w3wp#2 across all pools. Example: the second match
								// becomes w3wp:1 when allowHashInDesc is false.
								wpString = "w3wp";
							}else {
								wpString = "w3wp"+"#"+copyCnt;
							}
							copyCnt++;
							if(!EgMainAgent.allowHashInDesc){
								wpString = wpString.replace('#', ':');
							}
							
							wpList.add(wpString);
							wpList.add(pid);
							wpList.add(commandLine);
							
							ArrayList websiteWPlist = (ArrayList)workerProcessDD.get(displayname+"\\"+"Summary");
							if(websiteWPlist == null) websiteWPlist = new ArrayList();
							websiteWPlist.add(wpList);
							//*** Set here for pool w3wp details -- Cumulative Summary
							workerProcessDD.put(displayname+"\\"+"Summary",websiteWPlist);
							
							// The list given to calculateSummary was a copy, so the Summary
							// averaging does not change this list.
							addNewMeasure(displayname +"\\"+wpString,measureList);
							
							}else{
							//*** Store the measure list for the w3wp instances which doesn't map the pool
								if(displayname.indexOf("w3wp") > -1){
									copyInstHash.put(displayname, measureList);
								}
							}
						} 
					else{
						addNewMeasure(key,measureList);
					}
			}
			
			//* Send measures for the unmapped instances if no instance matched a pool
			if(isWebsiteConfigured && (matchCnt == 0)){
				// Each parked instance is reported under its own name.
				Enumeration copyEnum = copyInstHash.keys();
				while(copyEnum.hasMoreElements()){
					String key =(String)copyEnum.nextElement();
					ArrayList measureArr = (ArrayList)copyInstHash.get(key);
					if(measureArr != null && key != null){
						addNewMeasure(key,measureArr);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns what EgAppPid gives for localhost, which computeMeasures reads as pid to command
	 * line. If execute throws, the initial empty table is returned.
	 */
	private Hashtable getCommandLine(){
		//TABLE1 : App_pool						CMDLINE
		//TABLE2: Process_id(from PERFMON)  	CMDLINE
		//Match CMDLINE to get Process_id vs Appname mapping
		Hashtable outList = new Hashtable();
		try{
			// The second argument is passed to EgAppPid exactly as given.
			outList = new EgAppPid().execute("localhost",true);
			if(outList != null){
				return outList;
			}
	
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return outList;
	}  
	

	
	/**
	 * Merges one process list into the running summary for key, column by column. The first list
	 * is stored as given. After that, each column sums the non-negative values; when both are
	 * negative, the result keeps the shared value if they are equal and is 0 otherwise. Examples:
	 * 3 and 4 give 7; -5 and 2 give 2; -5 and -5 give -5; -1 and -5 give 0.
	 */
	private void calculateSummary(String key, ArrayList measurelist){
		try{
			ArrayList arr = (ArrayList)summaryMeasureHash.get(key);
			if(arr == null || arr.size() == 0){
				// Callers pass a copy, because computeMeasures later changes the stored list with
				// set().
				summaryMeasureHash.put(key, measurelist);
				return;
			}
			ArrayList newMeasureList = new ArrayList();
			double value1, value2, sum;
			int size = arr.size();
			// Later lists must be at least as long as the stored one, or get() throws and the
			// summary keeps its previous value.
			for(int i=0; i<size; i++){
				value1 = ((Double)arr.get(i)).doubleValue();
				value2 = ((Double)measurelist.get(i)).doubleValue();
				sum = 0;
				// The all-negative case keeps a shared marker such as -5.
				if(value1 < 0 && value2 < 0){
					if(value2 == value1){
						sum = value2;						
					}	
				}else{
					if(value1 >=0){
						sum = sum + value1;	
					}
					if(value2 >= 0){
						sum = sum + value2;	
					}
				}
				
				newMeasureList.add(new Double(sum));
			}			
			
			summaryMeasureHash.put(key, newMeasureList);
			return;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the exception counter locally when not agentless, or remotely from nbtName when
	 * perfmon is used, and maps each instance to a one-value list. The _Global_ instance gets -5.
	 * With no instances or no result it stops util1 and returns an empty table.
	 */
	public Hashtable getExcepCountValue(String objectname, String[] counters){
		String []apps = null;	
		double [][] result = (double [][])null;
		Hashtable measures = new Hashtable(); //*** Create and use this hash or else any other non-static hash
		
		// When agentless without perfmon, neither branch runs, result stays null and the reader is
		// stopped.
		if(!meAgentless) {
			if(util1 == null)
				util1 = new EgJNIUtil();
			apps = util1.discoverInstances(objectname);
			if(apps == null || apps.length == 0){ 			
				stopTest1();
				return measures;
			}
			result = util1.getCounterValue(objectname,apps,counters);
		}else if(isPerfmon){			
			if(util1 == null)
				util1 = new EgJNIUtil();
			apps = util1.discoverRemoteObjects(nbtName);
			if(apps == null || apps.length == 0) {
			 	stopTest1();
			 	return measures;
			}
			result = util1.getCounterValue(objectname,apps,counters,nbtName,"perfmon");
		}
		if(result == null){
			 stopTest1();   	
			 return measures;
		 }
		
		 for(int i=0;i<result.length;i++){
			 ArrayList measureList = new ArrayList();
			 // The _Global_ name is looked up through EgLangInfo.getPerfmonInstance before
			 // comparing.
			 if(apps[i].equalsIgnoreCase(EgLangInfo.getPerfmonInstance("_Global_"))){
				measureList.add(new Double(-5));
			 }else{
			 	measureList.add(new Double(result[i][0]));  //*** Include only one counter
			 }
			 measures.put(apps[i], measureList);
		}
		return measures;
	}
	
	//*** gen __Count -- use prev and current values to calculate diff 
	
	public Hashtable getGCCountValue(String objectname, String[] counters){
		// On a discovery or read failure this getter returns the previous clrGc table rather than
		// an empty one, after stopTest2 has cleared the GC baselines.
		String []apps = null;
		double [][] result = (double [][])null;
		Hashtable measures = new Hashtable(); 
		if(!meAgentless) {
			if(util2 == null)
				util2 = new EgJNIUtil();
			apps = util2.discoverInstances(objectname);
			if(apps == null || apps.length == 0){ 			
				stopTest2();
				// Returning clrGc keeps last cycle's GC lists in use for this cycle.
				return clrGc;
			}
			 result = util2.getCounterValue(objectname,apps,counters);
		}
		else if(isPerfmon){			
			if(util2 == null)
				util2 = new EgJNIUtil();
			apps = util2.discoverRemoteObjects(nbtName);
			if(apps == null || apps.length == 0) {
			 	stopTest2();
			 	return clrGc;
			}
			//**** 5 index mapped to proccess ID in perfmon
			 result = util2.getCounterValue(objectname,apps,counters,nbtName,"perfmon");
			
		}
		if(result == null){
			 stopTest2();
			 return clrGc;
		}
		
		for(int i=0;i<result.length;i++){
			  String key = "";
			  ArrayList measureList = new ArrayList();
			  key = apps[i];
			  // Heap bytes become megabytes: 52428800 bytes gives 50.0.
			  double cumAllHeapSize = result[i][0]/bToMb;//*** in megabytes
			  // _Global_ gets five -5 values and adds no baseline or pid.
			  if(apps[i].equalsIgnoreCase(EgLangInfo.getPerfmonInstance("_Global_"))){
				 	measureList.add(new Double(-5));
				 	measureList.add(new Double(-5));
				 	measureList.add(new Double(-5));
				 	measureList.add(new Double(-5));
				 	measureList.add(new Double(-5));
			 }else{
				double gc0 = -5;
				double gc1 = -5;
				double gc2 = -5;
				double cdiffgc0 = -5;
				double cdiffgc1 = -5;
				double cdiffgc2 = -5;
				// Baseline counts come from this instance's previous read; without one they stay
				// -5, so the collection rates are -5 on an instance's first cycle.
				ArrayList prevGCList = (ArrayList)this.prevGCMeasure.get(apps[i]);
				if(prevGCList != null && prevGCList.size() >= 3){  //*** check array size 3
					gc0 = ((Double)prevGCList.get(0)).doubleValue();
					gc1 = ((Double)prevGCList.get(1)).doubleValue();
					gc2 = ((Double)prevGCList.get(2)).doubleValue();
				}
				
				//*** Update cdiff
				double ngc0 = result[i][1];
				double ngc1 = result[i][2];
				double ngc2 = result[i][3];
				// The new counts are stored before the rates are computed, but the rates use the
				// local copies of the old ones.
				ArrayList curGCList = new ArrayList();
				curGCList.add(new Double(ngc0));
				curGCList.add(new Double(ngc1));
				curGCList.add(new Double(ngc2));
				//*** replace the relevant one
				this.prevGCMeasure.put(key, curGCList);  //key value from apps[i]
				
				measureList.add(new Double(cumAllHeapSize));
				// Example: 100 Gen 0 collections before and 160 now over a 60-second interval give
				// 1.0.
				measureList.add(new Double(getGcDiffMeasure(gc0,ngc0))); //gencount 
				measureList.add(new Double(getGcDiffMeasure(gc1,ngc1))); //gencount1
				measureList.add(new Double(getGcDiffMeasure(gc2,ngc2))); //gencount2
				// The percentage is reported as read.
				measureList.add(new Double(result[i][4])); // %time in GC
				
				try{
					if(isWebsiteConfigured && key.indexOf("w3wp") > -1) {
						// The Process ID counter comes back as a double, so String.valueOf gives
						// text such as "1234.0", and the part before the dot, 1234, is kept.
						String pid = String.valueOf(result[i][5]);					
						pid = pid.substring(0, pid.indexOf("."));
						proccessIdHash.put(key, pid);
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
				}
			  measures.put(apps[i], measureList);
		}
		return measures;
	}
	/**
	 * Reports columns 0 to 6 as read, with column 6 converted to megabytes when positive. It then
	 * adds four differences of the cumulative columns 7 to 10 against this instance's previous
	 * read, 11 values per instance. Unlike the other getters, it gives _Global_ no special
	 * handling.
	 */
	public Hashtable getLoadCountValue(String objectname, String[] counters){
		String []apps = null;
		double [][] result = (double [][])null;
		Hashtable measures = new Hashtable(); 
		if(!meAgentless) {
			if(util3 == null)
				util3 = new EgJNIUtil();
			apps = util3.discoverInstances(objectname);
			if(apps == null || apps.length == 0){ 			
				stopTest3();
				return measures;
			}
			result = util3.getCounterValue(objectname,apps,counters);
		}else if(isPerfmon){			
			if(util3 == null)
				util3 = new EgJNIUtil();
			apps = util3.discoverRemoteObjects(nbtName);
			if(apps == null || apps.length == 0) {
			 	stopTest3();
			 	return measures;
			}
			result = util3.getCounterValue(objectname,apps,counters,nbtName,"perfmon");
		}
		if(result == null){
		 	stopTest3(); 
		 	return measures;
		}
		
		for(int i=0;i<result.length;i++){
			String key = "";
			ArrayList measureList = new ArrayList();
			key = apps[i];
			
			// Without a stored baseline these stay -5 and are passed to getCommDiffMeasure as
			// such.
			double prevRateOfAssembly = -5;
				double prevRateOfClasses = -5;
				double prevRateOfLoadFailures = -5;
				double prevappDomains = -5;
				double prevAssemblies = -5;
			
			// A baseline needs all four stored values.
			ArrayList prvLdList = (ArrayList)this.prevLdMeasure.get(apps[i]);
			if(prvLdList != null && prvLdList.size() >=4 ){  //*** Check array size > 3
				prevRateOfAssembly = ((Double)prvLdList.get(0)).doubleValue();
				prevRateOfClasses = ((Double)prvLdList.get(1)).doubleValue();
				prevRateOfLoadFailures = ((Double)prvLdList.get(2)).doubleValue();
				prevappDomains = ((Double)prvLdList.get(3)).doubleValue();
				
			}
			
			// The column order follows load_count.
			double currRateOfAssembly = result[i][7];
			double currRateOfClasses = result[i][8];
			double currRateOfLoadFailures = result[i][9];
			double currentappDomains = result[i][10];
		  
			
			//**  update the values with the latest
			prvLdList = new ArrayList();
			prvLdList.add(new Double(currRateOfAssembly));
			prvLdList.add(new Double(currRateOfClasses));
			prvLdList.add(new Double(currRateOfLoadFailures));
			prvLdList.add(new Double(currentappDomains));
			//*** replace the relevant one
			this.prevLdMeasure.put(key, prvLdList);  //key value from apps[i]
			
			  measureList.add(new Double(result[i][0]));
			  measureList.add(new Double(result[i][1]));
			  measureList.add(new Double(result[i][2]));
			  measureList.add(new Double(result[i][3]));			  
			  
			  //cumulative
			  measureList.add(new Double(result[i][4]));
			  measureList.add(new Double(result[i][5]));
			  // A value of 0 or less is passed through unconverted.
			  double valHeap = result[i][6]; //*** heap memory
			  if(valHeap > 0) valHeap /= bToMb;
			  measureList.add(new Double(valHeap));
			  
			  //cdiff
			  measureList.add(new Double(DTMProfilerHelper.getCommDiffMeasure(prevRateOfAssembly,currRateOfAssembly)));
			  measureList.add(new Double(DTMProfilerHelper.getCommDiffMeasure(prevRateOfClasses,currRateOfClasses)));
			  measureList.add(new Double(DTMProfilerHelper.getCommDiffMeasure(prevRateOfLoadFailures,currRateOfLoadFailures)));
			  measureList.add(new Double(DTMProfilerHelper.getCommDiffMeasure(prevappDomains,currentappDomains)));
			measures.put(apps[i], measureList);
		}
		return measures;
	}
	
	/**
	 * Reads locally only, with no agentless or remote branch. Columns 0 to 7 are reported as read,
	 * and the cumulative columns 8 and 9 as differences against prevLkMeasure, 10 values per
	 * instance. _Global_ gets ten -5 values.
	 */
	public Hashtable getLkThreadCountValue(String objectname, String[] counters){
		String []apps = null;
		Hashtable measures = new Hashtable(); 
		double [][] result = (double [][])null;	
		// The reader is created on first use and kept until stopTest4.
		if(util4 == null)
				util4 = new EgJNIUtil();
		apps = util4.discoverInstances(objectname);
		if(apps == null || apps.length == 0){ 
			stopTest4(); 			
		    return measures;
		}
		result = util4.getCounterValue(objectname,apps,counters);
		if(result == null){
			 stopTest4();
		     return measures;
		}
		String key = "";
		double cumLockContention = 0;
		double perfCountTime=0;
		
		for(int i=0;i<apps.length;i++){
			ArrayList measureList = new ArrayList();
			key = apps[i];
			double prevCumLockContention = -5;
			double prevPerfCountTime = -5;
			// _Global_ gets no baseline, so it never appears in prevLkMeasure.
			if(apps[i].equalsIgnoreCase(EgLangInfo.getPerfmonInstance("_Global_"))){
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
			}
			else{
				measureList.add(new Double(result[i][0]));
				measureList.add(new Double(result[i][1]));
				measureList.add(new Double(result[i][2]));
				measureList.add(new Double(result[i][3]));
				measureList.add(new Double(result[i][4]));
				measureList.add(new Double(result[i][5]));
				measureList.add(new Double(result[i][6]));
				measureList.add(new Double(result[i][7]));
			//**** Cumulative ****
			 	cumLockContention = result[i][8];
			 	// Column 9 is treated as cumulative like column 8 and reported as a difference.
			 	perfCountTime = result[i][9];
			 
				// Without a baseline the previous values stay -5.
				ArrayList prevLkList = (ArrayList)this.prevLkMeasure.get(apps[i]);
				if(prevLkList != null && prevLkList.size() >=2){
					prevCumLockContention = ((Double)prevLkList.get(0)).doubleValue();  
					prevPerfCountTime = ((Double)prevLkList.get(1)).doubleValue();  
				}
				
				// The new totals are stored after the differences are computed.
				measureList.add(new Double(DTMProfilerHelper.getCommDiffMeasure(prevCumLockContention, cumLockContention)));
				measureList.add(new Double(DTMProfilerHelper.getCommDiffMeasure(prevPerfCountTime, perfCountTime)));
				
				ArrayList prevLkUpdatList = new ArrayList();
				prevLkUpdatList.add(new Double(cumLockContention));
				prevLkUpdatList.add(new Double(perfCountTime));
				this.prevLkMeasure.put(key, prevLkUpdatList);
			}
			
			measures.put(key, measureList);
		}
	
		return measures;
	}
	
	/**
	 * Reads locally only. Columns 0 and 1 are reported as read, and the cumulative columns 2 and 3
	 * as differences against prevSecMeasure, 4 values per instance. _Global_ is handled like any
	 * other instance.
	 */
	public Hashtable getSecCountValue(String objectname, String[] counters){
		String []apps = null;	
		Hashtable measures = new Hashtable(); 
		double [][] result = (double [][])null;
		
		if(util5 == null)
				util5 = new EgJNIUtil();
			apps = util5.discoverInstances(objectname);
			if(apps == null || apps.length == 0) {
				stopTest5(); 			
				return measures;
			}
			result = util5.getCounterValue(objectname,apps,counters);
		
		
		if(result == null){
			 stopTest5(); 
			 return measures;
		}
		
		for(int i=0;i<apps.length;i++){
			// The first read of an instance finds no baseline and passes -5 as the previous
			// values.
			ArrayList prevSecList = (ArrayList)this.prevSecMeasure.get(apps[i]);
			
			double prevCumLinkCheckTime = -5;
			double prevCumTotalRanTime  = -5;
			// Column 2 is # Link Time Checks and column 3 Total Runtime Checks, following
			// clr_sec_count.
			double curCumLinkCheckTime = result[i][2];
			double curCumTotalRanTime = result[i][3];
			
			ArrayList measureList = new ArrayList();
				if(prevSecList != null && prevSecList.size() >=2){ //** check array size 2.. for two measure
					prevCumLinkCheckTime = ((Double)prevSecList.get(0)).doubleValue();
					prevCumTotalRanTime = ((Double)prevSecList.get(1)).doubleValue();
				}
				measureList.add(new Double(result[i][0]));
				measureList.add(new Double(result[i][1]));
				
				// The differences take slots 2 and 3 of the instance's list.
				measureList.add(new Double(DTMProfilerHelper.getCommDiffMeasure(prevCumLinkCheckTime, curCumLinkCheckTime))); 
				measureList.add(new Double(DTMProfilerHelper.getCommDiffMeasure(prevCumTotalRanTime, curCumTotalRanTime)));
				//**  update the values with the latest
				ArrayList newSecList = new ArrayList();
				newSecList.add(new Double(curCumLinkCheckTime));
				newSecList.add(new Double(curCumTotalRanTime));
				//*** replace the relevant one
				this.prevSecMeasure.put(apps[i], newSecList);  //key value from apps[i]
			
			measures.put(apps[i], measureList);

		}
		return measures;
	}
	
	/**
	 * Per-interval rate of a cumulative count: previous 100, current 160 and an interval of 60
	 * give 1.0. A negative baseline, a negative value, a falling counter or a zero interval
	 * yields -5.
	 */
	public double getGcDiffMeasure(double val1, double val2){
		// The result starts at -5 and changes only when both counts are usable and the interval is
		// positive.
		double diff = -5;
		if(val1 >= 0 && val2 >= 0 && timeSinceLastTest > 0){
			diff = (val2 - val1)/timeSinceLastTest;	
		}
		// A falling count gives a negative result, which is reported as -5 like the other unusable
		// cases.
		if(diff < 0){
			diff = -5;
		}
		return diff;
	}
	

	
	/**
	 * Stops and drops the exception reader; the next getExcepCountValue creates a new one. There
	 * is no baseline to clear for this object.
	 */
	public void stopTest1(){
		if(util1 != null)
			util1.stop();
		util1 = null;
	}

	/**
	 * Also clears the GC baselines, so the next read reports -5 for the collection rates.
	 */
	public void stopTest2(){
		if(util2 != null)
			util2.stop();
		util2 = null;
		this.prevGCMeasure = new Hashtable();
	}

	/**
	 * Also clears the loading baselines, so the next read's differences start from -5.
	 */
	public void stopTest3(){
		if(util3 != null)
			util3.stop();
		util3 = null;
		this.prevLdMeasure = new Hashtable();
	}

	/**
	 * Also clears the lock/thread baselines.
	 */
	public void stopTest4(){
		if(util4 != null)
			util4.stop();
		util4 = null;
		this.prevLkMeasure = new Hashtable();
	}

	/**
	 * Also clears the security baselines.
	 */
	public void stopTest5(){
		if(util5 != null)
			util5.stop();
		util5 = null;
		this.prevSecMeasure = new Hashtable();
	}
	
	//**** Command <list wp>
	private Hashtable getPidAppPoolMapping(){
		//TABLE1 : App_pool				CMDLINE
		//TABLE2: Process_id				CMDLINE
		//Match CMDLINE to get Process_id vs Appname mapping
		Hashtable pidPoolList = new Hashtable();
		// outList first holds [output lines, error lines] and then only the output lines.
		ArrayList outList = null;
		
		try{
			// Runs appcmd "list wp" through IISHelper. Error lines are logged, but parsing still
			// goes on.
			IISHelper helper = new IISHelper(reportingName);
			outList = helper.executeAppCmd("list wp");
				// A null result returns null, which computeMeasures replaces with an empty table.
				if(outList == null){
					System.out.println("[AspDotNetClrTest] totOutList is NULL!!");
					return null;
				}
				// The second entry holds error lines, if any.
				if(outList.size() >1){
					ArrayList errData = (ArrayList)outList.get(1);
					if(errData != null && errData.size() > 0){
						String errorString = errData.toString();
						logToErrorFile("ERROR",entity,"Could not the command. Make sure the appcmd.exe is available in <systemDir>/inetsrv");
						logToErrorFile("ERROR",entity, errorString);
					}
				}	
				// Only the output lines are parsed from here on.
				if(outList != null && outList.size() > 0){					
					outList = (ArrayList)outList.get(0); //*** Output data list
				}	
				if(outList == null || outList.size() == 0){
					System.out.println("[AspDotNetClrTest] outList is NULL!!");
					return null;
				}
				
				int size = outList.size();
				for(int i=0; i<size; i++){
					String key = (String)outList.get(i);
					if(key == null || key.trim().length() == 0){
						continue;
					}
					key = key.trim();

					// Only lines starting with WP are parsed; any other line is skipped.
					if(!(key.startsWith("WP"))){
						continue;
					}
					
					key =key.substring(key.indexOf("WP")+2).trim();
					key.substring(1);
					// Example: the line WP "1234" (applicationPool:Pool1) leaves "1234"
					// (applicationPool:Pool1) after the WP prefix. Its key becomes 1234, once the
					// quotes are replaced and the text trimmed, and its value becomes Pool1, the
					// text between the first ':' and ')'.
					int poolIndex = key.indexOf("(");
					if(poolIndex != -1){  
						String pName = key.substring(0,poolIndex).trim();
						int startIndex = key.indexOf(":");
						int endIndex = key.indexOf(")");
						// Lines without ':' or ')', or with ')' before the first ':', add nothing.
						if(startIndex != -1 && endIndex != -1 && startIndex <= endIndex){
							String pPid = key.substring(startIndex+1, endIndex);
							pidPoolList.put(pName.replace('"', ' ').trim(), pPid);
						}
					}
				}							
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return pidPoolList;
	}
    
    /**
     * Builds the test from command-line parameters and runs a single cycle.
     */
    public static void main(String[] args){
        AspDotNetClrTest bst = new AspDotNetClrTest(args);
		// Neither stopTest nor freeTest is called afterwards.
		bst.computeMeasures(new Hashtable());
    }
}
