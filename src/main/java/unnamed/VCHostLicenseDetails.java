/*
 * Collects VMware license details for one ESX host, or for every host a vCenter manages, and
 * caches them in static tables keyed by host or vCenter address. isDataCollected uses a per-key
 * timestamp to decide whether the cache is fresh enough. If it is not, it creates an
 * EsxMapConnThread, waits on it with checkForTimeout, and then publishes the instance's staging
 * tables into vcHostLicenseHash and vcHostLicenseEvalHash. toMonitorVmPerformance fills those
 * staging tables through the VCHelper that getEsxConnection creates, calling getData to turn each
 * license record into display strings and getvSphereHostMoRef to find a single host's reference.
 * lastRunTime is refreshed during collection and by the getters, and it anchors the timeout
 * deadline.
 */
package unnamed;

import com.eg.IPV6Helper;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.EvaluationLicenseSource;
import com.vmware.vim25.HostConnectInfo;
import com.vmware.vim25.HostLicenseConnectInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.KeyAnyValue;
import com.vmware.vim25.KeyValue;
import com.vmware.vim25.LicenseAssignmentManagerLicenseAssignment;
import com.vmware.vim25.LicenseAvailabilityInfo;
import com.vmware.vim25.LicenseFeatureInfo;
import com.vmware.vim25.LicenseManagerEvaluationInfo;
import com.vmware.vim25.LicenseManagerLicenseInfo;
import com.vmware.vim25.LicenseReservationInfo;
import com.vmware.vim25.LicenseSource;
import com.vmware.vim25.LicenseUsageInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;

import java.net.InetAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * This class collects data at the VC/ESX server level
 */


class VCHostLicenseDetails {

    //VC Host Level License Information
    public static Hashtable vcHostLicenseHash = new Hashtable();
    /**
     * Published evaluation details, keyed by host IP or vCenter IP in the same way as
     * vcHostLicenseHash; each value is an instance's thisVcHostLicenseEvalInfo, which gets an
     * "Expires" entry only in vCenter mode under an evaluation license source.
     */
    public static Hashtable vcHostLicenseEvalHash = new Hashtable();

    /**
     * Two minutes: an alarm-thread caller recollects once the last update is older than this, even
     * within the hourly cache window.
     */
    public static long miniTimeOut = EgConfigInfo.msecPerMin * 2;
    public static long maxTimeOut = EgConfigInfo.msecPerMin * 30;

    VCHelper vcHelper = null;
    /**
     * Monitor that guards creation of the per-key lock vectors in syncVecs, so two callers cannot
     * install different locks for one key.
     */
    public static Vector syncFlag2 = new Vector();

    /**
     * Maps each collection key to a Vector used only as a lock, so callers for the same key share
     * one timestamp check while different keys proceed in parallel.
     */
    private static Hashtable syncVecs = new Hashtable();
    /**
     * Maps each collection key to the millisecond time its latest collection started or ended.
     */
    private static Hashtable ht_lastUpdateHash = new Hashtable();

    private ESX3iInfo esx;
    /**
     * Staging table filled by toMonitorVmPerformance, mapping a host or entity name to its table
     * of license fields; isDataCollected publishes it under index.
     */
    private Hashtable thisVcHostLicenseInfo = new Hashtable();
    private Hashtable thisVcHostLicenseEvalInfo = new Hashtable();
    /**
     * Host references keyed as "esxHostIp:vcHostIp"; an entry is served for three hours after the
     * time stored under the same key in ht_HostMOBUpdatedTime.
     */
    public static Hashtable ht_HostMOBReference = new Hashtable();
    public static Hashtable ht_HostMOBUpdatedTime = new Hashtable();

    //used for checking the timeout condition 
    public long lastRunTime = System.currentTimeMillis();


    public EsxHostMap hostMap = null;
    //URL for EsxHost
    URL up;
	
    //Username for EsxHost
    String username;
	
    //Password for EsxHost
    String password;
    //To Check if SSL is done or not for ESX Host connection 
boolean isSslDone = false;
    /**
     * True when no ESX host IP is configured, so the collection covers every HostSystem the
     * vCenter returns and index holds the vCenter IP.
     */
    boolean isCalledFromVCComp=false;
    String index="";
    String reportingName="";
//Connection for VC/ESX Host
    Vm25Connection vc;

    /**
     * Only drops the helper reference; the pooled connection goes back to the pool through
     * disconnectEsx.
     */
    private void finish(){
	vcHelper = null;
    }
    /**
     * Get the Host details from VCHostLicenseDetails Object
     * @return Hashtable  
     */
    public Hashtable getHostLicenseInfo(String esxHostIp) {
	// Refreshing lastRunTime also moves the deadline that checkForTimeout computes. The result is
	// null when nothing has been published for this key yet.
	lastRunTime = System.currentTimeMillis();
	Hashtable ht = new Hashtable();
	ht = (Hashtable) vcHostLicenseHash.get(esxHostIp);
	return ht;
    }
    /**
     * Get the Host details from VCHostLicenseDetails Object
     * @return Hashtable  
     */
    public Hashtable getHostLicenseEvalInfo(String esxHostIp) {
	// Same pattern as getHostLicenseInfo, reading the evaluation table instead.
	lastRunTime = System.currentTimeMillis();
	Hashtable ht = new Hashtable();
	ht = (Hashtable) vcHostLicenseEvalHash.get(esxHostIp);
	return ht;
    }

    /**
     *  First this method will check if data is collected till last hour. If it is 
     *  not collected it will collect it. 
     * @param isCalledByAlarmThread (true if CalledByAlarmThread)
     * @return boolean  
     */
public boolean isDataCollected(ESX3iInfo esx,boolean isCalledByAlarmThread) {
	// The ESX info is kept in the instance because toMonitorVmPerformance later reads its host and
	// vCenter addresses.
	this.esx = esx;
	//getting the VCHostName
	String vcHostIp = esx.getVirtualCenterHostIp();

	EsxMapConnThread ecThread = null;
	String ip = esx.getEsxHostIp();
	reportingName = esx.reportingName;
	// A null, empty or "none" host IP switches to vCenter mode. For example, with host IP "none",
	// the key becomes the vCenter IP and every managed host is collected under it.
	if ((ip==null)||(ip.length()==0)||(ip.equalsIgnoreCase("none"))){
	    isCalledFromVCComp=true;
	    index=vcHostIp;
	}else{
	    isCalledFromVCComp=false;
	    index = ip;
	}

	hostMap = new EsxHostMap();
	// Double-checked creation: the unsynchronized lookup is the fast path, and the repeat lookup
	// under syncFlag2 makes each key get exactly one lock vector.
	Vector syncVec = (Vector) syncVecs.get(index);
	if (syncVec == null) {
	    synchronized (syncFlag2) {
		syncVec = (Vector) syncVecs.get(index);
		if (syncVec == null) {
		    syncVec = new Vector();
		    syncVecs.put(index, syncVec);
		}
	    }
	}

	int value = 0;
	synchronized (syncVec) {
	    Long li = (Long) ht_lastUpdateHash.get(index);
	    long l_LastUpdateTime = 0;
	    if (li != null) {
		l_LastUpdateTime = li.longValue();
	    }
	    long l_CurrTime = System.currentTimeMillis();
	    long timeDiff=l_CurrTime - l_LastUpdateTime;
	    // Cached data is accepted when it is at most one hour old and, for alarm-thread callers,
	    // at most two minutes old. For example, an update 30 minutes ago satisfies an ordinary
	    // caller but makes an alarm-thread caller recollect, because 1,800,000 ms exceeds 120,000
	    // ms.
	    if ((timeDiff <= EgConfigInfo.msecPerHour) &&((!isCalledByAlarmThread) ||(timeDiff <= miniTimeOut))) {
		return true;
	    } else {
		value = 1;
		// Stamping the start time before collecting makes concurrent callers for the same key find
		// a fresh entry and return true instead of starting a second collection.
		ht_lastUpdateHash.put(index, new Long(l_CurrTime));
	    }
	}
	if (value == 1) {
	    ecThread = new EsxMapConnThread(esx, this,false);
	    // checkForTimeout returns true when the worker thread set done and false when it was cut
	    // off, so finishedInTime true here means the work finished.
	    boolean finishedInTime = checkForTimeout(ecThread);
	    long l_LastUpdateTime1 = System.currentTimeMillis();
	    //Adding current Date to update checker
	    ht_lastUpdateHash.put(index, new Long(l_LastUpdateTime1));
	    // Both completion paths publish the staging tables; they differ only in the return value,
	    // so partial results are still published.
	    if (finishedInTime) {
		if (ecThread.done) {
		    if (syncVec != null) {
			synchronized (syncVec) {
			    vcHostLicenseHash.put(index, thisVcHostLicenseInfo);
			    vcHostLicenseEvalHash.put(index, thisVcHostLicenseEvalInfo);
			}
		    } else {
			vcHostLicenseHash.put(index, thisVcHostLicenseInfo);
			vcHostLicenseEvalHash.put(index, thisVcHostLicenseEvalInfo);
		    }
		    finish();
		    return true;
		} else {
		    if (syncVec != null) {
			synchronized (syncVec) {
			    vcHostLicenseHash.put(index, thisVcHostLicenseInfo);
			    vcHostLicenseEvalHash.put(index, thisVcHostLicenseEvalInfo);
			}
		    } else {
			vcHostLicenseHash.put(index, thisVcHostLicenseInfo);
			vcHostLicenseEvalHash.put(index, thisVcHostLicenseEvalInfo);
		    }
		    finish();
		    return false;
		}
	    } else {

		// On timeout, whatever the worker had staged before the cutoff is published under the
		// key's lock.
		System.out.println("[" + this.getClass().getName() + "] Connection timedout with the Esxserver [" + esx.getEsxHostIp() + "] ");
		if (syncVec != null) {
		    synchronized (syncVec) {
			vcHostLicenseHash.put(index, thisVcHostLicenseInfo);
			vcHostLicenseEvalHash.put(index, thisVcHostLicenseEvalInfo);
		    }
		} else {
		    ht_lastUpdateHash.put(index, new Long(l_LastUpdateTime1));
		}
		ecThread = null;
		finish();

		return false;
	    }
	} else {
	    thisVcHostLicenseInfo = new Hashtable();
	    return true;
	}
    }

    /**
     * This method is for getting the license details from either VC or ESX
     */
    public void toMonitorVmPerformance(boolean isVc) {
	long l1 = System.currentTimeMillis();
	ManagedObjectReference licMgrMor = null;
	ManagedObjectReference AssignMgrMor = null;
	LicenseManagerEvaluationInfo informationEval = null;
	LicenseManagerLicenseInfo info = null;
	String name = "";
	String id = "";
	String scope = "";
	List assingedLis = null;
	//Get VC ServiceContent
	try {
	    licMgrMor = null;
	    // Without a helper or service content, licMgrMor stays null and every later license query
	    // below is skipped.
	    if (vcHelper != null && vcHelper.getServiceContent() != null) {
		licMgrMor = vcHelper.getServiceContent().getLicenseManager();
	    }
	    LicenseUsageInfo licenseInfo = null;
	    try {
		if (isCalledFromVCComp){
		    if (licMgrMor != null && vcHelper != null && vcHelper.getServiceContent() != null) {
			vcHelper.lock(reportingName + " : " + "VCHostLicenseDetails ");
			try {
			    // A null host argument asks for license usage across the whole vCenter; only the
			    // license source is used from the result.
			    licenseInfo = vcHelper.getService().queryLicenseUsage(licMgrMor, null);
			} catch (Exception e) {
			    licenseInfo = null;
			}
			vcHelper.unlock(reportingName + " : " + "VCHostLicenseDetails ");
		    }
		    if (licenseInfo != null) {
			LicenseSource source = (LicenseSource) licenseInfo.getSource();
			if (source instanceof EvaluationLicenseSource) {
			    Long remainCnt = ((EvaluationLicenseSource) source).getRemainingHours();
			    int EvalRemainDate = 0;
			    if (remainCnt != null) {
				EvalRemainDate = remainCnt.intValue();
			    }
			    if (vcHelper != null) {
				// The expiry date adds the remaining evaluation hours to the current hour of the
				// vCenter clock, then applies that hour to a fresh local Date, which Date.setHours
				// rolls into later days. For example, hour 10 plus 50 remaining hours gives
				// setHours(60), which is two days later at 12:00, formatted MM/dd/yyyy.
				long cvt = vcHelper.getCurrentVCTime();
				Date d1 = new Date(cvt);
				int currentDate = d1.getHours();
				int expiredDate = EvalRemainDate + currentDate;
				d1 = new Date();
				d1.setHours(expiredDate);
				SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy");
				String expires = dateFormatter.format(d1);
				thisVcHostLicenseEvalInfo.put("Expires", expires);
			    }
			}
		    }
		}

	    } catch (Exception e) {
		System.out.println("Exception occured  in while collecting LicenseUsageInfo details");
		e.printStackTrace();
	    }
	} catch (Exception e) {
	    System.out.println("Exception occured in while collecting LicenceManager Reference");
	    e.printStackTrace();
	}
	try {
	    if (licMgrMor != null && vcHelper != null) {
		// Whether a license assignment manager exists selects the reporting path: with one,
		// per-entity assignments fill the table at the end; without one, per-host reservation and
		// availability queries are used.
		AssignMgrMor = (ManagedObjectReference) vcHelper.getDynamicProperty(licMgrMor, "licenseAssignmentManager");
		informationEval = (LicenseManagerEvaluationInfo) vcHelper.getDynamicProperty(licMgrMor, "evaluation");
		if (AssignMgrMor != null) {
		    vcHelper.lock(reportingName + " : " + "VCHostLicenseDetails ");
		    try {
			// A null entity filter requests assignments for every entity.
			assingedLis = vcHelper.getService().queryAssignedLicenses(AssignMgrMor, null);
		    } catch (Exception e) {
			assingedLis = null;
		    }
		    vcHelper.unlock(reportingName + " : " + "VCHostLicenseDetails ");
		}
	    }

	} catch (Exception ex) {
	    System.out.println("Exception occured in while collecting licenseAssignmentManager Reference" + ex.toString());	      
	}

	try {
	    // Only the connection state and name are fetched for each HostSystem; license data comes
	    // from separate per-host queries.
	    String[] pn = {"runtime.connectionState", "name"};
	    String type1 = "HostSystem";
	    ObjectContent[] obj = null;
	    if (isCalledFromVCComp){
		if (vcHelper != null) {
		    obj = vcHelper.getObjectContent(type1, pn);
		}
	    } else {
		// In single-host mode the host is located through the vCenter search index; if it cannot
		// be found, obj stays null and no host rows are produced.
		ManagedObjectReference hostMOR1 = getvSphereHostMoRef(esx.getEsxHostIp(), esx.getVirtualCenterHostIp());
		if (hostMOR1 != null && vcHelper != null) {
		    ManagedObjectReference[] hostMORs = new ManagedObjectReference[]{hostMOR1}; //new Host specific MoRef 
		    obj = vcHelper.getObjectContentForSpecifiedMorefs(type1, hostMORs, pn);
		}
	    }
	    DynamicProperty[] agentName = null;

	    Hashtable thisHostLicense = new Hashtable();
	    String name2 = "";
	    if (obj != null && obj.length > 0) {
		for (int i = 0; i < obj.length; i++) {
		    lastRunTime = System.currentTimeMillis();
		    List pc = obj[i].getPropSet();
		    if (pc != null) {
			// The property list is converted to an array so that the name and connection state can
			// be picked out by property name.
			agentName = (DynamicProperty[]) (DynamicProperty[]) pc.toArray(new DynamicProperty[pc.size()]);
		    }
		    ManagedObjectReference tempMOR = null;
		    tempMOR = obj[i].getObj();
		    Hashtable htProductDetails = new Hashtable();
		    if (tempMOR != null) {
			String connectionState = "";
			if (agentName != null) {
			    for (int x = 0; x < agentName.length; x++) {
				lastRunTime = System.currentTimeMillis();
				String name4 = agentName[x].getName();
				if (name4.equalsIgnoreCase("name")) {
				    name2 = (String) agentName[x].getVal();
				} else if (name4.equalsIgnoreCase("runtime.connectionState")) {
				    HostSystemConnectionState value12 = (HostSystemConnectionState) agentName[x].getVal();
				    if (value12 != null) {
					connectionState = value12.value();
				    }
				}
			    }
			}
			HostConnectInfo info1 = null;
			// Hosts reported as "disconnected" or "notResponding" are not queried and get an empty
			// table under their name instead.
			if (!connectionState.equalsIgnoreCase("disconnected") && (!connectionState.equalsIgnoreCase("notResponding"))) {
			    try {

				if (vcHelper != null && vcHelper.getService() != null) {
				    vcHelper.lock(reportingName + " : " + "VCHostLicenseDetails ");
				    try {
					// A failed connection-info query leaves info1 null, which skips the license
					// details for that host without aborting the loop.
					info1 = vcHelper.getService().queryHostConnectionInfo(tempMOR);
				    } catch (Exception e) {
				    }
				    vcHelper.unlock(reportingName + " : " + "VCHostLicenseDetails ");
				    if (info1 != null) {
					HostLicenseConnectInfo info2 = info1.getLicense();
					if (info2 != null) {
					    info = info2.getLicense();
					    informationEval = info2.getEvaluation();
					    if (info != null) {
						// The evaluation info from the host's connection info replaces the one
						// read from the license manager, so getData sees this host's evaluation
						// expiry.
						htProductDetails = getData(info, informationEval);
						thisVcHostLicenseInfo.put(name2, htProductDetails);
					    }
					}
				    }
				}
			    } catch (Exception e) {
				System.out.println("Exception occured in while collecting Licence HostLicenseConnectInfo details");
				e.printStackTrace();
			    }
			    List lis = null;
			    LicenseUsageInfo licenseInfo = null;
			    if (licMgrMor != null && vcHelper != null && vcHelper.getService() != null) {
				try {

				    // The per-host availability and usage queries run only when no assignment
				    // manager exists.
				    if (AssignMgrMor == null) {
					vcHelper.lock(reportingName + " : " + "VCHostLicenseDetails ");
					try {
					    lis = vcHelper.getService().queryLicenseSourceAvailability(licMgrMor, tempMOR);
					    licenseInfo = vcHelper.getService().queryLicenseUsage(licMgrMor, tempMOR);
					} catch (Exception e) {
					}
					vcHelper.unlock(reportingName + " : " + "VCHostLicenseDetails ");
				    }
				} catch (Exception ex) {
				    System.out.println("Exception occured in while collecting Licence details");
				    ex.printStackTrace();
				}
			    }
			    if (AssignMgrMor == null) {
				if (licenseInfo != null) {
				    List licResInfoList = licenseInfo.getReservationInfo();
				    if (licResInfoList != null) {
					// Reservation keys are renamed to display feature names. States are
					// relabelled: "notUsed" becomes "Not Used" and "licensed" becomes "Licensed
					// for 1 CPU"; other states pass through unchanged.
					for (int y = 0; y < licResInfoList.size(); y++) {
					    LicenseReservationInfo licResInT = (LicenseReservationInfo) licResInfoList.get(y);
					    String licKey = licResInT.getKey();
					    String status = licResInT.getState().value();
					    if (status.equalsIgnoreCase("notUsed")) {
						status = "Not Used";
					    }
					    if (status.equals("licensed")) {
						status = "Licensed for 1 CPU";
					    }
					    if (licKey.equals("esxHost")) {
						htProductDetails.put("VirtualCenter Agent for ESX Server", status);
					    }
					    if (licKey.equals("vmotion")) {
						htProductDetails.put("VMotion", status);
					    }
					    if (licKey.equals("drs")) {
						htProductDetails.put("VMware DRS", status);
					    }
					    if (licKey.equals("das")) {
						htProductDetails.put("VMware HA", status);
					    }									
					}
				    }
				}
				String featureName = "";
				String featureDesc = "";
				String status = "";
				double available = 0;
				double total = 0;
				if (lis != null) {

				    int lisCount = lis.size();
				    for (int j = 0; j < lisCount; j++) {
					LicenseFeatureInfo feInfo = ((LicenseAvailabilityInfo) lis.get(j)).getFeature();
					featureName = feInfo.getFeatureName();
					featureDesc = feInfo.getFeatureDescription();
					available = ((LicenseAvailabilityInfo) lis.get(j)).getAvailable();
					total = ((LicenseAvailabilityInfo) lis.get(j)).getTotal();
					// For "ESX Server Standard", nothing consumed means "Unlicensed". For other
					// features, a zero total means "Unlicensed", an untouched nonzero pool means
					// "Not Used", and anything else means licensed. For example, total 4 with 4
					// available gives "Not Used", and total 4 with 3 available gives "Licensed for
					// 1 CPU".
					if (featureName.equals("ESX Server Standard")) {
					    if (available == total) {
						status = "Unlicensed";
					    } else {
						status = "Licensed for 1 CPU";
					    }
					} else {
					    if (available == total && total != 0) {
						status = "Not Used";
					    } else if (total == 0) {
						status = "Unlicensed";
					    } else {
						status = "Licensed for 1 CPU";
					    }
					}

					htProductDetails.put(featureName, status);
				    }
				}
				// This put replaces the table stored earlier from the connection info with the
				// same map object, now holding the extra feature rows.
				thisVcHostLicenseInfo.put(name2, htProductDetails);
			    }
			} else {
			    thisVcHostLicenseInfo.put(name2, new Hashtable());
			}
		    }
		}
	    }
	} catch (Exception e) {
	    System.out.println("Exception occured in while collecting Licence details");
	    e.printStackTrace();
	}

	// Assigned licenses are keyed by entity display name, so they overwrite any earlier row that
	// carries the same host name.
	if (AssignMgrMor != null && assingedLis != null) {
	    int limit = assingedLis.size();
	    for (int j = 0; j < limit; j++) {
		LicenseAssignmentManagerLicenseAssignment info2 = (LicenseAssignmentManagerLicenseAssignment) assingedLis.get(j);
		lastRunTime = System.currentTimeMillis();
		name = info2.getEntityDisplayName();
		id = info2.getEntityId();
		scope = info2.getScope();
		LicenseManagerLicenseInfo assignedCPulis = info2.getAssignedLicense();
		if (assignedCPulis != null) {
		    Hashtable info5 = getData(assignedCPulis, informationEval);
		    if (info5 != null && info5.size() > 0) {
			thisVcHostLicenseInfo.put(name, info5);
		    }
		}
	    }
	}
	long l2 = System.currentTimeMillis();
    }
    /**
     * This method builds the license details table from the license info
     * @param info(Object of  LicenseManagerLicenseInfo)
     * @param info1(Object of LicenseManagerEvaluationInfo)
     
     */
    public Hashtable getData(LicenseManagerLicenseInfo info, LicenseManagerEvaluationInfo info1) {
	// Builds one row of display strings with the keys Capacity, Available, Product, License Key,
	// Expires, Product Features and Label. Expires stays "Never" unless an evaluation expiration
	// date is found.
	String expires = "Never";
	Hashtable cpuDetails = new Hashtable();
	int total = info.getTotal();
	String name1 = info.getEditionKey();
	String edition = info.getCostUnit();
	String Key = info.getLicenseKey();
	String product = info.getName();
	int avialable = 0;
	int used = 0;
	// An edition key containing "Eval" marks an evaluation license; its expiry is read from the
	// evaluation properties under the key "expirationDate".
	if (name1 != null && (name1.equalsIgnoreCase("vcEval") || (name1.indexOf("Eval") >=0))) {
	    if (info1 != null) {
		List infoVector = info1.getProperties();
		if (infoVector != null) {
		    for (int s = 0; s < infoVector.size(); s++) {
			String value = ((KeyAnyValue) infoVector.get(s)).getKey();
			if (value != null && value.equalsIgnoreCase("expirationDate")) {
			    XMLGregorianCalendar heading = (XMLGregorianCalendar) ((KeyAnyValue) infoVector.get(s)).getValue();
			    GregorianCalendar date = heading.toGregorianCalendar();
			    Date d1 = date.getTime();
			    SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy");
			    // The date is formatted in the America/Los_Angeles zone, so the printed day does
			    // not depend on the local zone.
			    dateFormatter.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
			    expires = dateFormatter.format(d1);
			}
		    }
		}
	    }
	}

	try {
	    // A failure reading the used count is treated as nothing used, leaving the full total
	    // available.
	    used = info.getUsed();
	} catch (Exception e) {
	    used = 0;
	}
	// Available is total minus used only when both are positive. For example, total 8 and used 3
	// give "5 CPUs", while used 0 gives "8 CPUs".
	if (used > 0 && total > 0) {
	    avialable = total - used;
	} else {
	    avialable = total;
	}

	String productFet = "";
	String labKey = "-";
	// The cost unit is shown as the edition text, with the six-core CPU package unit replaced by a
	// readable phrase.
	if ((edition.equalsIgnoreCase("cpuPackage:6core"))) {
	    edition = "Licensed for 1 physical CPUs (1-6 cores per CPU)";
	}
	// Every product except "vCenter Server" gets the edition appended to its name.
	if (!product.equalsIgnoreCase("vCenter Server")) {
	    product = product + " " + edition;
	}

	// When there are several labels, the loop keeps only the value of the last one; "-" remains
	// when there are none.
	List labVctor = info.getLabels();
	if (labVctor != null) {
	    for (int k = 0; k < labVctor.size(); k++) {
		labKey = ((KeyValue) labVctor.get(k)).getValue();
	    }
	}
	// Only properties whose value is a KeyValue contribute to the feature list, joined with commas
	// in list order.
	List infoVector = info.getProperties();
	if (infoVector != null) {
	    for (int s = 0; s < infoVector.size(); s++) {
		String key = ((KeyAnyValue) infoVector.get(s)).getKey();
		Object value = ((KeyAnyValue) infoVector.get(s)).getValue();
		if (value instanceof KeyValue) {
		    String x11 = ((KeyValue) ((KeyAnyValue) infoVector.get(s)).getValue()).getValue();
		    if (productFet.length() != 0 && (!productFet.equalsIgnoreCase(""))) {
			productFet = productFet + "," + x11;
		    } else {
			productFet = x11;
		    }
		}
	    }
	}
	// Evaluation licenses report no key, unlimited capacity and "-" for availability instead of
	// CPU counts.
	if (name1 != null && (name1.equalsIgnoreCase("vcEval") || (name1.indexOf("Eval") >=0))) {
	    Key = "(No License Key)";
	    cpuDetails.put("Capacity", "Unlimited");
	    cpuDetails.put("Available", "-");
	} else {
	    cpuDetails.put("Capacity", String.valueOf(total) + " CPUs");
	    cpuDetails.put("Available", String.valueOf(avialable) + " CPUs");
	}
	cpuDetails.put("Product", product);
	cpuDetails.put("License Key", Key);
	cpuDetails.put("Expires", expires);
	cpuDetails.put("Product Features", productFet);
	cpuDetails.put("Label", labKey);
	return cpuDetails;

    }
    /**
     * This method takes a connection to the VC/ESX Host from the connection pool
     * @param up (URL of the VC/ESX Host)
     * @param rootUser (used for connection to ESX Host)
     * @param rootPassword  (used for connection to ESX Host) 
     * @return boolean(isconnectedTo ESXHost or not) 
     */
    public boolean getEsxConnection(URL up,String rootUser, String rootPassword) {
	this.up = up;
	this.username = rootUser;
	this.password = rootPassword;
	// A null connection from the pool means no session, and the caller gets false without a helper
	// being created.
	vc = Vm25ConnectionPool.getConnection(up, username, password);
	
	if (vc == null) {
	    return false;
	}
	// Every license query goes through this helper, so it must exist before toMonitorVmPerformance
	// runs.
	vcHelper = new VCHelper(vc);
	lastRunTime = System.currentTimeMillis();
    
	return true;
    }

    /**
       This method returns the connection for the ESX Host to the pool
     */
    public void disconnectEsx() {
	// Returns the connection under the URL it was borrowed with, then clears the references so
	// they are not used after release.
	Vm25ConnectionPool.freeConnection(up, vc);
	vc = null;
	vcHelper = null;
    }

    /**
     *  this method is for detecting the timedout if module is taking more time for execution
     * @param moThread
     * @return boolean
     */
    private boolean checkForTimeout(EsxMapConnThread moThread) {
	long timeoutDuration = 0;
	long currTime = System.currentTimeMillis();
	long sleepDuration = 50;
	// TIME_OUT_VmAPI is converted from seconds to milliseconds; a value of zero or less falls back
	// to five minutes.
	long timeout = EgMainAgent.TIME_OUT_VmAPI * 1000;

	if (timeout <= 0) {
	    timeout = EgConfigInfo.msecPerMin * 5;
	}
	timeoutDuration = lastRunTime + timeout;
	while (true) {
	    currTime = System.currentTimeMillis();
	    if (sleepDuration > 0) {
		// The worker is polled roughly every 50 ms, checking its done flag after each pause.
		suspendForPeriod(sleepDuration);
	    }
	    if (moThread.done) {
		return true;  //completed
	    }
	    currTime = System.currentTimeMillis();
	    long minWait = 10;
	    // This is the time past lastRunTime plus timeout; it is negative before that point.
	    // lastRunTime is refreshed by the collection loops and getters, so ongoing work keeps
	    // pushing the exit out.
	    timeoutDuration = currTime - (lastRunTime + timeout);
	    // The loop ends only once this overrun reaches timeout itself. For example, with a 300,000
	    // ms timeout and an unchanged lastRunTime, the exit comes 600,000 ms after lastRunTime.
	    // Negative or large overruns are clamped to a 50 ms pause.
	    if (sleepDuration > 0 && timeoutDuration < timeout && minWait >= 0) {
		sleepDuration = timeoutDuration;
		if (sleepDuration > 50 || sleepDuration < 0) {
		    sleepDuration = 50;
		}
	    } else {
		break;
	    }
	}
	// Once the wait ends, the worker is interrupted and given a brief pause, and the connection is
	// flagged as having timed out.
	moThread.interrupt();
	Thread.yield();
	try {
	    Thread.sleep(50);
	} catch (Exception e) {
	}
	if (vc != null) {
	    vc.isAnyTimeout = true;
	}
	return false;  //timed out
    }

    /**
     * Sleeps for the full requested time even if woken early, re-sleeping the remainder and
     * raising any pause below EgAgentCommon.minimumSleep to that minimum. For example, a 50 ms
     * request interrupted after 30 ms sleeps about 20 ms more.
     */
    private void suspendForPeriod(long sleepDuration) {
	long timeBeforeSleep = System.currentTimeMillis();
	long timeAfterSleep = 0;
	long sleepTime = sleepDuration;
	while (sleepDuration > 0) {
	    if (sleepDuration < EgAgentCommon.minimumSleep) {
		sleepDuration = EgAgentCommon.minimumSleep;
	    }
	    try {
		Thread.sleep(sleepDuration);
	    } catch (Exception exp) {
		System.out.println(exp);
	    }
	    timeAfterSleep = System.currentTimeMillis();
	    sleepDuration = (timeBeforeSleep + sleepTime) - timeAfterSleep;
	}

    }

    /**
     *   This method is for getting the MOR of the given ESX host as known to the VC
     @param esxHostIp (ip address or host name of the ESX host)
     @param vcHostIp (VC ip address, used in the cache key)
     @return ManagedObjectReference
     */

    public ManagedObjectReference getvSphereHostMoRef(String esxHostIp, String vcHostIp) {
	// Without a host address there is nothing to look up in the search index.
	if ((esxHostIp == null) || (esxHostIp.length() == 0)) {
	    System.out.println(" VCHostLicenseDetails esxHostIp is " + esxHostIp + "\tnull/empty getvSphereHostMoRef returns  null");
	    return null;
	}
	String orgEsxIp = esxHostIp;
	ManagedObjectReference returnMOR = null;
	Long lo = (Long) ht_HostMOBUpdatedTime.get(esxHostIp + ":" + vcHostIp);
	long lastUpdatedTime = 0;
	if (lo != null) {
	    lastUpdatedTime = lo.longValue();
	}
	long currTime = System.currentTimeMillis();
	long timeDiff = (currTime - lastUpdatedTime);
	// Within three hours of a successful lookup the stored reference is returned. A key with no
	// timestamp counts as time zero, so it always triggers a fresh lookup.
	if (timeDiff < (3 * EgConfigInfo.msecPerHour)) {
	    returnMOR = (ManagedObjectReference) ht_HostMOBReference.get(esxHostIp + ":" + vcHostIp);
	    return returnMOR;
	}

	boolean isIPV4 = IPV6Helper.validateIPV4(esxHostIp);
	boolean isIPV6 = false;
	boolean isHostName = false;
	String tempFqdn = null;
	// The input is classified as IPv4, IPv6 or host name; a host name is resolved, and if
	// resolution fails the name itself is kept.
	if (!isIPV4) {

	    isIPV6 = IPV6Helper.validateIPV6(esxHostIp);
	    if (!isIPV6) {
		try {
		    isHostName = true;
		    // Names that are neither IPv4 nor IPv6 are resolved to an address; isHostName records that
		    // this happened.
		    InetAddress resolvedAddress = java.net.InetAddress.getByName(esxHostIp);
		    esxHostIp = resolvedAddress.getHostAddress();
		} catch (Exception ex) {
		    System.out.println(" VCHostLicenseDetails exception in getvSphereHostMoRef ");
		    ex.printStackTrace();
		}
	    }
	}
	// IPv6 addresses are searched by their host name; if IPV6Helper finds none, the lookup gives
	// up and returns null.
	if (isIPV6) {
	    tempFqdn = IPV6Helper.getHostnameForIPV6(esxHostIp);
	    if (tempFqdn == null) {
		System.out.println(" VCHostLicenseDetails cant able to find Hostname for " + esxHostIp + "\tso getvSphereHostMoRef method returns  null");
		return null;
	    }

	} else if (isHostName) {

	    // A resolved host name that yields an IPv4 address is searched by IP; otherwise the
	    // resolved text is searched as a DNS name.
	    isIPV4 = IPV6Helper.validateIPV4(esxHostIp);
	    if (!isIPV4) {
		tempFqdn = esxHostIp;
	    }
	}

	ManagedObjectReference searchIndex = null;
	vcHelper.lock(reportingName + " : " + "VCHostLicenseDetails ");
	try {
	    if (vcHelper != null && vcHelper.getServiceContent() != null) {
		searchIndex = vcHelper.getServiceContent().getSearchIndex();
	    }
	} catch (Exception ex) {
	    searchIndex = null;
	}
	vcHelper.unlock(reportingName + " : " + "VCHostLicenseDetails ");
	if (searchIndex != null) {
	    try {

		if (isIPV4) {

		    if (vcHelper != null && vcHelper.getService() != null) {
			vcHelper.lock(reportingName + " : " + "VCHostLicenseDetails ");
			try {
			    // The null datacenter argument searches the whole inventory, and false restricts
			    // the match to hosts rather than virtual machines.
			    returnMOR = vcHelper.getService().findByIp(searchIndex, null, esxHostIp, false);
			} catch (Exception e) {
			    returnMOR = null;
			}
			vcHelper.unlock(reportingName + " : " + "VCHostLicenseDetails ");
		    }
		} else {
		    if (tempFqdn != null) {
			// A trailing dot is stripped and the name lowercased before the DNS-name search; for
			// example, "Host.Example." becomes "host.example".
			if (tempFqdn.endsWith(".")) {
			    int le = tempFqdn.length();
			    tempFqdn = tempFqdn.substring(0, (le - 1));
			}

			if (vcHelper != null && vcHelper.getService() != null) {
			    vcHelper.lock(reportingName + " : " + "VCHostLicenseDetails ");
			    try {

				returnMOR = vcHelper.getService().findByDnsName(searchIndex, null, tempFqdn.toLowerCase(), false);
			    } catch (Exception ex) {
				returnMOR = null;
			    }
			    vcHelper.unlock(reportingName + " : " + "VCHostLicenseDetails ");
			}
			// When the DNS-name search finds nothing, the name is turned into an IP through
			// IPV6Helper and searched by IP.
			if (returnMOR == null) {
			    String ip = IPV6Helper.getValidIPForHostName(tempFqdn);
			    if ((ip != null) && (ip.length() > 0)) {
				if (vcHelper != null && vcHelper.getService() != null) {
				    vcHelper.lock(reportingName + " : " + "VCHostLicenseDetails ");
				    try {

					returnMOR = vcHelper.getService().findByIp(searchIndex, null, ip, false);
				    } catch (Exception ex) {
					returnMOR = null;
				    }
				    vcHelper.unlock(reportingName + " : " + "VCHostLicenseDetails ");
				}
			    }
			}
		    }
		}
	    } catch (Exception exp) {
		exp.printStackTrace();
	    }
	}

	if (returnMOR != null) {
	    // Only successful lookups are cached, under the caller's original address rather than the
	    // resolved one, so later calls with the same input hit the cache.
	    ht_HostMOBUpdatedTime.put(orgEsxIp + ":" + vcHostIp, new Long(currTime));
	    ht_HostMOBReference.put(orgEsxIp + ":" + vcHostIp, returnMOR);
	}

	return returnMOR;
    }

    public static void main(String args[]) {
	// Builds a sample host configuration and runs one ordinary, non-alarm collection through
	// isDataCollected.
	VCHostLicenseDetails vc=new VCHostLicenseDetails();
	ESX3iInfo infoObj = new ESX3iInfo("config");
	infoObj.setRootUser("demo_user");
        infoObj.setEsx3i(true);
	infoObj.setRootPassword("PASSWORD_PLACEHOLDER");
	infoObj.setEsxHostIp("192.168.10.23");
	infoObj.setSsl("true");
	infoObj.setVirtualCenterHostIp("192.168.10.43");
       infoObj.setWebPort("443");
	vc.isDataCollected(infoObj,false);
    }
}
