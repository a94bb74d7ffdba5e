package unnamed;

import com.egurkha.util.EgJNIUtil;

import java.util.ArrayList;
import java.util.Hashtable;

public class AspDataProviderBase extends GenericTest {

	/**
	 * Each name's position is its measure's position, and there must be 14 names to match
	 * setMeasureCount(14).
	 */
	private static final String[] counters = {
		"HardConnectsPerSecond",
		"HardDisconnectsPerSecond",
		"NumberOfActiveConnectionPoolGroups",
		"NumberOfActiveConnectionPools",
		"NumberOfActiveConnections",
		"NumberOfFreeConnections",
		"NumberOfInactiveConnectionPools",
		"NumberOfInactiveConnectionPoolGroups",
		"NumberOfNonPooledConnections",
		"NumberOfPooledConnections",
		"NumberOfReclaimedConnections",
		"NumberOfStasisConnections",
		"SoftConnectsPerSecond",
		"SoftDisconnectsPerSecond"
				
	};
	
	// JNI helper used to read the counter values
	private EgJNIUtil egutil = null;
	/**
	 * Maps an IIS site id to the site name.
	 */
	private Hashtable siteNameIdHash = new Hashtable();
	// website name to which this object has to bind
	private String websiteName = "";
	private boolean isWebsiteConfigured = false;
	private long scriptLastCheckTime = 0;
	/**
	 * Because the last check time starts at 0, the first call always refreshes the map.
	 */
	private long scriptCacheTime = 12 * measurePeriod;

	public AspDataProviderBase(String args[]) {
		super(args);
		setMeasureCount(14);
		isDynamicInfoTest = true;

		String websiteParam = getValueForParam("website_name");
		// With no site configured, every instance is reported.
		if(websiteParam == null || websiteParam.length() == 0 || websiteParam.equalsIgnoreCase("none")) {
			isWebsiteConfigured = false;
		} else {
			isWebsiteConfigured = true;
			websiteName = websiteParam;
		}
	}

	/**
	 * Clearing the helper makes the next call create a new one.
	 */
	public void stopTest(){
		if(egutil != null) {
			egutil.stop();
			egutil = null;
		}
	}
	
	public void getMeasures(String ObjectName) {
		
		// The site name/id map is refreshed only once every 12 measure periods
		if((System.currentTimeMillis() - scriptLastCheckTime) > scriptCacheTime) {
			siteNameIdHash = new IISHelper(reportingName).getSiteNameIdMap();
			if(siteNameIdHash == null)
				siteNameIdHash = new Hashtable();
			scriptLastCheckTime = System.currentTimeMillis();
		}
	
		if(ObjectName == null) {
			System.out.println(" [AspDataProviderBase] object is null so return");
			return ;
		}
		ArrayList counterValue = new ArrayList();
		double valuesByInstance[][] = null;
		String[] instance = null;		
		
		// In agentless mode, counters are read only through perfmon. Any other agentless setup
		// leaves valuesByInstance null and ends in the error below.
		if(!meAgentless) {
			if(egutil == null)
				egutil = new EgJNIUtil();
		
			instance = egutil.discoverInstances(ObjectName);
			if( instance == null  ) {
				System.out.println(" [AspDataProviderBase] instance values are null");
				stopTest();
				return ;
			}
			valuesByInstance = egutil.getCounterValue(ObjectName,instance, counters);

		} else if(isPerfmon) {
			checkNbt();
			if (nbtName == null) {
				errorMsg = "[AspDataProviderBase]  Failed to get the NETBios name for  " + targetHost;
				setErrorMessage(errorMsg);
				stopTest();
				return;
			}
			if(egutil == null) {
				// the result is not used; the call only lets the JNI code log the host availability
				EgJNIUtil.isHostAvailable(nbtName);
				egutil = new EgJNIUtil();
			}
			instance = egutil.discoverPdhInstancesWithTotal(ObjectName, nbtName);
			
			if(instance == null ) {
				System.out.println("[AspDataProviderBase] Perfmon InstanceValues are null");
				stopTest();
				return ;
			}

			valuesByInstance = egutil.getCounterValue(ObjectName,instance, counters, nbtName, "perfmon");
		}

		if(valuesByInstance == null || valuesByInstance.length == 0){
			setErrorMessage("No counter values are available in [AspDataProviderBase] for " + targetHost);
			stopTest();
			return;
		}
		// Row i of valuesByInstance belongs to instance i, and column j to counters[j].
		for(int i=0;i<instance.length;i++){
			counterValue = new ArrayList();

			for(int j=0;j<counters.length;j++) {
			    counterValue.add(new Double(valuesByInstance[i][j]));	
			}	

			// Upper-casing lets the "_LM_W3SVC_" and "_ROOT" markers match regardless of the
			// instance's case.
			String siteName = getSiteName(instance[i].toUpperCase());
			if(!isWebsiteConfigured || (websiteName != null && siteName.equalsIgnoreCase(websiteName)))
				addNewMeasure(siteName,counterValue);
		}				
	}

	// This method will try to find out the website name from the given instance name
	private String getSiteName(String instanceName) {
		String fullName = null;

		// For example, "_LM_W3SVC_1_ROOT" yields site id "1". Without both markers in that order,
		// the upper-cased instance name is returned.
		int w3svcIndex = instanceName.indexOf("_LM_W3SVC_");
	  	int rootIndex = instanceName.indexOf("_ROOT");

		if(w3svcIndex > -1 && w3svcIndex < rootIndex) {
			String siteId = instanceName.substring(w3svcIndex+"_LM_W3SVC_".length(), rootIndex).trim();
			if (siteNameIdHash != null)
				fullName = (String)siteNameIdHash.get(siteId);
		}
		if (fullName == null)
			fullName = instanceName;
		return fullName;
	}
}
