/*
 * Turns the shared vCloud data into one row of three measures per Virtual Center. computeMeasures
 * first calls isvCloudDataCollected, which may refresh the per-reporting-name cache. It then
 * copies the VC host map and the datastore map from that cache into public fields, which the _DD
 * class later reads to list datastore names. Each VC host entry is scanned key by key, and its
 * connected flag, enabled flag and datastore count are passed to addNewMeasure under the VC's IP
 * or, when that is empty, its map key.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/*
 * Reports, for each resource Virtual Center, its connection status, its enabled status
 * and the number of datastores it holds.
 * Vc status is calculated directly from isConnected and isEnabled attributes found in VC
 */
public class vCldVCStatusTest extends vCloudCellBase {

	/**
	 * Keyed by VC host name; each value is a Hashtable of that VC's attributes. Replaced on each
	 * computeMeasures and reset by freeTest.
	 */
	public Hashtable ht_VCHostDetails = new Hashtable();
	public Hashtable ht_Datastores = new Hashtable();
	

	public vCldVCStatusTest(String[] args) {
		super(args);
		isNewDynamicInfoTest = true;
		setMeasureCount(measureCount);
	}

	public void freeTest() {
		ht_VCHostDetails = new Hashtable();
		ht_Datastores = new Hashtable();
	}

	public void computeMeasures(Hashtable props) {
		if (!isvCloudDataCollected()) {
			System.out.println(reportingName + " [vCldVCStatusTest] isvCloudDataCollected is false so return");
			return;
		}

		ht_VCHostDetails = getVCHostsData();
		ht_Datastores = getDatastoreData();
		if (ht_VCHostDetails == null || ht_VCHostDetails.size() == 0) {
			System.out.println(reportingName + " [vCldVCStatusTest] ht_VCHostDetails is null so return");
			return;
		}
		Enumeration na_vchosts = ht_VCHostDetails.keys();
		while (na_vchosts.hasMoreElements()) {
			String strvchost = (String) na_vchosts.nextElement();
			if (strvchost == null) {
				continue;
			}
			Hashtable ht_OneVchostDetails = (Hashtable) ht_VCHostDetails.get(strvchost);
			if (ht_OneVchostDetails == null || ht_OneVchostDetails.size() == 0) {
				continue;
			}

			// -5 marks a measure whose attribute is missing or null; for example a VC with
			// IsConnected=true and no IsEnabled key reports 1, -5 and its datastore count.
			double connected = -5;
			double enabled = -5;
			double datastoreCount = -5;
			String strVCIP = "";
			Enumeration na = ht_OneVchostDetails.keys();
			while (na.hasMoreElements()) {
				String key = (String) na.nextElement();
				if (key == null) {
					continue;
				}
				String trimmedKey = key.trim();
				
				// Keys are matched trimmed and case-insensitively, but the value is fetched with
				// the untrimmed key so that it is still found in the map.
				if (trimmedKey.equalsIgnoreCase("IsConnected")) {
					Boolean boolObj = (Boolean) ht_OneVchostDetails.get(key);
					if (boolObj != null) {
						if (boolObj.booleanValue()) {
							connected = 1;
						} else {
							connected = 0;
						}
					}
				} else if (trimmedKey.equalsIgnoreCase("IsEnabled")) {
					Boolean boolObj = (Boolean) ht_OneVchostDetails.get(key);
					if (boolObj != null) {
						if (boolObj.booleanValue()) {
							enabled = 1;
						} else {
							enabled = 0;
						}
					}
				} else if (trimmedKey.equalsIgnoreCase("DatastoreMORefsInVC")) {
					ArrayList al_datastores = (ArrayList) ht_OneVchostDetails.get(key);
					if (al_datastores != null) {
						datastoreCount = al_datastores.size();
					}
				} else if (trimmedKey.equalsIgnoreCase("VCIP")) {
					strVCIP = (String) ht_OneVchostDetails.get(key);
				}
			}// end of inner while

			String targetName = strvchost;
			if (strVCIP != null && strVCIP.length() > 0) {
				targetName = strVCIP;
			}
			
			// The order must stay connected, enabled, datastore count so that it lines up with the
			// measure columns.
			ArrayList vals = new ArrayList(measureCount);
			vals.add(new Double(connected));
			vals.add(new Double(enabled));
			vals.add(new Double(datastoreCount));
			System.out.println(reportingName + " [vCldVCStatusTest] vcHostName=" + targetName + "\t:\t" + vals);
			addNewMeasure(targetName, vals);
		}// end of outer while
	}// end of computeMeasures

	public static void main(String[] args) {
		vCldVCStatusTest w = new vCldVCStatusTest(args);
		Hashtable testParams = new Hashtable();
		w.computeMeasures(testParams);
	}
}
