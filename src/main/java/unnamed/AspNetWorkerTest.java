/*
 * Collects ASP.NET performance counters for one or more counter objects on each poll and reports
 * nine measures for each object, read either in-process or from a remote host through perfmon.
 * computeMeasures builds the object list on its first successful call, from the version parameter
 * or by discovery. When a website is configured, it keeps only the objects whose version matches
 * one of that site's application pools, then passes each object to doTheWork. doTheWork reads the
 * counters and turns three cumulative counters into per-poll differences using the prev* tables.
 * stopTest stops the readers and clears this state, so the next computeMeasures rebuilds the list.
 */
package unnamed;

import com.egurkha.util.EgJNIUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This class implements  ASP.NET  monitor.
 */
public class AspNetWorkerTest extends GenericTest {
    private static final String obj = "ASP.NET";
    /**
     * Appending a version token gives the counter object name, e.g. "4.0" becomes "ASP.NET v4.0".
     */
    private static String searchObject = obj + " " + "v"; 
    
    /**
     * doTheWork reads the returned values by position 0 to 8 in this order, and the measure count
     * is set from this length.
     */
    private static final String[] counters = {
        "Application Restarts",
        "Applications Running",
        "Requests Current",
        "Request Execution Time",
        "Requests Queued",
        "Requests Rejected",
        "Request Wait Time",
        "Worker Processes Running",
        "Worker Process Restarts"
        };

    /**
     * Last raw reading per object name for the three cumulative counters, kept between polls to
     * report differences.
     */
    private Hashtable prevAppRestarts = new Hashtable();
    private Hashtable prevRequestsRejected = new Hashtable();
    private Hashtable prevWorkerProcessRestarts = new Hashtable();
     
    private String version = "none";
    private ArrayList apps;
    /**
     * appsHash maps an object name to its counter reader; firstTimeHash marks objects whose
     * previous poll produced values.
     */
    private Hashtable appsHash = new Hashtable();
    private Hashtable firstTimeHash = new Hashtable();

    private String appPoolVersion = "";
    private String appPoolName = "";
    private String website = "";
    private boolean isFirstTime = false;
    private boolean isWebsiteConfigured = false;
    public Hashtable siteAppPoolHash = new Hashtable();
    
    public AspNetWorkerTest(String[] args) {
        super(args);
        isNewDynamicInfoTest = true;
        apps = new ArrayList();
        setMeasureCount(counters.length);
        version = getValueForParam("version");
        String webname = getValueForParam("website_name");
        // A null, empty or "none" website turns off pool-based filtering; otherwise the name is
        // lowercased before lookup in getVersion.
        if(webname == null || webname.length() == 0 || webname.equalsIgnoreCase("none")) {
        	isWebsiteConfigured = false;
        }else {
        	isWebsiteConfigured = true;
        	website = webname.toLowerCase();
        }
        isFirstTime = true;
    }
    
    public void freeTest() {
    	siteAppPoolHash = new Hashtable();
    }

    public void computeMeasures(Hashtable dynamicInfoHashtable) {
        try {
            if(isFirstTime) {
            	// "default" measures the bare object; a comma list yields one object per token,
            	// e.g. "2.0, 4.0" gives "ASP.NET v2.0" and "ASP.NET v4.0".
            	if (version != null && !version.equalsIgnoreCase("none") && !version.equalsIgnoreCase("all")) {
                    if(version.equalsIgnoreCase("default")) {
                        apps.add(obj);
                    }else {
                        StringTokenizer st = new StringTokenizer(version, ",");
                        int tokensCount = st.countTokens();
                        if(tokensCount == 1) {
                            apps.add((searchObject + version).trim());  
                        }else {
                            for(int ii=0; ii<tokensCount; ii++) {
                                String vers = st.nextToken().trim();
                                String appname = searchObject + vers;
                                appname = appname.trim();
                                apps.add(appname);
                            }
                        }
                    }
                }else {
                    // For null, "none" or "all", objects are discovered; a null list means the
                    // perfmon host name did not resolve, and returning keeps isFirstTime set so
                    // the next poll retries.
                    apps = getApplicationList(searchObject);
                    if (apps == null) { apps = new ArrayList(); return; }
                    if (apps.size() == 0)
                        apps.add("ASP.NET");
                }
                // A configured website replaces any list built from the version parameter with
                // full discovery, because filtering is then done by pool version.
                if (isWebsiteConfigured) {
                    apps = getApplicationList(searchObject);
                    if (apps == null) { apps = new ArrayList(); return; }
                    if (apps.size() == 0)
                        apps.add("ASP.NET");
                }
            	// Cleared only after a list is built, since both early returns must leave
            	// discovery pending.
            	isFirstTime = false;
            }
            
            ArrayList verList = new ArrayList();
            if(isWebsiteConfigured) {
                IISHelper ih = new IISHelper(reportingName);
                siteAppPoolHash = ih.getSiteAppPoolMap();
                if(siteAppPoolHash == null ) siteAppPoolHash = new Hashtable();                
                // Collects the distinct version strings of the application pools that serve the
                // configured site.
                verList = getVersion(website);            		
            }
            if(verList == null) {
                verList = new ArrayList();
            }                    

            int vsize = apps.size();
            
            for(int jj=0; jj<vsize; jj++) {
                String measname = (String)apps.get(jj);
                int btpos = measname.lastIndexOf(" ");
                int btposdott = measname.lastIndexOf(".");
                String tempVer = "";
                // tempVer is the text between the last space and the last dot, e.g. "ASP.NET
                // v4.0.1" gives " v4.0", trimmed to "v4.0"; the bare "ASP.NET" has no space and
                // yields "".
                if(btpos > -1 && btposdott > -1 && btpos < btposdott) tempVer =   measname.substring(btpos,btposdott);
                if(!isWebsiteConfigured) {
                    doTheWork(measname,(EgJNIUtil)appsHash.get(measname));
                }else {            		 
                    // With a website configured, an object is measured only when its extracted
                    // version is one of the site's pool versions.
                    if(verList.indexOf(tempVer.trim()) != -1) 
                        doTheWork(measname,(EgJNIUtil)appsHash.get(measname));
                }
                
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
               
    }
    
    /**
     * Reads the nine counters for one object, reports them as one measure row and releases the
     * reader; -5 marks a difference that cannot yet be computed.
     */
    private void doTheWork(String meas,EgJNIUtil egJniUtil){
        double[] values = null;

        // Local mode reads in-process; agentless perfmon mode reads from nbtName, and agentless
        // mode without perfmon leaves values null.
        if (!meAgentless){
            
            if (egJniUtil == null) {                
                egJniUtil = new EgJNIUtil();                
                appsHash.put(meas, egJniUtil);
            }

            values = egJniUtil.getCounterValue(meas, counters);

        } else if (isPerfmon) {
            checkNbt();
			// An unresolved remote host drops all stored history for the object.
			if (nbtName == null) {
				stop(meas , egJniUtil);
				return;
			}
            if (egJniUtil == null) {
                EgJNIUtil.isHostAvailable(nbtName);
                egJniUtil = new EgJNIUtil();                
                appsHash.put(meas, egJniUtil);
            }
            values = egJniUtil.getCounterValue(meas, counters, nbtName, "perfmon");
        }

        // A failed read clears the history, so the next successful poll reports -5 differences
        // again before real ones.
        if(values == null) {
			firstTimeHash.put(meas, new Boolean(false));
			stop(meas , egJniUtil);
			return;
		}
        boolean isPrimed = false;
        
        Boolean firstTimeBool = (Boolean)firstTimeHash.get(meas);
		if(firstTimeBool != null) {
			isPrimed = firstTimeBool.booleanValue();
		}
        
        ArrayList measures = new ArrayList();
        
        // Unprimed polls report -5; once primed, the difference is taken from the stored reading,
        // e.g. previous 3 and current 5 give 2.
        if(!isPrimed) measures.add(new Double(-5));
        else{ 
            double prev = -5d; 
            if (prevAppRestarts.containsKey(meas)){
                prev = ((Double)prevAppRestarts.get(meas)).doubleValue();
            }
            double result=-5d;
            if(prev >= 0)
                result = values[0]-prev; 
            measures.add(new Double(result));
        }   
        // The raw reading is stored on every successful poll, so the first poll seeds the next
        // difference.
        prevAppRestarts.put(meas, new Double(values[0]));


        measures.add(new Double(values[1]));
        measures.add(new Double(values[2]));
        // The time counter is divided by 1000, e.g. 2500 becomes 2.5.
        measures.add(new Double(values[3]/1000d));
        measures.add(new Double(values[4]));
        
        if(!isPrimed)  measures.add(new Double(-5));
        else{ 
            double prev = -5d;
            if (prevRequestsRejected.containsKey(meas)){
                prev = ((Double)prevRequestsRejected.get(meas)).doubleValue();
            }
            double result = -5d;
            if(prev >= 0)
                result = values[5]-prev; 
            
            measures.add(new Double(result));
            
        }   
        prevRequestsRejected.put(meas, new Double(values[5]));
        
        measures.add(new Double(values[6]/1000d));
        measures.add(new Double(values[7]));
        
        if(!isPrimed) measures.add(new Double(-5));
        else{ 
            double prev = -5d;
            if (prevWorkerProcessRestarts.containsKey(meas)){
                prev = ((Double)prevWorkerProcessRestarts.get(meas)).doubleValue();
            }
            double result = -5d;
            if(prev >= 0)
                result = values[8]-prev; 
            
            measures.add(new Double(result));
        }   
        prevWorkerProcessRestarts.put(meas, new Double(values[8]));
        
        // Marks the object as primed, so the next poll computes differences.
        firstTimeHash.put(meas, new Boolean(true));
        addNewMeasure(meas, measures);
        // Releases the reader but keeps the history; a new reader is created on the next poll.
        stop1(meas , egJniUtil);
    }

	/**
	 * Full reset for one object: stops its reader and removes its priming flag, stored readings
	 * and reader entry.
	 */
	private void stop(String meas, EgJNIUtil egJniUtil) {
		if(egJniUtil != null) {
            egJniUtil.stop();
            egJniUtil = null;
        }
        firstTimeHash.remove(meas);
        prevAppRestarts.remove(meas);
        prevRequestsRejected.remove(meas);
        prevWorkerProcessRestarts.remove(meas);
        appsHash.remove(meas);
	}

	private void stop1(String meas, EgJNIUtil egJniUtil) {
		if(egJniUtil != null) {
			egJniUtil.stop();
			egJniUtil = null;
		}
		appsHash.remove(meas);
	}

    /**
     * Stops any remaining readers and clears state so the next computeMeasures rebuilds the object
     * list; firstTimeHash is left as is.
     */
    public void stopTest() {
        EgJNIUtil egJniUtil = null;
        String meas = null;
        int size = apps.size();
        for (int i = 0; i < size; i++) {
            meas = (String)apps.get(i);
            egJniUtil = (EgJNIUtil)appsHash.get(meas);
            if(egJniUtil != null) {
                egJniUtil.stop();
            }
        }
        prevAppRestarts = new Hashtable();
        prevRequestsRejected = new Hashtable();
        prevWorkerProcessRestarts = new Hashtable();
        apps = new ArrayList();
        appsHash = new Hashtable();
        isFirstTime = true;
    }
    
    //for component discovery
    private ArrayList getApplicationList(String search){
        // Returns discovered objects whose names start with search, plus "ASP.NET", which is
        // appended in every case; returns null only when the perfmon host name cannot be resolved.
        ArrayList appl = new ArrayList();
        String[] apps1 = null;
        if (!meAgentless) {            
            apps1 = EgJNIUtil.discoverObjects();            
        }else if(isPerfmon){
            checkNbt();
			if (nbtName == null) return null;
            EgJNIUtil.isHostAvailable(nbtName);
            apps1 = EgJNIUtil.discoverRemoteObjects(nbtName);
        }
        if(apps1 != null && apps1.length != 0){
            int size = apps1.length;
            for (int i = 0; i < size; i++) {
                if(apps1[i].startsWith(search)) appl.add(apps1[i]);
            }
            appl.add("ASP.NET");
            return appl;
        }else {
            appl.add("ASP.NET");
            return appl;
        }
    }    
    
    /**
     * Polls about once a second without end, ignoring any exception.
     */
    public static void main(String[] args) {
        AspNetWorkerTest test = new AspNetWorkerTest(args);
        while(true) {
            try {
                test.computeMeasures(new Hashtable());
                Thread.sleep(1024l);
            }catch(Exception ex) {
            }
        }
    }
    
    /**
     * Maps the site to its pool names, then each pool to the first entry of its version info,
     * adding each version once; returns null for an empty site name.
     */
    private ArrayList getVersion(String sitename) {
    	if(sitename == null || sitename.length() == 0) return null;
    	IISHelper ih = new IISHelper(reportingName);
    	Hashtable sitePoolInfo = ih.getSiteAppPoolMap();
    	if(sitePoolInfo == null ) sitePoolInfo = new Hashtable();
    	
    	ArrayList appPools = (ArrayList)sitePoolInfo.get(sitename);
    	if (appPools == null) appPools = new ArrayList();
        
        Hashtable apppoolInfo = ih.getAppPoolVersion();
        if(apppoolInfo == null) apppoolInfo = new Hashtable();
        
        ArrayList verList = new ArrayList();
    	int sip = appPools.size();
        for(int jj=0; jj<sip; jj++) {
            String poolName = (String) appPools.get(jj);
            ArrayList verInfo = (ArrayList)apppoolInfo.get(poolName);
            if(verInfo == null || verInfo.size() < 1) continue;
            String verOwner = (String)verInfo.get(0);
            if(verList.indexOf(verOwner) == -1) verList.add(verOwner);            
        }
    	return verList;
    }        

}
