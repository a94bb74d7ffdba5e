/*
 * Polls the ASP.NET application performance-counter objects and reports one measure row per
 * application instance, reading counters either locally or, when agentless, from a remote host
 * over perfmon. The constructor chooses which counter objects to watch. On each poll
 * computeMeasures walks those objects and, when a website is named, keeps only those whose version
 * matches the site's app pools. doTheWork then reads a matrix of counter values (one row per
 * instance) and turns each row into measures. appHash, firstTimeHash and differMeasure are shared
 * across polls: cumulative counters report -5 on the first poll and deltas after that, and stop
 * clears all three for an object, so the next poll after a failure stores a fresh baseline.
 */
package unnamed;

import com.egurkha.util.EgJNIUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class AspDotNetAppTest extends GenericTest {
	
	/**
	 * Generic counter object. It is the fallback whenever discovery finds nothing, and its version
	 * part parses to "" in computeMeasures.
	 */
	private final static String objs="ASP.NET Applications";
	/**
	 * Counters are fetched in this order and doTheWork reads asp[k][i] by position, so reordering
	 * or inserting a name shifts every measure and the delta baseline. Items 30 and 31 are
	 * reported only when measureCount exceeds 30.
	 */
	private final static String[] counters=new String[]
	{
			"Cache Total Entries",//0
			"Cache Total Hit Ratio",//1
			"Cache Total Turnover Rate",//2
			"Cache API Entries",//3				
			"Cache API Hit Ratio",//4
			"Cache API Turnover Rate",//5
			"Output Cache Entries",//6
			"Output Cache Hit Ratio",//7							
			"Output Cache Turnover Rate",//8			
			"Compilations Total",//9
			"Errors During Preprocessing",//10
			"Errors During Compilation",//11
			"Errors During Execution",//12
			"Errors Unhandled During Execution/Sec",//13
			"Requests Executing",//14
			"Requests In Application Queue",//15
			"Requests Not Found",//16
			"Requests Not Authorized",//17
			"Requests Timed Out",//18
			"Requests Succeeded",//19
			"Requests/Sec",//20
			"Pipeline Instance Count",//21
			"Errors Total",//22
			"Session SQL Server connections total",//23
			"Session State Server connections total",//24
			"Sessions Abandoned",//25
			"Sessions Active",//26
			"Sessions Timed Out",//27
			"Sessions Total",//28
			"Request Execution Time",//29	
			
			"Errors Total/Sec",//30
			"Request Wait Time",//31
	
	};
	
	/**
	 * Prefix of versioned objects: the constructor appends each version token to it, and discovery
	 * keeps names that start with it.
	 */
	private static String searchObject = "ASP.NET Apps v";
	private ArrayList apps = new ArrayList();
	/**
	 * Counter reader per object name. stop1 removes the entry after every poll, so the next poll
	 * creates a new reader.
	 */
	private Hashtable appHash=new Hashtable();
	/**
	 * Maps "objName:siteName/app" to the nine raw cumulative values of the last poll, in counter
	 * order 16, 17, 18, 19, 22, 23, 24, 28, 27.
	 */
	private Hashtable differMeasure = new Hashtable();
	/**
	 * objName to Boolean: true once a baseline is stored. A missing entry means the next poll only
	 * stores a baseline.
	 */
	private Hashtable firstTimeHash = new Hashtable();
	public Hashtable siteNameIdHash = new Hashtable();
	/**
	 * Starts at zero so the first computeMeasures call always loads the site map.
	 */
	private long scriptLastCheckTime = 0 ;
	private long scriptCacheTime = 12 * measurePeriod;
	/**
	 * Kept lower-cased; getVersion looks it up as is, and doTheWork compares site names against it
	 * ignoring case.
	 */
	private String websiteName = "";
	private boolean isWebsiteConfigured = false;
	
	public AspDotNetAppTest(String[] args)
	{
		super(args);
		setMeasureCount(measureCount);
		isNewDynamicInfoTest = true;

		// "default" selects only the generic object. A list such as "4.0,2.0" gives "ASP.NET Apps
		// v4.0" and "ASP.NET Apps v2.0". A missing value, "none" or "all" falls through to
		// discovery.
		String globalVersion = getValueForParam("version");
		if ( globalVersion != null && ! globalVersion.equalsIgnoreCase("none") && ! globalVersion.equalsIgnoreCase("all")){
			if(globalVersion.equalsIgnoreCase("default")){				
				apps.add(objs);
			}else{			
				StringTokenizer versionTokens= new StringTokenizer(globalVersion,",");
				int version_Count = versionTokens.countTokens();
				// With a single token the whole parameter is appended and only the joined string's
				// ends are trimmed. With several tokens, each token is trimmed before it is
				// appended.
				if(version_Count == 1){
					String app = searchObject+globalVersion;
					app = app.trim();								
					apps.add(app);					
				}else {
					for ( int i = 0 ; i < version_Count ; i++ ){
						String version_Tokens = versionTokens.nextToken().trim();
						String app = searchObject+version_Tokens;
						app = app.trim();						
						apps.add(app);						
					}
				}
			}
		}else{
			// getApplicationList returns null only when the remote host name cannot be resolved,
			// and that case also falls back to the generic object.
			apps=getApplicationList(searchObject);
			if(apps == null){
				apps = new ArrayList();
			}
			if(apps.size() ==0){
				apps.add(objs);
			}
		}
		
		// A named website always switches to discovery, replacing whatever the version parameter
		// chose, because computeMeasures filters the discovered objects by version itself.
		String websiteNameLocal = getValueForParam("website_name");
		if (websiteNameLocal == null || websiteNameLocal.length() == 0 || websiteNameLocal.equalsIgnoreCase("none")) {
			isWebsiteConfigured = false;
		}else {
			isWebsiteConfigured = true;
			websiteName =websiteNameLocal.toLowerCase();	
			apps=getApplicationList(searchObject);
			if(apps == null){
				apps = new ArrayList();
			}
			if(apps.size() ==0){
				apps.add(objs);
			}
		}			
	}

	//Refreshes the IIS site id/name map periodically and collects the measures
	//of every application matching the configured website's versions
	@Override
	@SuppressWarnings({ "unchecked", "unchecked" })
	public void computeMeasures(Hashtable hashtable){
		
		EgJNIUtil pfad=null;
		String objName="";
		Object firstTime = null;
		try{
			// The IIS site id/name map is reloaded only after scriptCacheTime has passed; between
			// reloads the cached map serves every getSiteName call.
			if(System.currentTimeMillis()-scriptLastCheckTime > scriptCacheTime){
				IISHelper gIISObj = new IISHelper(reportingName);
				siteNameIdHash =gIISObj.getSiteNameIdMap();
				if(siteNameIdHash == null){
					siteNameIdHash=new Hashtable();
					}
				scriptLastCheckTime =  System.currentTimeMillis();
			}
			// With no website this list is empty, which does not matter because the filter below
			// is skipped.
			ArrayList versionArrayList = getVersion(websiteName);
			if(versionArrayList == null ){
				versionArrayList=new ArrayList();	
			}
			for(int j=0;j<apps.size();j++){
				boolean executeNow = false;
				objName = (String)apps.get(j);
				String appVersion = "";
				// The version is the text between the last space and the last dot. "ASP.NET Apps
				// v4.0.30319" gives "v4.0", while "ASP.NET Applications" has its last dot before
				// its last space and gives "".
				int startVersionIndex=objName.lastIndexOf(" ");
				int endVersionIndex=objName.lastIndexOf(".");
				if(startVersionIndex <=-1 || endVersionIndex <=-1 || startVersionIndex >= endVersionIndex){
				}else {
					appVersion =objName.substring(startVersionIndex, endVersionIndex); 	
				}				
				if(isWebsiteConfigured){
					// With a website set, an object is polled only if its parsed version appears
					// among the versions of that site's app pools.
					if(versionArrayList.indexOf(appVersion.trim()) != -1 ){
						executeNow = true;
					}				
				}else{
					executeNow = true;
				}
				
				if(executeNow){
					// Null here is normal, since stop1 drops the reader after every poll;
					// doTheWork creates one.
					pfad=(EgJNIUtil)appHash.get(objName);
					doTheWork(objName,pfad);					
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads one counter object for all of its instances, then either stores baselines (first poll)
	 * or reports measures with deltas. Each early exit goes through stop, which discards that
	 * object's state.
	 */
	@SuppressWarnings({ "unchecked", "unchecked" })
	private void doTheWork(String objName,EgJNIUtil pfad){
		double asp[][]=(double [][])null;
		String ind[]=null;
		Object firstTime = null;	
		ArrayList differList;
		ArrayList prevMeasures;
		boolean isPreviousCheck=false;
		double prev1,prev2,prev3,prev4,prev5,prev6,prev7,prev8,prev9,current16,current17,current18,current19,current22,current23,current24,current28,current27;
		String siteName = null;
		// In agentless mode without perfmon nothing is read, so asp stays null and the method ends
		// at stop below.
		if(!meAgentless){
			if(pfad==null){
				pfad=new EgJNIUtil();
				appHash.put(objName,pfad);
			}	
			ind=getInstances(objName);

			// No instances means stop clears the baselines, so an instance that reappears starts
			// from a new baseline.
			if(ind==null || ind.length==0){
				stop(objName,pfad);
				return;
			}
			asp=pfad.getCounterValue(objName,ind,counters);
		}
		else
			if(isPerfmon==true){
				checkNbt();
				if(nbtName==null){
					stop(objName,pfad);
					return;
				}
				if(pfad==null){
					EgJNIUtil.isHostAvailable(nbtName);
					pfad=new EgJNIUtil();
					appHash.put(objName,pfad);
				}
				ind=getRemoteInstances(objName, nbtName);
				if(ind==null || ind.length==0){
					stop(objName,pfad);
					return;
				}
				asp=pfad.getCounterValue(objName,ind,counters,nbtName,"perfmon");	
			}

		// stop removes the firstTimeHash entry set just before it, so the next successful read
		// again stores only a baseline.
		if(asp==null){
			firstTimeHash.put(objName,new Boolean(false));
			stop(objName,pfad);
			return;
		}
			firstTime = (Boolean)firstTimeHash.get(objName);
			if(firstTime != null ){
				isPreviousCheck = ((Boolean)firstTime).booleanValue();
			}			
			// First poll for this object: report gauges now and store the cumulative counters for
			// the next poll.
			if(!isPreviousCheck){
				firstTimeHash.put(objName,new Boolean(true));
					for(int k=0;k<asp.length;k++)
					{
						ArrayList firstMeasures=new ArrayList();		
						firstMeasures.add(new Double(asp[k][0]));//0		
						firstMeasures.add(new Double(asp[k][1]));//1
						firstMeasures.add(new Double(asp[k][2]));//2
						firstMeasures.add(new Double(asp[k][3]));//3					
						firstMeasures.add(new Double(asp[k][4]));//4			
						firstMeasures.add(new Double(asp[k][5]));//5
						firstMeasures.add(new Double(asp[k][6]));//6
						firstMeasures.add(new Double(asp[k][7]));//7				
						firstMeasures.add(new Double(asp[k][8]));//8
						firstMeasures.add(new Double(asp[k][9]));//9
						firstMeasures.add(new Double(asp[k][10]));//10
						firstMeasures.add(new Double(asp[k][11]));//11
						firstMeasures.add(new Double(asp[k][12]));//12
						firstMeasures.add(new Double(asp[k][13]));//13
						firstMeasures.add(new Double(asp[k][14]));//14
						firstMeasures.add(new Double(asp[k][15]));//15
						// Cumulative counters have no previous value yet, so -5 marks them
						// unavailable for this poll.
						firstMeasures.add(new Double(-5.0));//16
						firstMeasures.add(new Double(-5.0));//17
						firstMeasures.add(new Double(-5.0));//18
						firstMeasures.add(new Double(-5.0));//19
						firstMeasures.add(new Double(asp[k][20]));//20
						firstMeasures.add(new Double(asp[k][21]));//21
						firstMeasures.add(new Double(-5.0));//22 
						firstMeasures.add(new Double(-5.0));//23
						firstMeasures.add(new Double(-5.0));//24
						firstMeasures.add(new Double(asp[k][25]));//25
						firstMeasures.add(new Double(asp[k][26]));//26			
						firstMeasures.add(new Double(-5.0));//27
						firstMeasures.add(new Double(-5.0));//28
						// Counters 29 and 31 are divided by 1000 in both branches, e.g. 2500
						// becomes 2.5.
						firstMeasures.add(new Double(asp[k][29]/1000));//29			
						if(measureCount>30){		
							firstMeasures.add(new Double(asp[k][30]));//30
							firstMeasures.add(new Double(asp[k][31]/1000));//31
						}
						differList = new ArrayList();
						// Baseline of the cumulative counters, stored per "objName:siteName[/app]" so
						// the next poll can report deltas.
						differList.add(new Double(asp[k][16]));
						differList.add(new Double(asp[k][17]));
						differList.add(new Double(asp[k][18]));
						differList.add(new Double(asp[k][19]));
						differList.add(new Double(asp[k][22]));
						differList.add(new Double(asp[k][23]));
						differList.add(new Double(asp[k][24]));
						differList.add(new Double(asp[k][28]));
						differList.add(new Double(asp[k][27]));
					
						String instance=ind[k];
						boolean execute = true;
						// With a website set, the __Total__ instance is dropped. Without one it is
						// kept and, having no site id, is keyed under its upper-cased name.
						if(isWebsiteConfigured == true && instance.equalsIgnoreCase("__Total__")){
							execute=false;
						}else {
							siteName= getSiteName(instance.toUpperCase());
							if(isWebsiteConfigured == true){
								// getSiteName got an upper-cased instance, so the case-insensitive
								// compare is what lets it match the lower-cased websiteName.
								if(websiteName != null && siteName.equalsIgnoreCase(websiteName)){
									execute=true;
								}else{
									execute=false;
								}
							}else{
								execute=true;
							}
						}
						if(execute){
							// For example "ASP.NET Apps v4.0:shop/api". The same key is used for
							// the baseline and for the measure row.
							String objKey=objName+":"+siteName+getAppPart(instance);
							differMeasure.put(objKey,differList);
							addNewMeasure(objKey, firstMeasures);
						}
					}
				// stop1 releases only the reader; firstTimeHash and differMeasure are kept because
				// the next poll needs them.
				stop1(objName,pfad);	
			}else{
				firstTimeHash.put(objName,new Boolean(true));
				prev1=-5;prev2=-5;prev3=-5;prev4=-5;prev5=-5;prev6=-5;prev7=-5;prev8=-5;prev9=-5;
				for(int k=0;k<asp.length;k++)
				{
					measures=new ArrayList();							
					// An empty list stands for "no baseline"; the size check below then leaves
					// every previous value at -5.
					prevMeasures= new ArrayList();
					// Reset for each instance so that a key without a baseline does not inherit
					// the previous instance's values.
					prev1=-5;prev2=-5;prev3=-5;prev4=-5;prev5=-5;prev6=-5;prev7=-5;prev8=-5;prev9=-5;
					boolean execute = true;				
					String instance=ind[k];
					if(isWebsiteConfigured == true && instance.equalsIgnoreCase("__Total__")){
						execute=false;
					}else{
						siteName= getSiteName(instance.toUpperCase());
						if(isWebsiteConfigured == true){
							if(websiteName != null && siteName.equalsIgnoreCase(websiteName)){
								execute=true;
							}else{
								execute=false;
							}
						}else{
							execute=true;
						}	
					}					
					if(execute){
						String objKey=objName+":"+siteName+getAppPart(instance);
					//Below Lines are for finding the diff on Perious Values VS Current Values
					if(differMeasure.containsKey(objKey)){
						prevMeasures = (ArrayList)differMeasure.get(objKey);
					}
					// Fewer than nine stored values makes every delta -5 for this poll.
					if(prevMeasures != null && prevMeasures.size() >=9 ){
						prev1= ((Double)prevMeasures.get(0)).doubleValue();
						prev2= ((Double)prevMeasures.get(1)).doubleValue();
						prev3= ((Double)prevMeasures.get(2)).doubleValue();
						prev4= ((Double)prevMeasures.get(3)).doubleValue();
						prev5= ((Double)prevMeasures.get(4)).doubleValue();
						prev6= ((Double)prevMeasures.get(5)).doubleValue();
						prev7= ((Double)prevMeasures.get(6)).doubleValue();
						prev8= ((Double)prevMeasures.get(7)).doubleValue();
						prev9= ((Double)prevMeasures.get(8)).doubleValue();						
					}
					current16 = asp[k][16];
					current17 = asp[k][17];
					current18 = asp[k][18];
					current19 = asp[k][19];
					current22 = asp[k][22];
					current23 = asp[k][23];
					current24 = asp[k][24];
					current28 = asp[k][28];
					current27 = asp[k][27];
				
					// The baseline is replaced before the deltas are computed; the prev variables
					// already hold the old values.
					differList = new ArrayList();
					differList.add(new Double(current16));
					differList.add(new Double(current17));
					differList.add(new Double(current18));
					differList.add(new Double(current19));
					differList.add(new Double(current22));
					differList.add(new Double(current23));
					differList.add(new Double(current24));
					differList.add(new Double(current28));
					differList.add(new Double(current27));
					differMeasure.put(objKey,differList);
					
					measures.add(new Double(asp[k][0]));//0		
					measures.add(new Double(asp[k][1]));//1						
					measures.add(new Double(asp[k][2]));//2
					measures.add(new Double(asp[k][3]));//3
					measures.add(new Double(asp[k][4]));//4						
					measures.add(new Double(asp[k][5]));//5
					measures.add(new Double(asp[k][6]));//6
					measures.add(new Double(asp[k][7]));//7				
					measures.add(new Double(asp[k][8]));//8
					measures.add(new Double(asp[k][9]));//9
					measures.add(new Double(asp[k][10]));//10
					measures.add(new Double(asp[k][11]));//11
					measures.add(new Double(asp[k][12]));//12
					measures.add(new Double(asp[k][13]));//13
					measures.add(new Double(asp[k][14]));//14
					measures.add(new Double(asp[k][15]));//15
					// For example, a previous value of 100 and a current value of 130 report 30.
					measures.add(new Double(getDiffMeasure(prev1,asp[k][16])));//16
					measures.add(new Double(getDiffMeasure(prev2,asp[k][17])));//17					
					measures.add(new Double(getDiffMeasure(prev3,asp[k][18])));//18					
					measures.add(new Double(getDiffMeasure(prev4,asp[k][19])));//19					
					measures.add(new Double(asp[k][20]));//20
					measures.add(new Double(asp[k][21]));//21					
					measures.add(new Double(getDiffMeasure(prev5,asp[k][22])));//22
					measures.add(new Double(getDiffMeasure(prev6,asp[k][23])));//23
					measures.add(new Double(getDiffMeasure(prev7,asp[k][24])));//24					
					measures.add(new Double(asp[k][25]));//25
					measures.add(new Double(asp[k][26]));//26					
					// Counters 27 and 28 are stored swapped in the baseline, so prev9 pairs with
					// 27 and prev8 with 28.
					measures.add(new Double(getDiffMeasure(prev9,asp[k][27])));//27					
					measures.add(new Double(getDiffMeasure(prev8,asp[k][28])));//28					
					measures.add(new Double(asp[k][29]/1000));//29					
					if(measureCount>30)
					{				
						measures.add(new Double(asp[k][30]));//30
						measures.add(new Double(asp[k][31]/1000));//31															
					}
					addNewMeasure(objKey, measures);
				}
				}
				stop1(objName,pfad);
			}		
	}
	
	/**
	 * Returns every discovered object whose name starts with searchKey, plus the generic object
	 * last. When nothing is discovered it returns only the generic object, and it returns null
	 * only when no remote host name is available.
	 */
	private ArrayList getApplicationList(String searchKey){		
		String searchObj[]= null;
		String objSpecified = searchKey;
		ArrayList resultAppVersions = new ArrayList();
		
			// In agentless mode without perfmon, searchObj stays null and only the generic object
			// is returned.
			if(meAgentless==false){
				searchObj=EgJNIUtil.discoverObjects();
			}
			else{
				if(isPerfmon==true){
					checkNbt();
					if(nbtName==null){
						return null;
					}
					EgJNIUtil.isHostAvailable(nbtName);
					searchObj=EgJNIUtil.discoverRemoteObjects(nbtName);
				}
			}
			
			if(searchObj==null || searchObj.length==0){
				resultAppVersions = new ArrayList();
				resultAppVersions.add(objs);
				return resultAppVersions;
			}
			if(searchObj!=null && searchObj.length>0){
				for(int i=0;i<searchObj.length;i++){
					if(searchObj[i].startsWith(objSpecified)) {
						resultAppVersions.add(searchObj[i]);
					}
				}
				// Always appended, so a non-null result is never empty.
				resultAppVersions.add(objs);
			}			
			return resultAppVersions;
	}	
		
	/**
	 * Copies the discovered instance names into a new array; returns null when there are none.
	 */
	private String[] getInstances(String application){
		String ind[]=PerfmonData.discoverInstances(application);
		if(ind==null || ind.length==0)
			return null;
		ArrayList temp=new ArrayList();
		for(int i=0;i<ind.length;i++){
			temp.add(ind[i]);
		}
		int count=temp.size();
		if(count==0)
			return null;
		String arr[]=new String[count];
		for(int i=0;i<count;i++){
			arr[i]=(String)temp.get(i);
		}
		return arr;
	}
	
	/**
	 * Same as getInstances, but the instance names come from the remote host.
	 */
	private String[] getRemoteInstances(String app, String host){
		String[] ind=EgJNIUtil.discoverPdhInstancesWithTotal(app, host);
		
		if(ind==null || ind.length==0)
			return null;
		ArrayList temp=new ArrayList();
		for(int i=0;i<ind.length;i++){
			temp.add(ind[i]);
		}
		int count=temp.size();
		if(count==0)
			return null;
		String arr[]=new String[count];
		for(int i=0;i<count;i++){
			arr[i]=(String)temp.get(i);
		}
		return arr;
	}
	
	/**
	 * Stops and forgets the object's reader but keeps its baselines. Setting pfad to null changes
	 * only the local parameter.
	 */
	@SuppressWarnings("unchecked")
	public void stop1(String objName,EgJNIUtil pfad){
		if(pfad!=null){
			pfad.stop();
			pfad=null;
		}
		appHash.remove(objName);
	}
	
	/**
	 * Full reset for one object: the reader, the first-poll flag and every baseline whose key
	 * starts with "objName:".
	 */
	@SuppressWarnings("unchecked")
	public void stop(String objName,EgJNIUtil pfad){
		if(pfad!=null){
			pfad.stop();
			pfad=null;
		}
		appHash.remove(objName);
		firstTimeHash.remove(objName);
		removeOldInstances(differMeasure, objName);
	}
	
	/**
	 * Resets every configured object; appHash is then replaced in case it still holds entries for
	 * names no longer in apps.
	 */
	@Override
	public void stopTest(){		
		for(int i=0;i<apps.size();i++){
			String objName=(String)apps.get(i);
			stop(objName, (EgJNIUtil)appHash.get(objName));
		}
		appHash=new Hashtable();	
	}
	
	/**
	 * Removes only keys equal to "objName:instance", so keys that carry an app part after the site
	 * name are not matched.
	 */
	@SuppressWarnings("unchecked")
	public static void removeOldInstances(Hashtable hash,String objName,String[] currentInstances){
		Enumeration e=hash.keys();
		while(e.hasMoreElements()){
			String key=(String)e.nextElement();
			for(int j=0;j<currentInstances.length;j++){
				if(key.equals(objName+":"+currentInstances[j]))
					hash.remove(key);
			}
		}
	}

	public static void removeOldInstances(Hashtable hash,String objName){
		// The trailing colon keeps this from touching other objects: "ASP.NET Apps v4.0:" is not a
		// prefix of "ASP.NET Apps v4.0.30319:shop".
		String key = objName+":";
		for (Enumeration e = hash.keys() ; e.hasMoreElements() ;) {
			String tkey=(String)e.nextElement();
	      if(tkey != null && tkey.startsWith(key)){
	    	  hash.remove(tkey);
	      }	      
	    }
	}
	
	/**
	 * Returns -5 when either value is negative or the counter went down. For example, 100 then 130
	 * gives 30, but 130 then 10 gives -5.
	 */
	private double getDiffMeasure(double prev,double current){
		double value = -5;
		if(prev >= 0 && current >= 0){
			value = current - prev;
		}
		if(value < 0 ){
			value = -5;
		}
		return value;
	}
	
	// The application part of an instance: "_LM_W3SVC_1_ROOT_api" gives "/api", a site root "".
	private String getAppPart(String instance){
		// The search is done on the upper-cased name but the substring comes from the original, so
		// the app name keeps its case. A site root such as "_LM_W3SVC_1_ROOT" has no "_ROOT_" and
		// gives "".
		int rootIndx = instance.toUpperCase().indexOf("_ROOT_");
		return rootIndx > -1 ? "/" + instance.substring(rootIndx + "_ROOT_".length()) : "";
	}

	/**
	 * "_LM_W3SVC_2_ROOT_API" yields site id "2", which is looked up in siteNameIdHash. If there is
	 * no id or no map entry, the instance name itself is returned.
	 */
	private String getSiteName(String instance){
		String siteIdName = null;
		
		int startIndx = instance.indexOf("_LM_W3SVC_");
		int endIndx = instance.indexOf("_ROOT");
		if(startIndx > -1 && startIndx < endIndx ){
			String siteId = instance.substring(startIndx+"_LM_W3SVC_".length(),endIndx).trim();
			if(siteNameIdHash != null){
				siteIdName = (String)siteNameIdHash.get(siteId);
			}
		}
		if(siteIdName == null ){
			siteIdName = instance;
		}
		return siteIdName;
	}
	
	/**
	 * Finds the app pools mapped to the named site and returns the distinct first version listed
	 * for each pool. An empty name returns null; unknown sites or pools give an empty list.
	 */
	private ArrayList getVersion(String searchObj){
		if(searchObj == null || searchObj.length() == 0){
			return null;
		}
		IISHelper gIISObj =new IISHelper(reportingName);
		Hashtable mappings = gIISObj.getSiteAppPoolMap();
		if(mappings == null ){
			mappings = new Hashtable();
		}
		ArrayList appPoolList = (ArrayList)mappings.get(searchObj);
		if(appPoolList == null ){
			appPoolList = new ArrayList();	
		}
		Hashtable appPoolVersions = gIISObj.getAppPoolVersion();
		if(appPoolVersions == null ){
			appPoolVersions = new Hashtable();
		}
		ArrayList siteVersion = new ArrayList();
		int appPoolListSize = appPoolList.size();
		for(int j=0 ;j<appPoolListSize;j++){
			ArrayList appPoolName = (ArrayList)appPoolVersions.get((String)appPoolList.get(j));
			if(appPoolName != null && appPoolName.size() >= 1){
				String verName=(String)appPoolName.get(0);
				if(siteVersion.indexOf(verName) == -1 ){
					siteVersion.add(verName);
				}
			}
		}
		return siteVersion;
	}
	
	/**
	 * Polls about once a second with an empty table, ignoring any exception so the loop keeps
	 * running.
	 */
	public static void main(String[] args)
	{
		AspDotNetAppTest agent=new AspDotNetAppTest(args);
		while(true){
			try{
				agent.computeMeasures(new Hashtable());			
				Thread.sleep(1024);
			}catch(Exception e){
			}
		}
	}
}
