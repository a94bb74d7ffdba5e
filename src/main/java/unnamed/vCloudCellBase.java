/*
 * Collects vCloud Director data (organizations, provider VDCs, ESX hosts, VCs, datastores) and
 * shares it across every test instance with the same reporting name. Once per reporting name, the
 * constructor creates a lock string, a vCloudInfo holding connection settings, a last-collection
 * time and empty caches in the static hashtables. isvCloudDataCollected lets one caller per
 * measure period run doTheWork, which fills instance fields, and then publishes them to the static
 * caches that the get...Data methods read. A true result means cached data may be read, not that
 * fresh data was fetched.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

/*
 * this is the base class for vCloud related tests; it collects the vCloud director
 * data and caches it per reporting name
 */
public class vCloudCellBase extends GenericTest {
	public vCloudInfo vcldInfo = null;
	/**
	 * This and the static maps below are keyed by reporting name and shared by all instances; the
	 * sync lock guards the first-time creation of entries.
	 */
	public static Hashtable vcldInfoHash = new Hashtable();
	private static String sync = new String("vcloud");
	/**
	 * Replaced in the constructor by the shared per-reporting-name lock object; new String gives a
	 * distinct object, so locking it cannot clash with code that locks the interned literal or
	 * name.
	 */
	public String syncString = new String("vcloudComp");
	public static Hashtable syncStringHash = new Hashtable();
	private static Hashtable lastTimeHash = new Hashtable();
	/**
	 * Reporting names whose collection is running; guarded by its own monitor.
	 */
	public static ArrayList processingvCloudDir = new ArrayList();
	/*
	 * vCloud data collected by this test; it is published to the static caches below,
	 * which are common for all the tests with the same reporting name
	 */
	private ArrayList al_Organizations = new ArrayList();
	private Hashtable ht_ProviderVDC = new Hashtable();
	private Hashtable ht_EsxHosts = new Hashtable();
	private Hashtable ht_VCHosts = new Hashtable();
	private Hashtable ht_Datastores = new Hashtable();

	private static Hashtable ht_OrganizationsHash = new Hashtable();
	private static Hashtable ht_ProviderVDCHash = new Hashtable();
	private static Hashtable ht_EsxHostsHash = new Hashtable();
	private static Hashtable ht_VCHostsHash = new Hashtable();
	private static Hashtable ht_DatastoresHash = new Hashtable();


	public vCloudCellBase(String[] args) {
		super(args);
		needAgentlessDD = true;

		String strTmpVal = "";
		String strvCldDirIp = "";
		String strvCldDirUser = "";
		String strvCldDirPwd = "";
		String strvCldApiURL = "";
		strvCldDirUser = getValueForParam("vCloud_director_user");
		strvCldDirPwd = getValueForParam("vCloud_director_pass");
		strTmpVal = getValueForParam("ssl");

		// Only the first instance for a reporting name creates its entries, so later instances
		// reuse the same vCloudInfo and caches.
		synchronized (sync) {
			String newStr = (String) syncStringHash.get(reportingName);
			if (newStr == null) {
				newStr = new String(reportingName);
				syncStringHash.put(reportingName, newStr);
				vcldInfoHash.put(reportingName, new vCloudInfo(reportingName));
				lastTimeHash.put(reportingName, new Long(0));

				ht_OrganizationsHash.put(reportingName, new ArrayList());
				ht_ProviderVDCHash.put(reportingName, new Hashtable());
				ht_EsxHostsHash.put(reportingName, new Hashtable());
				ht_VCHostsHash.put(reportingName, new Hashtable());
				ht_DatastoresHash.put(reportingName, new Hashtable());
			}
			syncString = (String) syncStringHash.get(reportingName);
		}
		
		synchronized (syncString) {
			vcldInfo = (vCloudInfo) vcldInfoHash.get(reportingName);
		}
		
		// The vCloudInfo is shared, so any instance constructed later that supplies a non-empty,
		// non-'none' value overwrites that setting.
		if (targetHost != null && targetHost.length() != 0 && !targetHost.equalsIgnoreCase("none")) {
			vcldInfo.setvCloudDirectorIp(targetHost);
		}
		
		if (strvCldDirUser != null && strvCldDirUser.length() != 0 && !strvCldDirUser.equalsIgnoreCase("none")) {
			// For example, user 'admin' becomes 'admin@System'.
			if(!strvCldDirUser.endsWith("@System")){
				strvCldDirUser = strvCldDirUser + "@System";
			}
			vcldInfo.setAdminUser(strvCldDirUser);
		}
		
		if (strvCldDirPwd != null && strvCldDirPwd.length() != 0 && !strvCldDirPwd.equalsIgnoreCase("none")) {
			String strTmp = EgCrypt.decrypt(strvCldDirPwd);
			vcldInfo.setAdminPassword(strTmp);
		}
		
		if (strTmpVal != null && strTmpVal.length() != 0 && !strTmpVal.equalsIgnoreCase("none")) {
			vcldInfo.setSsl(strTmpVal);
		}

		// build the API URL
		strvCldApiURL = "";
		if (vcldInfo.isSsl()) {
			strvCldApiURL = "https://" + vcldInfo.getvCloudDirectorIp();
		} else {
			strvCldApiURL = "http://" + vcldInfo.getvCloudDirectorIp();
		}
		if (strvCldApiURL != null && strvCldApiURL.length() != 0 && !strvCldApiURL.equalsIgnoreCase("none")) {
			vcldInfo.setApiURL(strvCldApiURL);
		}
	}

	public boolean isvCloudDataCollected() {
		boolean collect = false;
		synchronized (syncString) {
			// make sure that at least 90% of the measure period has passed since the last collection
			long newLong = 0;
			Long oldLong = (Long) lastTimeHash.get(reportingName);
			if (oldLong != null) {
				newLong = oldLong.longValue();
			}
			long currentTimeMillis = System.currentTimeMillis();
			// With a measurePeriod of 300000 ms, collection starts once 270000 ms have passed; the
			// time starts at 0, so the first call collects. The time is stored before the work
			// runs, so a failed collection also waits out the period.
			if (((currentTimeMillis - newLong) >= (0.9 * measurePeriod))) {
				boolean busy;
				synchronized (processingvCloudDir) {
					busy = processingvCloudDir.contains(reportingName);
				}
				if (busy) {
					System.out.println(reportingName + "\t[vCloudCellBase] already processing for " + vcldInfo.getvCloudDirectorIp() + "\tso return");
					// Another instance is collecting; true tells the caller to read the previously
					// published data.
					return true;
				}
				collect = true;
				synchronized (processingvCloudDir) {
					processingvCloudDir.add(reportingName);
				}
				Long newLong1 = new Long(currentTimeMillis);
				lastTimeHash.put(reportingName, newLong1);
			} else {
				return true;
			}
		}

		// now that we are the first one to identify when to get the vCloud data, lets do the work
		if (collect) {
			// doTheWork runs outside the syncString lock, so other instances with the same
			// reporting name see the busy mark instead of blocking.
			collect = doTheWork();
			synchronized (syncString) {
				// Null results from the discovery calls are replaced with empty containers, so
				// null is not published.
				if(al_Organizations == null){
					al_Organizations = new ArrayList();
				}
				if(ht_ProviderVDC == null){
					ht_ProviderVDC = new Hashtable();
				}
				if(ht_EsxHosts == null){
					ht_EsxHosts = new Hashtable();
				}
				if(ht_VCHosts == null){
					ht_VCHosts = new Hashtable();
				}
				if(ht_Datastores == null){
					ht_Datastores = new Hashtable();
				}
				
				// Clears the mark always; publishes only when doTheWork succeeded, so the
				// previously published data is kept after a failure.
				synchronized (processingvCloudDir) {
					processingvCloudDir.remove(reportingName);
				}
				if (collect) {
					ht_OrganizationsHash.put(reportingName, al_Organizations);
					ht_ProviderVDCHash.put(reportingName, ht_ProviderVDC);
					ht_EsxHostsHash.put(reportingName, ht_EsxHosts);
					ht_VCHostsHash.put(reportingName, ht_VCHosts);
					ht_DatastoresHash.put(reportingName, ht_Datastores);
				}
			}
		}
		return collect;
	}// end of isvCloudDataCollected

	/**
	 * Fills the five instance fields from the director and returns false on any exception after
	 * logging it. Fields assigned before the failure keep their new values but are not published.
	 */
	public boolean doTheWork() {
		try {
			al_Organizations = new vCloudOrganizationDiscovery(vcldInfo).getAllOrganizations();
			vCloudResourceDetails vcldrsd = new vCloudResourceDetails(vcldInfo);
			ht_ProviderVDC = vcldrsd.getProviderVdc();
			ht_EsxHosts = vcldrsd.getEsxHosts();
			ht_VCHosts = vcldrsd.getVCHosts();
			ht_Datastores = vcldrsd.getDatastores();
		} catch (Exception ee) {
			String strETrace = EgInstallInfo.getStackTraceAsString(ee);
			logToErrorFile("ERROR", entity, strETrace);
			System.out.println(reportingName + "\t[vCloudCellBase] exception in doTheWork");
			ee.printStackTrace();
			return false;
		}
		return true;
	}// end of doTheWork method

	
	public Hashtable getProviderVDCData(){
		return (Hashtable) ht_ProviderVDCHash.get(reportingName);
	}
	
	public Hashtable getEsxHostsData(){
		return (Hashtable) ht_EsxHostsHash.get(reportingName);
	}
	
	/**
	 * Returns the published map for this reporting name, the same object that other instances get;
	 * null if no instance for that name was constructed.
	 */
	public Hashtable getVCHostsData(){
		return (Hashtable) ht_VCHostsHash.get(reportingName);
	}
	
	public Hashtable getDatastoreData(){
		return (Hashtable) ht_DatastoresHash.get(reportingName);
	}
	
	public ArrayList getOrganizationDetails(){
		return (ArrayList) ht_OrganizationsHash.get(reportingName);
	}
	
	public static void main(String[] args) {
		vCloudCellBase w = new vCloudCellBase(args);
		boolean flag = w.isvCloudDataCollected();
		System.out.println(" [vCloudCellBase] flag =" + flag);
		if (flag) {
			System.out.println(" [vCloudCellBase] organizations data = " + w.getOrganizationDetails());
		}
	}
}
