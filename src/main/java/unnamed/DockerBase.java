/*
 * Connects a monitoring test to a container host, either by running shell commands through
 * DockerHelper or by pulling per-container statistics from the daemon's web API on worker threads.
 * The constructor turns test parameters (sudo flag, web API user, password and port, SSH settings)
 * into one DockerInfo, which the helper and the stats threads are given. Per-container stats are
 * cached in static hashtables keyed by reportingName, so every instance reporting for the same
 * component shares one cache, guarded by the globalSync lock. getContainerPerfMetrics calls
 * getDockerVersion first and returns null for servers older than 1.5.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

public class DockerBase extends GenericTest{
	/**
	 * Both formatters are used by getISO8601DateString; SimpleDateFormat is not thread-safe, and
	 * these are held per instance.
	 */
	private  SimpleDateFormat sdfDate = new SimpleDateFormat ( "yyyy-MM-dd" ) ;
	private  SimpleDateFormat sdfTime = new SimpleDateFormat ( "HH:mm:ss" ) ;
	boolean isDebugOn = true;
	public DockerInfo info = null;
	public DockerHelper helper = null;
    public boolean isItAgentLessComp = false;
    public static String installDir = EgInstallInfo.getInstallDir();
    /**
     * Set in the constructor from syncStringHash, so instances with the same reportingName end up
     * holding the same String object.
     */
    public String syncString = "";
    // related to docker stats api perf metrics -- starts
    public static String globalSync = new String("jk");
    public static Hashtable syncStringHash = new Hashtable();
    /**
     * As filled by getContainerPerfMetrics, each inner table maps a container id to the Hashtable
     * returned by that container's stats thread.
     */
    public static Hashtable ht_ContainerPerfMetricsHash = new Hashtable(); // key=comp name(reporting), value = perfmetrics hashtable, key cont name, value = metrics arraylist
    /**
     * The 0 stored by the constructor makes the first refresh for a component always run, because
     * the elapsed time then far exceeds the expiry window.
     */
    public static Hashtable ht_ContainerPerfMetricsLastUpdatedHash = new Hashtable(); // key=comp name(reporting), value = updated date time long
    /**
     * While a component's name is in this list, other callers get the previous cached table
     * instead of starting a second round of stats threads.
     */
    public static ArrayList processingHosts = new ArrayList(); // contains the components which getContainerPerfMetrics() is processing
    // related to docker stats api perf metrics -- ends
    // docker server version details
    double version = 0.0;
    int versionMajor = 0;
    int versionMinor = 0;
    public boolean isVersionChecked = false;
	/**
	 * Values that are null, empty or "none" (any case) are left unset on info, so DockerInfo keeps
	 * whatever it holds for them.
	 */
	public DockerBase(String args[]) {
		super(args);
		needAgentlessDD = true;
		info =  new DockerInfo(reportingName);
		String ssh_useSudo		= getValueForParam("useSudo");
		boolean isSudo = false;
		// Only "yes" or "true", in any case, turn sudo on; a missing parameter means no sudo.
		if(ssh_useSudo != null && (ssh_useSudo.equalsIgnoreCase("yes") || ssh_useSudo.equalsIgnoreCase("true") ))
			isSudo = true;
		String Docker_user = getValueForParam("Docker_user");
		String Docker_pass = getValueForParam("Docker_pass");
		String Docker_webPort = getValueForParam("webPort");
		if(Docker_user != null  && Docker_user.length() != 0 &&  !Docker_user.equalsIgnoreCase("none"))
			info.setDockerUser(Docker_user);
		if(Docker_pass != null  && Docker_pass.length() != 0  && !Docker_pass.equalsIgnoreCase("none"))
		{
			// The parameter passes through EgCrypt.decrypt, and only the decrypted result is
			// stored on info.
			String decrypted = EgCrypt.decrypt(Docker_pass);
			info.setDockerPass(decrypted);
		}
		if(Docker_webPort != null  && Docker_webPort.length() != 0 && !Docker_webPort.equalsIgnoreCase("none"))
		{
			// 2375 is kept when parsing fails, e.g. "abc" gives 2375 while " 4243 " gives 4243
			// after trim; with no port parameter at all, setDockerWebPort is never called.
			int webPort = 2375;
			try
			{
				webPort = Integer.parseInt(Docker_webPort.trim());
			}
			catch(Exception e)
			{
				
			}
			info.setDockerWebPort(webPort);
		}
		// info related to ssh info -- Starts
		if(isSSH && alos != null && alos.equalsIgnoreCase("LINUX"))
			isItAgentLessComp = true;
		else
			isItAgentLessComp= false;
		if(targetHost != null  && targetHost.length() != 0 &&  !targetHost.equalsIgnoreCase("none"))
			info.setDockerIp(targetHost);
		// isItAgentLessComp is true only for SSH to a Linux target; besides being copied into
		// info, it selects the ps-based commands in getContainerMemList and getContainerCPUList.
		info.setItAgentLessComp(isItAgentLessComp);
        info.setSshPort(sshPort);
        if(aluser != null  && aluser.length() != 0 &&  !aluser.equalsIgnoreCase("none"))
			info.setSshUser(aluser);
        if(alpassword != null  && alpassword.length() != 0 &&  !alpassword.equalsIgnoreCase("none"))
			info.setSshPass(alpassword);
        if(alencrypt != null  && alencrypt.length() != 0 &&  !alencrypt.equalsIgnoreCase("none"))
			info.setEncryptionType(alencrypt);
        if(alkeyfile != null  && alkeyfile.length() != 0 &&  !alkeyfile.equalsIgnoreCase("none"))
			info.setKeyFile(alkeyfile);
        long timeout = VmConstants.getJavaSshTimeOut();
        info.setTimeout(timeout);		
		info.setSudo(isSudo);
		// info related to ssh info -- Ends
        helper = new DockerHelper(info);
        
		 // The first instance for a reportingName creates the shared lock string, a zero timestamp
		 // and an empty metrics table; later instances find the entry and reuse all three.
		 synchronized (globalSync){
			syncString = (String)syncStringHash.get(reportingName);
			if(syncString == null)
			{
				// new String yields an object distinct from reportingName itself, and that object
				// becomes the per-component lock.
				syncString = new String(reportingName);
				syncStringHash.put(reportingName, syncString);
				ht_ContainerPerfMetricsLastUpdatedHash.put(reportingName, new Long(0));
				ht_ContainerPerfMetricsHash.put(reportingName, new Hashtable());
			}
			syncString = (String)syncStringHash.get(reportingName);
		 }
	}
    public ArrayList executeCommand(String command)
    {
    	return helper.executeCommand(command);
    }
    public Hashtable getRunningContainerInfo()
    {
    	return helper.getRunningContainersData();
    }
    
    public ArrayList getImagesDetails()
    {
    	ArrayList al_Images = new ArrayList();
    	
    	// With sudo set the command becomes "sudo docker images"; null output gives null, and
    	// otherwise every output line is copied unchanged, in order.
    	String command = "docker images";
		boolean isSudo = info.isSudo();
		if(isSudo)
			command =  "sudo " + command;
		ArrayList output = executeCommand(command);
		if(output == null)
		{
			System.out.println(reportingName+" [DockerBase] " + command + "\toutput is null so return null ");
			return null;
		}
		if(output != null || output.size() > 0)
		{
			int outputSize = output.size();
			for(int k = 0; k < outputSize; k++)
			{
				String imageLine = (String)output.get(k);
				
				al_Images.add(imageLine);
				
			}
		}
		
    	
    	return al_Images;
    }
    // related to perf metrics from stats API - Starts
    public Hashtable getContainerPerfMetrics()
    {
    	// The version is read at most once per instance; below 1.5 (e.g. 1.4, or 0.0 when
    	// unreadable) the method returns null without touching the cache.
    	getDockerVersion();
    	if(versionMajor < 1 || (versionMajor == 1 && versionMinor < 5))  // stats api is not supported below version 1.05
    	{
    		System.out.println(reportingName +"   "+ entity +"   " + new Date() +" [DockerBase] docker server version is " + version +" not supports stats api");
    		return null;
    	}
    	
    	// if host is in already processing list return the cache data
		 synchronized(globalSync)
		 {
		 // Another caller is already refreshing this component, so its last finished table is
		 // returned at once; this may be the empty one the constructor stored.
		 if(processingHosts.contains(reportingName))
		 {
				return (Hashtable)ht_ContainerPerfMetricsHash.get(reportingName);
		 }
		 
		 Long cacheUpdatedTime = (Long)ht_ContainerPerfMetricsLastUpdatedHash.get(reportingName);
		 long lastUpdatedTime = 0;
		 if(cacheUpdatedTime != null)
		 {
			 lastUpdatedTime = cacheUpdatedTime.longValue();
			
		 }
		 long currentTime = System.currentTimeMillis();

		 long diff = currentTime - lastUpdatedTime;
		 // Data is reused for 90% of measurePeriod: with measurePeriod 300000 the window is
		 // 270000, so a call 200000 ms after the last refresh gets the cached table.
		 double cacheExpireTime = 0.9 *measurePeriod;

		 // if cache is not expired return the cache data
		 if(diff < cacheExpireTime)
		 {
				return (Hashtable)ht_ContainerPerfMetricsHash.get(reportingName);
		 }
		 
			// add the reporting name to processing hosts list
		 processingHosts.add(reportingName);
		 }
		 
		// Filled privately and published to the static cache only at the end, so other callers see
		// either the old table or the complete new one.
		Hashtable ht_ContainerPerfMedtics = new Hashtable();
	 	try
	 	{

	 		// get the running containers info
	 		Hashtable runningContainersData = null;
			if(helper != null)	
				runningContainersData  = helper.getRunningContainers();

	 		// The name must leave processingHosts on every exit; otherwise later callers would
	 		// keep receiving the old cached table.
	 		if(runningContainersData  == null)
	 		{
				 synchronized(globalSync)
				 {
					 processingHosts.remove(reportingName);
				 }
				 return null;
			 }
	 	
			 // Caps how many stats threads run at once; further containers wait below until a slot
			 // frees.
			 int maxThreads = EgMainAgent.maxDockerThreads;
			 ArrayList al_Threads = new ArrayList();
	 		
	 		Enumeration etr_conts = runningContainersData.keys(); // keys represents Container Ids
	 		while(etr_conts.hasMoreElements())
	 		{
	 			String containerId = (String)etr_conts.nextElement();
	 			if(containerId == null)
	 				continue;
	 			
	 			Hashtable containerData = (Hashtable)runningContainersData.get(containerId);
	 			if(containerData == null) // it should not be null
	 				continue;
	 			
	 			// get container name 
	 			String containerName = null;
	 			// Without a Names entry the id is used instead; the value goes into the API path,
	 			// e.g. a container named web1 gives /containers/web1/stats.
	 			if(containerData.containsKey("Names"))
	 				containerName = (String)containerData.get("Names");
	 			
	 			// if containerName is null then assign containerId as containerName
	 			if(containerName == null)
	 				containerName = containerId;
	 			
	 			String statsCommandApiName = "/containers/"+containerName+"/stats";
	 			long curTime = System.currentTimeMillis();
	 			// commandTimeOut is multiplied as seconds: 30 gives 60000 ms, and a thread started
	 			// longer ago than that is interrupted and dropped.
	 			long commandTimeOut = 2 * VmInfo.commandTimeOut * 1000 ;  // adding twice extra time
	 			long expireTime = curTime - commandTimeOut;
	 			
	 			// wait until a thread slot is free
	 			while(al_Threads.size() >= maxThreads)
	 			{
	 				// Removing at index c and then decrementing c keeps the scan from skipping the
	 				// element that shifts into that slot.
	 				for(int c = 0; c < al_Threads.size(); c++)
	 				{
	 					DockerStatsPerfThread dspt = (DockerStatsPerfThread)al_Threads.get(c);
	 					if(dspt.isDone())
	 					{
	 						Hashtable output = dspt.getOutput();
	 						String cntnrId = dspt.getContainerId();
	 						if(cntnrId != null && output != null)
		 						ht_ContainerPerfMedtics.put(cntnrId, output);
	 						
	 						al_Threads.remove(c);
	 						c--;
	 						
	 					}
	 					else
	 					{
		 					expireTime = System.currentTimeMillis() - commandTimeOut;
		 					// An expired thread is dropped without its output, so that container
		 					// is missing from this round's table.
		 					if(dspt.startTime < expireTime)
		 					{
		 						try
		 						{
		 							dspt.interrupt();
		 						}
		 						catch(Exception e)
		 						{
		 						}
		 						al_Threads.remove(c);
		 						c--;
		 						
		 					}
	 					}
	 				}

	 				if(al_Threads.size() < maxThreads)
	 					break;
	 				try
	 				{
	 					Thread.currentThread();
	 					// Polls every 300 ms while all slots are busy.
	 					Thread.sleep(300);
	 				}
	 				catch(Exception rr){
	 				}
	 			}

	 			// Each container gets its own thread, tracked in al_Threads until it finishes or
	 			// expires.
	 			DockerStatsPerfThread dstp = new DockerStatsPerfThread(info, containerId, statsCommandApiName);
	 			al_Threads.add(dstp);
	 			
	 		}
	 		
	 		long curTime = System.currentTimeMillis();
	 		long commandTimeOut = 2 * VmInfo.commandTimeOut * 1000 ;  // adding twice extra time
			long expireTime = curTime - commandTimeOut;
			 // wait for the remaining threads to finish or expire
			 while(al_Threads.size() > 0)
			 {
				 // Drains the remaining threads by the same finish-or-expire rules, polling every
				 // 100 ms; the loop ends once none are left.
				 curTime = System.currentTimeMillis();
				 expireTime = curTime - commandTimeOut;
				 for(int c = 0; c < al_Threads.size(); c++)
				 {
					 DockerStatsPerfThread dspt = (DockerStatsPerfThread)al_Threads.get(c);
					 if(dspt.isDone())
					 {
						 Hashtable output = dspt.getOutput();
						 String cntnrId = dspt.getContainerId();
						 if(cntnrId != null && output != null)
						 {
							 ht_ContainerPerfMedtics.put(cntnrId, output);
						 }
						 al_Threads.remove(c);
						 c--;
					 }
					 else
					 {
						 if(dspt.startTime < expireTime)
						 {
							 try
							 {
								 dspt.interrupt();
							 }
							 catch(Exception e)
							 {
							 }
							 al_Threads.remove(c);
							 c--;
						 }
					 }
				 }
				 if(al_Threads == null || al_Threads.size() == 0)
					 break;
				 try
				 {
					 Thread.currentThread();
					 Thread.sleep(100);
				 }
				 catch(Exception r){
				 }
			 }

	 }
	 catch(Exception e)
	 {
		 // After an exception the partly filled table is still published below, and the component
		 // is released from processingHosts.
		 e.printStackTrace();
	 }
	 
	synchronized(globalSync){
		 processingHosts.remove(reportingName);
		 // The timestamp is taken when the refresh ends, so the expiry window counts from when
		 // this data became available.
		 ht_ContainerPerfMetricsLastUpdatedHash.put(reportingName,new Long(System.currentTimeMillis()));
		 ht_ContainerPerfMetricsHash.put(reportingName,ht_ContainerPerfMedtics);
	}

	 return ht_ContainerPerfMedtics;
    	
    }
    
    public Date getServerDate(String dt)
    {
		if(dt==null)
		{
			return null;
		}
		// Expects the layout printed by the Unix date command (weekday, month, day, time, zone,
		// year) with English names; a zone in the string overrides the UTC default. Returns null
		// for null input or a parse failure.
		SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy",Locale.ENGLISH); 
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date serverDate = null;
		try{
			serverDate = formatter.parse(dt);
		}catch(Exception e){
			e.printStackTrace();
		}
		return serverDate;
    }
    
    public String getISO8601DateString(Date d) {
    	
    	// The result has no zone suffix and uses the JVM default zone, e.g. a Date at 09:05:03
    	// local time ends in "T09:05:03".
    	String dstr = sdfDate.format(d) + "T" + sdfTime.format(d);
		return dstr;
    }
    // related to perf metrics from stats API - Ends
    
    // related to mem list and cpu list commands 
    public ArrayList getContainerMemList()
    {
		ArrayList al_output = new ArrayList();
		String command = "";
		if(isItAgentLessComp)
		{
			// The grep -v filters drop the ps header line, whose column title contains %MEM or
			// %PMEM.
			command = "ps -e -o pid,pmem,user,args | grep -v \\%PMEM |  grep -v \\%MEM";	
		}
		else
		{
			// Without agentless mode a helper script under the install directory supplies the list
			// instead.
			command = installDir + "/bin/dd/dockermemlist.sh";
		}
		
		 al_output = executeCommand(command);

		return al_output;
    }
    public ArrayList getContainerCPUList()
    {
		ArrayList al_output = new ArrayList();
		String command = "";
		
		if(isItAgentLessComp)
		{
			// As in getContainerMemList, the grep filters drop the header line with %CPU or %PCPU.
			command = "ps -e -o pid,pcpu,user,args | grep -v \\%PCPU | grep -v \\%CPU";	
		}
		else
		{	
			command = installDir + "/bin/dd/dockercpulist.sh";
		}
		
		al_output = executeCommand(command);
		return al_output;
    }
    
    // related to getting running containers pids
    
    public Hashtable getTopContainersPID()
    {
    	return helper.getTopContainers();
    }
    
    
    public void getDockerVersion()
    {
		// isVersionChecked is set only when the helper returned output, so a null result is
		// retried on the next call, while an unparsable version is not.
		if(isVersionChecked)
			return;
	   	ArrayList output = null;
	   	if(helper != null)	    	
			output = helper.getDockerVersionDetails();
		if(output != null)
		{
			String version_String = "";
			int outputSize = output.size();
			for(int k=0;k < outputSize; k++ )
			{
				// Only the first non-null line is used, trimmed, as the version string.
				String line  = (String)output.get(k);
				if(line != null)
				{
					line = line.trim();
					version_String = line;
					break;
				}
			}
			String verstr = "";
			if(version_String != null)
			{
				verstr = version_String;
			}
			if(verstr != null && verstr.length() > 0)
			{
				// keep only "major.minor" of the version string
				int indexOfFirstDot = verstr.indexOf(".");
				// Reduces to major.minor: "1.13.1" gives "1.13", "17.06" gives "17" because no
				// second dot follows, and "18." gives "18".
				if(indexOfFirstDot > 0)
				{
					String firstDigit = verstr.substring(0, indexOfFirstDot);
					String preVersion = null;
					if(indexOfFirstDot + 1 < verstr.length())
					{
						String nextVersion = verstr.substring(indexOfFirstDot + 1);
						if(nextVersion != null)
						{
							int indexofsecondsDot = nextVersion.indexOf(".");
							if(indexofsecondsDot> 0)
							{
								String secondDigit = nextVersion.substring(0, indexofsecondsDot);
								preVersion = firstDigit +"."+secondDigit;
								verstr = preVersion;
							}
							else
							{
								verstr = firstDigit;
							}
						}
					}
					else
					{
						verstr = firstDigit;
					}
				}
	
				try
				{
					// Major and minor come from the split, not the double: "1.13" gives major 1
					// and minor 13, which passes the 1.5 check even though 1.13 < 1.5 as a number.
					// On a parse error, the fields keep their previous values.
					version = Double.parseDouble(verstr);
					String[] verParts = verstr.split("\\.");
					versionMajor = Integer.parseInt(verParts[0].trim());
					if(verParts.length > 1)
						versionMinor = Integer.parseInt(verParts[1].trim());
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}	
			
			}
			isVersionChecked = true;
			return;    	    			
		}
    }
    
    
    public ArrayList getDockerInfoConfig(String comand)
    {
    	return executeCommand(comand);
    }
    
    public Hashtable getDockerContainerInfo()
    {
    	return helper.getContainersInfo();
    }


    
    
    
}
