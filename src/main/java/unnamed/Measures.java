package unnamed;

import com.eg.EgConfigInfo;
import com.eg.EgDateInfo;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * This class is responsible for storing request level measurements.
 * <p/>
 * Multi-thread access of this class instance is controlled to avoid
 * inconsistency.
 * <p/>
 */
public class Measures {

	// Measures per URL name, plus the combined "Summary" entry.
	// It is cleared when the measurements are taken out by getMeasurements().
	private Hashtable urlDetails;
	
	// grouped URL -> (request type -> ArrayList of Profiled objects)
	private Hashtable allReqData;
	private Hashtable allReqDataForDD;
	
	/**
	 * This is a distinct String instance, not the interned literal, so no other code locking on an
	 * equal literal shares this lock. It guards counter and consumtionStatus, while the tables are
	 * guarded by this.
	 */
	private String syncString= new String("debanka");
	
	private int consumtionStatus;
	private int counter; // number of active producers

	public Measures() {
		urlDetails = new Hashtable();
		allReqData = new Hashtable();
		allReqDataForDD = new Hashtable();
		consumtionStatus = 0;
		counter = 0;
	}

	public void increment() {
		synchronized (syncString) {
			counter += 1;
		}
	}

	public void decrement() {
		synchronized (syncString) {
			counter -= 1;
		}
	}

	public int getActiveProducerCount() {
		return counter;
	}

	/**
	 * Only records the status, under the same lock as counter.
	 */
	public void doNotify(int status) {
		try {
			synchronized (syncString) {
				consumtionStatus = status;
			}
		} catch (Exception e) {
	    	logToErrorFile("Error", "Measures : doNotify(): ", EgInstallInfo.getStackTraceAsString(e));	
		}
	}

	/**
	 * Clears the live data and the producer count but leaves the snapshot that getAllRequest
	 * reads.
	 */
	public void clearAll() {
		synchronized (this) {
			urlDetails.clear();
			allReqData.clear();
			synchronized (syncString) {
				counter = 0;
			}
		}
	} 

	/**
	 * Stores request level profiling info for each grouped URL into a Hashtable,
	 * keyed by request type. This data is used to find the topN requests.
	 * <p/>
	 * Its multi thread access protected.
	 * @param processObj  process object containing request information
	 * @param requestType type of request
	 * @param groupedUrl  URL being profiled
	 */
	public void storeRequestDetails( Profiled processObj, int requestType, String groupedUrl ) {
		// Every call appends, and duplicate objects are not detected. The first entry for a URL or
		// a request type creates its table or list.
		synchronized (this) {
			if(allReqData.containsKey(groupedUrl)){
				Hashtable reqHashtable = (Hashtable)allReqData.get(groupedUrl);
				// Keys are boxed ints, and Integer equality is by value, so a new instance still
				// finds the existing list.
				if ( reqHashtable.containsKey(new Integer(requestType)) ) {
					( (ArrayList)reqHashtable.get(new Integer(requestType)) ).add(processObj );
				} else {
					ArrayList tempList = new ArrayList();
					tempList.add(processObj);
					reqHashtable.put(new Integer(requestType), tempList);
					allReqData.put(groupedUrl,reqHashtable);
				}
			}else{
				Hashtable requestHashtable = new Hashtable();
				ArrayList tempReqList = new ArrayList();
				tempReqList.add(processObj);
				requestHashtable.put(new Integer(requestType), tempReqList);
				allReqData.put(groupedUrl, requestHashtable);
			}
		}
	}

	/**
	 * Stores already computed measures into measures list
	 * <p/>
	 * @param URLname    name of URL for which measures were computed
	 * @param storeMeas  RequestMeasures object containing all measures for URL
	 */
	public void setMeasurements(String URLname, RequestsMeasures storeMeas) {
		synchronized (this) {
			try {
				// Each total is the sum of the four categories; for example, healthy 3, slow 1,
				// stalled 0 and error 1 give totalCount 5. They are computed before the merge, so
				// they reflect only storeMeas.
				double totalTime = storeMeas.getHealthyRequestTime() + storeMeas.getSlowRequestTime() + storeMeas.getStalledRequestTime() + storeMeas.getErrorRequestTime();//all related to URLname
				double totalCount = storeMeas.getHealthyRequestCount() + storeMeas.getSlowRequestCount() + storeMeas.getStalledRequestCount() + storeMeas.getErrorRequestCount();//all related to URLname
				double epTotalTime = storeMeas.getEntryPointHealthyRequestTime() + storeMeas.getEntryPointSlowRequestTime() 
						+ storeMeas.getEntryPointStalledRequestTime() + storeMeas.getEntryPointErrorRequestTime();//all related to URLname
				double epTotalCount = storeMeas.getEntryPointHealthyRequestCount() + storeMeas.getEntryPointSlowRequestCount() 
							    + storeMeas.getEntryPointStalledRequestCount() + storeMeas.getEntryPointErrorRequestCount();//all related to URLname

				if (urlDetails.containsKey( URLname )) {
					// If URLname was found in measurements list, then add
					// correspoding measures.
					RequestsMeasures existMeas = (RequestsMeasures) urlDetails.get(URLname);
					existMeas.setSlowRequestCount(  storeMeas.getSlowRequestCount() + existMeas.getSlowRequestCount());
					existMeas.setSlowRequestTime(  storeMeas.getSlowRequestTime() + existMeas.getSlowRequestTime());
					existMeas.setStalledRequestCount(  storeMeas.getStalledRequestCount() + existMeas.getStalledRequestCount());
					existMeas.setStalledRequestTime(  storeMeas.getStalledRequestTime() + existMeas.getStalledRequestTime());
					existMeas.setErrorRequestCount(  storeMeas.getErrorRequestCount() + existMeas.getErrorRequestCount());
					existMeas.setErrorRequestTime(  storeMeas.getErrorRequestTime() + existMeas.getErrorRequestTime());
					existMeas.setHealthyRequestCount( storeMeas.getHealthyRequestCount() + existMeas.getHealthyRequestCount());
					existMeas.setHealthyRequestTime( storeMeas.getHealthyRequestTime() + existMeas.getHealthyRequestTime());

					existMeas.setTotalSQLcount(storeMeas.getTotalSQLcount() + existMeas.getTotalSQLcount());
					existMeas.setsqlStatementTime(storeMeas.getsqlStatementTime() + existMeas.getsqlStatementTime());

					// Totals are accumulated from the sums computed above, so any total values
					// already set on storeMeas are ignored.
					existMeas.setTotalRequestCount(existMeas.getTotalRequestCount() + totalCount);
					existMeas.setTotalRequestTime(existMeas.getTotalRequestTime()   + totalTime);
					
					//as above, but for entry point dependent parameters
					existMeas.setEntryPointSlowRequestCount(  storeMeas.getEntryPointSlowRequestCount() + existMeas.getEntryPointSlowRequestCount());
					existMeas.setEntryPointSlowRequestTime(  storeMeas.getEntryPointSlowRequestTime() + existMeas.getEntryPointSlowRequestTime());
					existMeas.setEntryPointStalledRequestCount(  storeMeas.getEntryPointStalledRequestCount() + existMeas.getEntryPointStalledRequestCount());
					existMeas.setEntryPointStalledRequestTime(  storeMeas.getEntryPointStalledRequestTime() + existMeas.getEntryPointStalledRequestTime());
					existMeas.setEntryPointErrorRequestCount(  storeMeas.getEntryPointErrorRequestCount() + existMeas.getEntryPointErrorRequestCount());
					existMeas.setEntryPointErrorRequestTime(  storeMeas.getEntryPointErrorRequestTime() + existMeas.getEntryPointErrorRequestTime());
					existMeas.setEntryPointHealthyRequestCount( storeMeas.getEntryPointHealthyRequestCount() + existMeas.getEntryPointHealthyRequestCount());
					existMeas.setEntryPointHealthyRequestTime( storeMeas.getEntryPointHealthyRequestTime() + existMeas.getEntryPointHealthyRequestTime());
					
					existMeas.setEntryPointTotalRequestCount(existMeas.getEntryPointTotalRequestCount() + epTotalCount);
					existMeas.setEntryPointTotalRequestTime(existMeas.getEntryPointTotalRequestTime()   + epTotalTime);
					
				} else {
					// If URLname is not found in measurements list, then place
					// it there.
					storeMeas.setTotalRequestCount(totalCount);
					storeMeas.setTotalRequestTime(totalTime);
					
					storeMeas.setEntryPointTotalRequestCount(epTotalCount);
					storeMeas.setEntryPointTotalRequestTime(epTotalTime);
					
					// From here the caller's storeMeas object belongs to urlDetails and is changed
					// in place by later calls for the same URLname, so each call needs a fresh
					// object.
					urlDetails.put(URLname, storeMeas);
				}
				// The summary receives only this call's values, not the merged per-URL totals, so
				// each measure is counted once in "Summary".
				addMeasureToSummary(storeMeas);
			} catch (Exception e) {
		    	e.printStackTrace();
		    	logToErrorFile("Error", "Measures : setMeasurements(): ", EgInstallInfo.getStackTraceAsString(e));	
			}
		}
	}
	
	// Adds the given measures to the "Summary" entry of urlDetails,
	// which holds the totals over all URLs.
	@SuppressWarnings("unchecked")
	private void addMeasureToSummary(RequestsMeasures storeSummaryMeas) {
		try {
			boolean summaryAdded = true;
			if ( 2 <= DTMProfilerHelper.debugFlag ) {
				System.out.println("[Measures] addMeasureToSummary()");
			}
			
			// The summary entry is created on first use and stored once. Later calls update the
			// same object in place, so they need no put.
			RequestsMeasures existMeas = (RequestsMeasures) urlDetails.get("Summary"); 
			
			if ( null == existMeas ) {
				summaryAdded = false;
				existMeas = new RequestsMeasures(); 
				if ( 2 <= DTMProfilerHelper.debugFlag ) {
					System.out.println("[Measures] Summary is not exist. adding ...");
				}
			}
			
			double totalTime = storeSummaryMeas.getHealthyRequestTime() + storeSummaryMeas.getSlowRequestTime() + storeSummaryMeas.getStalledRequestTime() + storeSummaryMeas.getErrorRequestTime();//all related to URLname
			double totalCount = storeSummaryMeas.getHealthyRequestCount() + storeSummaryMeas.getSlowRequestCount() + storeSummaryMeas.getStalledRequestCount() + storeSummaryMeas.getErrorRequestCount();//all related to URLname
			
			double epTotalTime = storeSummaryMeas.getEntryPointHealthyRequestTime() + storeSummaryMeas.getEntryPointSlowRequestTime() 
					+ storeSummaryMeas.getEntryPointStalledRequestTime() + storeSummaryMeas.getEntryPointErrorRequestTime();//all related to URLname
			double epTotalCount = storeSummaryMeas.getEntryPointHealthyRequestCount() + storeSummaryMeas.getEntryPointSlowRequestCount() 
						    + storeSummaryMeas.getEntryPointStalledRequestCount() + storeSummaryMeas.getEntryPointErrorRequestCount();//all related to URLname
			
			existMeas.setSlowRequestCount(  storeSummaryMeas.getSlowRequestCount() + existMeas.getSlowRequestCount());
			existMeas.setSlowRequestTime(  storeSummaryMeas.getSlowRequestTime() + existMeas.getSlowRequestTime());
			existMeas.setStalledRequestCount(  storeSummaryMeas.getStalledRequestCount() + existMeas.getStalledRequestCount());
			existMeas.setStalledRequestTime(  storeSummaryMeas.getStalledRequestTime() + existMeas.getStalledRequestTime());
			existMeas.setErrorRequestCount(  storeSummaryMeas.getErrorRequestCount() + existMeas.getErrorRequestCount());
			existMeas.setErrorRequestTime(  storeSummaryMeas.getErrorRequestTime() + existMeas.getErrorRequestTime());
			existMeas.setHealthyRequestCount( storeSummaryMeas.getHealthyRequestCount() + existMeas.getHealthyRequestCount());
			existMeas.setHealthyRequestTime( storeSummaryMeas.getHealthyRequestTime() + existMeas.getHealthyRequestTime());
			
			existMeas.setTotalSQLcount(storeSummaryMeas.getTotalSQLcount() + existMeas.getTotalSQLcount());
			existMeas.setsqlStatementTime(storeSummaryMeas.getsqlStatementTime() + existMeas.getsqlStatementTime());

			existMeas.setTotalRequestCount(existMeas.getTotalRequestCount() + totalCount);
			existMeas.setTotalRequestTime(existMeas.getTotalRequestTime()   + totalTime);

			//as above, but for entry point dependent parameters
			existMeas.setEntryPointSlowRequestCount(  storeSummaryMeas.getEntryPointSlowRequestCount() + existMeas.getEntryPointSlowRequestCount());
			existMeas.setEntryPointSlowRequestTime(  storeSummaryMeas.getEntryPointSlowRequestTime() + existMeas.getEntryPointSlowRequestTime());
			existMeas.setEntryPointStalledRequestCount(  storeSummaryMeas.getEntryPointStalledRequestCount() + existMeas.getEntryPointStalledRequestCount());
			existMeas.setEntryPointStalledRequestTime(  storeSummaryMeas.getEntryPointStalledRequestTime() + existMeas.getEntryPointStalledRequestTime());
			existMeas.setEntryPointErrorRequestCount(  storeSummaryMeas.getEntryPointErrorRequestCount() + existMeas.getEntryPointErrorRequestCount());
			existMeas.setEntryPointErrorRequestTime(  storeSummaryMeas.getEntryPointErrorRequestTime() + existMeas.getEntryPointErrorRequestTime());
			existMeas.setEntryPointHealthyRequestCount( storeSummaryMeas.getEntryPointHealthyRequestCount() + existMeas.getEntryPointHealthyRequestCount());
			existMeas.setEntryPointHealthyRequestTime( storeSummaryMeas.getEntryPointHealthyRequestTime() + existMeas.getEntryPointHealthyRequestTime());
			
			existMeas.setEntryPointTotalRequestCount(existMeas.getEntryPointTotalRequestCount() + epTotalCount);
			existMeas.setEntryPointTotalRequestTime(existMeas.getEntryPointTotalRequestTime()   + epTotalTime);
			
			
			if (!summaryAdded) {
				urlDetails.put("Summary", existMeas);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logToErrorFile("Error", "Measures", EgInstallInfo.getStackTraceAsString(e));
		}
	}
	

	/**
	 * Provides measures computed for each URL and clears the collected data.
	 * A copy of the request data is kept for getAllRequest().
	 * <p/>
	 * @return Hashtable list of measurements of corresponding to URL as key
	 */
	public Hashtable getMeasurements() {
		// Following is to prevent multiple threads access at a time - which
		// results into inconsistent data after cleanup
		Hashtable measurementHashtable = null;
		synchronized (this) {
			// Hashtable.clone is shallow, so the returned table holds the same RequestsMeasures
			// objects, and clearing urlDetails below removes only the mappings. The request data
			// snapshot replaces the one from the previous call and is what getAllRequest reads
			// until the next call.
			measurementHashtable = (Hashtable)urlDetails.clone();
			allReqDataForDD=(Hashtable)allReqData.clone();
		
			// Clear already sent measures data
			urlDetails.clear();
			allReqData.clear();
			synchronized (syncString) {
				counter = 0;
			}
		}
		return measurementHashtable;
	} 

	// Keeps only the top N requests of each request type for every grouped URL.
	@SuppressWarnings("unchecked")
	public void calculateTopNRequests(int limitTop226, int limitTop100and101, int limitTop102) {
		
		try
		{
			synchronized (this) {
				int totalRequestAllowedForProcess=0;
				Iterator groupNamesIt=allReqData.keySet().iterator();

				while(groupNamesIt.hasNext())
				{
					String groupName=(String)groupNamesIt.next();
					Hashtable requestRemainedList = new Hashtable();

					Hashtable ht=(Hashtable)allReqData.get(groupName);
					Iterator it=ht.keySet().iterator();
					while(it.hasNext()){
						int key=(Integer)it.next();
						ArrayList val=(ArrayList)ht.get(new Integer(key));
					
						// Types 100 and 101 share one limit, while 102 and 226 each have their
						// own.
						switch(key){
						case 100:
							totalRequestAllowedForProcess = limitTop100and101;
							break;
		
						case 101:
							totalRequestAllowedForProcess = limitTop100and101;
							break;
		
						case 102:
							totalRequestAllowedForProcess = limitTop102;
							break;
		
						case 226:
							totalRequestAllowedForProcess = limitTop226;
							break;
						}
					
						if (2 <= DTMProfilerHelper.debugFlag) {
							System.out.println("Measures: number of "+key+" type request with Grouped Url "+groupName+" is "+val.size());
						}

						//only re-order the collected List when the number of entries is > N
						if (val.size() > totalRequestAllowedForProcess) {
							Collections.sort(val); //sorts as per compareTo in Profiled class
					
							//taking top N request
							List list = val.subList(0,totalRequestAllowedForProcess);

							if (3 <= DTMProfilerHelper.debugFlag) {
								System.out.println("Measures: sorted list are :");
								for (int count = 0; count < list.size(); count++) {
									( (Profiled) list.get(count)).printTimeElapsedNDGuid();
								}
							}

							// Removing through the key iterator is the only change made to ht
							// while it is being walked. Its iterators are fail-fast, so the
							// trimmed lists are collected in requestRemainedList and put back only
							// after the loop ends.
							it.remove();
					
							ArrayList toStore = new ArrayList();
							toStore.addAll(list);
						
							//Now create a new hash table with these top N requests so that all these requests will
							//be used for further processing.
							requestRemainedList.put(new Integer(key), toStore);
						}

					}
					//Now put the trimmed request lists back into allReqData
					if(!(requestRemainedList.keySet().isEmpty())){
						((Hashtable)allReqData.get(groupName)).putAll(requestRemainedList);
					}
				}//end while - across all groups
			}
		} catch (Exception e) {
	    	logToErrorFile("Error", "Measures", EgInstallInfo.getStackTraceAsString(e));	
		 }
	}
	
	private void logToErrorFile(String type, String ClassName, String contents){ 
	    // The instance is not kept; it is constructed before the static egAgentErrorFile is read
	    // below.
	    new EgConfigInfo("agent");
	    EgDateInfo egd =  new EgDateInfo();
	    PrintWriter eFile = null;
	    // Nothing is written when contents is null. The file is opened in append mode, and if it
	    // cannot be opened the entry is dropped after a message on standard error.
	    if(contents==null) return;
		
	    String errorFileName= EgConfigInfo.egAgentErrorFile;	
	    String d = egd.egetDate();
	    try {
	      eFile = new PrintWriter(new FileWriter(errorFileName, true)); 
	    }catch (Exception e) {
	      System.err.println("Cannot open log file "); 
	      return;
	    }
	    eFile.println(new String(d+" "+type+" "+ClassName+": "+contents));
	    eFile.close();
	    eFile = null;
	    }
	/**
	 * Reads the snapshot taken by the last getMeasurements call and hands out that shared table
	 * itself. Returns null for a group not in that snapshot.
	 */
	public Hashtable getAllRequest(String groupForallReq){
		Hashtable sendReq;
		synchronized (this) {
			sendReq=(Hashtable)allReqDataForDD.get(groupForallReq);
		}
		return sendReq;
	}
	
}
