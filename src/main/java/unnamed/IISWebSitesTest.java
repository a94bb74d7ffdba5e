/*
 * Collects web service performance counters for each site, either locally or, in agentless perfmon
 * mode, from the host named by nbtName, and hands one row of measures per site to addNewMeasure.
 * computeMeasures picks the instances (all discovered sites except _Total, or the one configured
 * site), gets a new counter reader when the discovered set changes, and reads the counters. It
 * then turns uptime into availability (0/100), byte rates into KB, and the cumulative request
 * total into a per-run delta kept in methodsReq. When measureCount exceeds 14 it adds application
 * and app pool counts and fills the two drill-down tables, which freeTest resets.
 */
package unnamed;

import com.egurkha.util.EgJNIUtil;

import java.util.ArrayList;
import java.util.Hashtable;

public class IISWebSitesTest extends GenericTest {
	EgJNIUtil egPerfUtil = null;

	private static String object = "Web Service";
	/**
	 * Order matters: computeMeasures reads index 0 as availability, divides indexes 1 and 2 by
	 * 1024 and turns index 13 into a delta, so reordering or inserting entries changes those
	 * measures.
	 */
	private static String[] counters = { "Service Uptime",
			"Bytes Received/sec", "Bytes Sent/sec",
			"Connection Attempts/sec", "Current Connections",
			"Total Method Requests/sec", "Current Anonymous Users",
			"Current NonAnonymous Users", "Get Requests/sec",
			"Post Requests/sec", "Head Requests/sec", "Maximum Connections",
			"Not Found Errors/sec", "Total Method Requests" };

	/**
	 * Maps each instance name to the Total Method Requests value from its last available run; a
	 * missing key means no baseline yet.
	 */
	private Hashtable methodsReq = null;

	private double prevTotalMethodsReq = 0.0;

	private String siteName = "";

	private boolean allSites = false;

	/**
	 * Kept between runs so the newly discovered list can be compared with the previous one.
	 */
	private String[] instances = null;

	/**
	 * Instance to list of pool rows (pool name, then the helper's pool data); rows are only
	 * appended, so they accumulate across runs until freeTest.
	 */
	public Hashtable websiteAppPoolDDHash = new Hashtable();

	public Hashtable websiteAppDDHash = new Hashtable();

    private IISHelper iisHelper = null;
	
	public IISWebSitesTest(String[] args) {
		super(args);
        isDynamicInfoTest = true;
		setMeasureCount(measureCount);

		methodsReq = new Hashtable();

		// A blank, missing or "none" value selects every discovered site; the helper is otherwise
		// created lazily in computeMeasures.
		String webSiteName = getValueForParam("website_name");
		if (webSiteName == null || webSiteName.length() == 0
				|| webSiteName.equalsIgnoreCase("none")) {
			allSites = true;
		} else {
			allSites = false;
			siteName = webSiteName;
            iisHelper = new IISHelper(reportingName);
		}
	}
	

	/**
	 * Replaces the drill-down tables so pools gathered in earlier runs stop counting toward the
	 * app pool measure.
	 */
	public void freeTest() {
        websiteAppPoolDDHash = new Hashtable();
        websiteAppDDHash = new Hashtable();
	}

	/**
	 * Clearing methodsReq means the next run re-baselines every site and reports -5 for the
	 * request delta.
	 */
	public void stopTest() {
		if (methodsReq != null) {
			methodsReq.clear();
		}

		if (egPerfUtil != null) {
			egPerfUtil.stop();
		}

		egPerfUtil = null;
	}
	
	/**
	 * Returns null instead of an empty array when discovery finds nothing or only _Total, which is
	 * dropped case-insensitively.
	 */
	private String[] getInstances() {
		String[] temp = EgJNIUtil.discoverInstances(object);
		if (temp == null || temp.length == 0) {
			return null;
		}

		ArrayList instancesGot = new ArrayList();
		for (int i = 0; i < temp.length; i++) {
			if (!temp[i].equalsIgnoreCase("_Total")) {
				instancesGot.add(temp[i]);
			}
		}

		int size = instancesGot.size();
		if (size == 0) {
			return null;
		}

		String[] instances = new String[size];
		for (int i = 0; i < size; i++) {
			instances[i] = (String) instancesGot.get(i);
		}

		return instances;
	}

	/**
	 * Same filtering as the local version, but discovery runs against the given server.
	 */
	private String[] getInstances(String serverName) {
		String[] temp = EgJNIUtil.discoverPdhInstancesWithTotal(object,
				serverName);
		if (temp == null || temp.length == 0) {
			return null;
		}

		ArrayList instancesGot = new ArrayList();
		for (int i = 0; i < temp.length; i++) {
			if (!temp[i].equalsIgnoreCase("_Total")) {
				instancesGot.add(temp[i]);
			}
		}

		int size = instancesGot.size();
		if (size == 0) {
			return null;
		}

		String[] instances = new String[size];
		for (int i = 0; i < size; i++) {
			instances[i] = (String) instancesGot.get(i);
		}

		return instances;		
	}

	/**
	 * Compares as sets of names: for example {"A","B"} and {"B","A"} give false. It returns true
	 * if exactly one side is null, the lengths differ, or an element of arr2 is missing from arr1.
	 */
	private boolean isDiff(String[] arr1, String[] arr2) {
		if (arr1 == null && arr2 == null) {
			return false;
		} else if (arr1 == null && arr2 != null) {
			return true;
		} else if (arr1 != null && arr2 == null) {
			return true;
		} else {
			if (arr1.length != arr2.length) {
				return true;
			} else {
				ArrayList list = new ArrayList();
				for (int i = 0; i < arr1.length; i++) {
					list.add(arr1[i]);
				}
				
				for (int i = 0; i < arr2.length; i++) {
					if(!list.contains(arr2[i])) {
						return true;
					}
				}
				
			}
		}
		
		return false;
	}
	
	public void computeMeasures(Hashtable tempHash) {
		double[][] counter_values = null;

		if (!meAgentless) {
			if (egPerfUtil == null) {
				egPerfUtil = new EgJNIUtil();
			}

			if(allSites == true) {
				String[] tempInstances = instances;
				instances = getInstances();
				// A changed site set stops the old reader and starts a fresh one before counters
				// are read.
				if(isDiff(instances, tempInstances)) {
					egPerfUtil.stop();
					egPerfUtil = new EgJNIUtil();
				}
				
			} else {
				instances = new String[1];
				instances[0] = siteName;
			}
			
			if (instances == null || instances.length == 0) {
				stopTest();
				return;
			}

			counter_values = egPerfUtil.getCounterValue(object, instances,
					counters);

		} else {

			// Agentless mode without perfmon leaves counter_values null, so the run ends at the
			// null check below.
			if (isPerfmon) {
				checkNbt();

				if (nbtName == null) {
					stopTest();
					return;
				}

				if (egPerfUtil == null) {
					EgJNIUtil.isHostAvailable(nbtName);
					egPerfUtil = new EgJNIUtil();
				}

				if(allSites == true) {
					String[] tempInstances = instances;
					instances = getInstances(nbtName);
					if(isDiff(instances, tempInstances)) {
						egPerfUtil.stop();
						egPerfUtil = new EgJNIUtil();
					}
				} else {
					instances = new String[1];
					instances[0] = siteName;
				}
				
				if (instances == null || instances.length == 0) {
					stopTest();
					return;
				}

				counter_values = egPerfUtil.getCounterValue(object, // object
						instances, // instances
						counters, // counters
						nbtName, // target machine name
						"perfmon");
			}
		}

		if (counter_values == null) {
			stopTest();
			return;
		}

		if(iisHelper == null) {
			iisHelper = new IISHelper(reportingName);
		}
		
		Hashtable appPoolVersionHash = iisHelper.getAppPoolVersion();
        if (appPoolVersionHash == null) {
            appPoolVersionHash = new Hashtable();
        }

        Hashtable siteApplicationMap = getSiteApplicationMap();
        if (siteApplicationMap == null) {
            siteApplicationMap = new Hashtable();
        }

		ArrayList currentRow = null;
		
		// Row j of counter_values belongs to instances[j], and its columns follow the counters
		// array.
		for (int j = 0; j < instances.length; j++) {
			String instance = instances[j];

			double websiteAvailable = counter_values[j][0];
			currentRow = new ArrayList();
			// Zero uptime reports availability 0 and -5 elsewhere, and sets the baseline to 0. For
			// example, a next available run with a total of 500 then reports 500.
			if (websiteAvailable == 0) {
				currentRow.add(new Double(0.0));
				methodsReq.put(instance, new Double(0.0));

				for (int k = 1; k < counter_values[j].length; k++) {
					currentRow.add(new Double(-5.0));
				}
			} else if (websiteAvailable < 0) {
				currentRow.add(new Double(-5.0));
				methodsReq.remove(instance);
				for (int k = 1; k < counter_values[j].length; k++) {
					currentRow.add(new Double(-5.0));
				}
			} else {
				currentRow.add(new Double(100.0));

				for (int k = 1; k < counter_values[j].length; k++) {

					double valueGot = counter_values[j][k];
					// Bytes per second become KB per second, e.g. 2048 becomes 2.0; negative
					// readings are left for the -5 check below.
					if (k == 1 || k == 2) {
						if (valueGot >= 0) {
							valueGot = valueGot / (1024);
						}
					} else if (k == 13) {
						// report the change in total method requests since the previous run
						if (methodsReq.containsKey(instance) == false) {
							// The first reading for a site only sets the baseline, so no delta can
							// be reported yet.
							valueGot = -5.0;
							prevTotalMethodsReq = counter_values[j][k];
							methodsReq.put(instance, new Double(
									prevTotalMethodsReq));
						} else {
							double prevMethods = 0.0;
							// An unreadable stored value falls back to 0, which makes the delta
							// equal the raw total.
							try {
								prevMethods = (Double) methodsReq
										.get(instance);
							} catch (Exception exp) {
								prevMethods = 0.0;
							}

							// For example, a stored 1200 and a current 1500 report 300. A total
							// below the baseline gives a negative delta, which becomes -5 below.
							double tempValue = (counter_values[j][k])
									- prevMethods;

							prevTotalMethodsReq = counter_values[j][k];
							methodsReq.put(instance, new Double(
									prevTotalMethodsReq));

							valueGot = tempValue;
						}
					}

					// -5 marks a value with no usable data throughout this method.
					if (valueGot < 0.0) {
						valueGot = -5.0;
					}

					currentRow.add(new Double(valueGot));
				}
			}
            // The 14 counter columns fill the first measures, and two more follow: number of
            // applications, then number of distinct app pools.
            if(measureCount > 14) {
				// Lookup uses the lowercased instance name because getSiteApplicationMap stores
				// lowercased keys.
				ArrayList appDDArrayList = (ArrayList)siteApplicationMap.get(instance.toLowerCase());
				
				if(appDDArrayList == null) {
					appDDArrayList = new ArrayList();
				}
				
				websiteAppDDHash.put(instance, appDDArrayList);
				
				double totalApps = appDDArrayList.size();

				currentRow.add(new Double(totalApps));
				
				int appDDArrayList_Size = appDDArrayList.size();
				for(int o=0; o<appDDArrayList_Size; o++) {
					ArrayList cuurentAppList = (ArrayList)appDDArrayList.get(o);
					
					// Each application entry must hold at least its name and pool name; shorter
					// ones are skipped.
					if(cuurentAppList == null || cuurentAppList.size() < 2) {
						continue;
					}
					
					String appPoolName = (String)cuurentAppList.get(1);
					
					ArrayList appPoolObjs = (ArrayList) appPoolVersionHash
							.get(appPoolName.toLowerCase());
					
					if (appPoolObjs == null) {
						continue;
					}

                    // ArrayList.clone is a shallow copy, so adding the pool name at the front
                    // leaves the helper's list unchanged.
                    ArrayList cloneAppPoolData = (ArrayList)appPoolObjs.clone();
                    cloneAppPoolData.add(0, appPoolName);


                    ArrayList siteApplicationPoolDDList = (ArrayList)websiteAppPoolDDHash.get(instance);
					
					if(siteApplicationPoolDDList == null) {
						siteApplicationPoolDDList = new ArrayList();
					}
					// List equality makes a pool shared by several applications count once: two
					// apps in the same pool give one row and a pool count of 1.
					if(!siteApplicationPoolDDList.contains(cloneAppPoolData))
						siteApplicationPoolDDList.add(cloneAppPoolData);
					
					websiteAppPoolDDHash.put(instance, siteApplicationPoolDDList);					
				}
				
				ArrayList appPoolDDArrayList = (ArrayList)websiteAppPoolDDHash.get(instance);
				
				if(appPoolDDArrayList == null) {
					appPoolDDArrayList = new ArrayList();
				}
				
				// The count can include pools recorded for this instance in earlier runs, since
				// rows persist until freeTest.
				double appPoolCount = appPoolDDArrayList.size();
				currentRow.add(new Double(appPoolCount));
				
			}

			addNewMeasure(instance, currentRow);
		}
	}


    /**
     * Runs the script through the helper and groups its lines by lowercased site, each entry being
     * a [appName, appPoolName] list. Any exception is printed, and the entries parsed so far are
     * returned.
     */
    private Hashtable getSiteApplicationMap() {

        Hashtable siteApplicationMap = new Hashtable();
        
        try {
            
            String executionCommand = "cscript.exe " + EgInstallInfo.getInstallDir() + "/lib/iis-getAppPool.vbs";
            
            ArrayList response = iisHelper.executeCommand(executionCommand);
            
            if(response == null || response.size() == 0) {
                return new Hashtable();
            }
            
            int response_Size = response.size();
            
            for(int i=0; i<response_Size; i++) {
                String info = (String)response.get(i);
                
                if(info == null || info.trim().length() == 0) {
                    continue;
                }
                
                info = info.trim();

                // expected line format: siteId/appName#@#appPoolName
                int indexOn = info.indexOf("/");
                int indexOn_1 = info.indexOf("#@#");
                
                int infoLength = info.length();
                
                // Lines lacking either separator, or with nothing after "#@#", are skipped. If
                // "#@#" comes before "/", substring throws and parsing stops in the catch.
                if(indexOn > -1 && indexOn_1 > -1  &&  indexOn_1 + 3 < infoLength) {
                    String siteId = info.substring(0, indexOn);
                    String appName = info.substring(indexOn + 1, indexOn_1);
                    String appPoolName = info.substring(indexOn_1 + 3, infoLength);
                    
                    // For example, "Site1/#@#Pool" has an empty application part, so it is stored
                    // under "site1" as ["Site1","Pool"].
                    if(appName.trim().length() == 0) {
                        appName = siteId;
                    }
                    
                    String siteId_l = siteId.toLowerCase();
                    
					ArrayList appPoolColl = (ArrayList)siteApplicationMap.get(siteId_l);
					
					if(appPoolColl == null) {
						appPoolColl = new ArrayList();
					}
					
					ArrayList appObj = new ArrayList();
					appObj.add(appName);
					appObj.add(appPoolName);
					
					appPoolColl.add(appObj);
					
					siteApplicationMap.put(siteId_l, appPoolColl);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        
        return siteApplicationMap;
    }
	

	/**
	 * Runs one collection cycle with the given arguments.
	 */
	public static void main(String[] args) {
		IISWebSitesTest test = new IISWebSitesTest(args);
		test.computeMeasures(new Hashtable());
	}

}
