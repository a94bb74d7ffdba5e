/*
 * Builds drill-down data for a .NET request-monitoring test. Each public *_dd method casts the
 * given test to DOTNETMonitorTest and loads its per-category request table from Measures into
 * reqCategory. It then turns Profiled requests into fieldSep-joined lines with addLine and calls
 * uploadResults. The four percentage methods each read one status key's list and write one line
 * per request through processRequestDetails, which adds a geo lookup and a UTC time.
 * Slow_urls_avg_time_dd walks every key and splits each request's DB data into SQL and exception
 * rows. When hashing is on, it swaps long text for hashes deduplicated through static WeakHashMap
 * caches, then uploads up to five extra plots before the caller's plot. reqCategory is shared
 * instance state, so each method loads it before reading it.
 */
package unnamed;

import com.eg.IniFile;
import com.eg.apm.HashUtilities;
import com.eg.jtm.BTMConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

public class DOTNETMonitorTest_DD extends EgTest_DD{
	/**
	 * Holds the result of the latest uploadResults call only; each upload overwrites it, so after
	 * Slow_urls_avg_time_dd it reflects whichever plot was uploaded last.
	 */
	boolean uploadStatus = false;

	/**
	 * Maps Integer status keys to ArrayLists of Profiled requests for one category;
	 * getRequestPerCategory replaces it on every call and it may be null when Measures has nothing
	 * for the category.
	 */
	private Hashtable reqCategory =null;

	  /**
	   * Parses local times that end in a zone token, for example "... 12:00:00 GMT+05:30"; it is
	   * static, so every instance shares the same formatter object.
	   */
	  private static SimpleDateFormat sdf = new SimpleDateFormat ("dd/MM/yyyy HH:mm:ss z");
	  /**
	   * Has no zone token in its pattern; the constructor sets its zone to UTC, so formatted
	   * output is UTC wall-clock time without a suffix.
	   */
	  private static SimpleDateFormat utcFormat = new SimpleDateFormat ("dd/MM/yyyy HH:mm:ss");
	  /**
	   * Only updateStringHashingSettings assigns these, and only to true, so once an ini read
	   * turns a flag on it stays on for every instance in the JVM.
	   */
	  private static boolean doSQLStringHashing = false;
	  private static boolean doExceptionStringHashing = false;
	 // caches used for hashing to avoid multiple entries for same hash
	  private static final int MAX_SIZE= 10000;
	  /**
	   * Maps a SQL query hash to the sourceIP that first sent its text; as a WeakHashMap it can
	   * drop an entry once the key string is no longer strongly held, after which the same hash
	   * counts as new and its text is sent again.
	   */
	  private static Map queryWeakHashMap = new WeakHashMap(MAX_SIZE);
	  /**
	   * Same owner scheme as the query cache, keyed by exception-message hash here and by
	   * stack-trace hash in the next map.
	   */
	  private static Map exceptionWeakHashMap = new WeakHashMap(MAX_SIZE);
	  private static Map stacktraceWeakHashMap = new WeakHashMap(MAX_SIZE);
	  /**
	   * Each construction re-applies the UTC zone to the shared formatter and re-reads the hashing
	   * ini file.
	   */
	  public DOTNETMonitorTest_DD(String screenName) {
	    super(screenName);
	    
	    //set timezone format. Always convert given time to UTC
	    utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	    updateStringHashingSettings();
	  }

	  /**
	   * Adds one drill-down line per profiled request.
	   */
	private void processRequestDetails(ArrayList drilldownReqs,String sThreshold,String st_Threshold,boolean isProbe,String sGeoDir) {

	    // A null or empty list adds no lines; callers return before it in that case anyway.
	    if ((drilldownReqs == null) || (drilldownReqs.size() == 0)) {
	      return;
	    }

	   // urlIndex is reused across iterations and reset by each indexOf, so no value carries over
	   // between requests.
	   int size = drilldownReqs.size();
	   int urlIndex =  -1;
	   for (int index=0; index < size;index++) {
	     // Elements are expected to be Profiled; any other type raises ClassCastException, which
	     // the calling *_dd method catches and logs before still attempting its upload.
	     Profiled profile = (Profiled) drilldownReqs.get(index);
	     if (profile != null) {
	       String sUrl = profile.getSiteUrl();
	       String url = sUrl;
	       String params = "-";
	       // Splits at the first '?': "/a.aspx?id=5&x=1" gives url "/a.aspx" and params
	       // "id=5&x=1"; with no '?' the whole string is the url and params stays "-".
	       urlIndex = sUrl.indexOf('?');
	       if (urlIndex != -1) {
	          params = sUrl.substring(urlIndex + 1);
	          url = url.substring(0,urlIndex);
	       }

	       String msGetSack = profile.getCallStack();

	       String timestamp = profile.getTimeStamp();
	       String target_app = profile.getCurrentNode().equals("-") ? "1" : profile.getCurrentNode();

	       String type = profile.getDevType();

	       String ixp_type = "-";

	       // Maps the device type string "228" to "ASP" and "229" to "WCF"; any other value leaves
	       // "-".
	       if (type.equals("228")) {
	         ixp_type = "ASP";
	       } else if (type.equals("229")) {
	         ixp_type = "WCF";
	       }


	       String t_zone = profile.getTimeZone();
	       // Callers pass test.isAgentlessComponent() as isProbe; only when it is false and the
	       // request's zone is null, blank or "-" is the zone abbreviation of the JVM's current
	       // default zone used instead, formatted with Locale.US.
	       if ((!isProbe) && ((t_zone == null) || (t_zone.trim().length() == 0) || (t_zone.trim().equals("-")))) {
	       //Time zone is not sent from probe, append probe click time zone to this time string
	      SimpleDateFormat sdf = new SimpleDateFormat ("z", Locale.US);
	       t_zone = sdf.format(new Date());
	       }

	    // Every request counts as "Web" unless its current node contains ".A.", which makes it
	    // "Thread".
	    String applicationType = "Web";

	    String targetIMonCNode = profile.getCurrentNode();  //nodes containing ".A." are reported as "Thread"

	    if((targetIMonCNode != null) && (targetIMonCNode.indexOf (".A.") > -1)) {
	      applicationType = "Thread";
	    }

	       String country = "-", region = "-", city = "-", position = "-";
	       String ipAddr = profile.getHostIp();

	       // get location details from IP
	       ArrayList locationDetails = getLocationDetails(ipAddr,sGeoDir);
	       // getLocationDetails always returns four entries, so this guard only matters if that
	       // method changes; the defaults stay "-" otherwise.
	       if ((locationDetails != null) && (locationDetails.size() >= 4)){
	           country = (String) locationDetails.get(0);
	         region = (String) locationDetails.get(1);
	         city = (String) locationDetails.get(2);
	         position = (String) locationDetails.get(3);
	       }

	       // Columns are positional and joined by fieldSep, so inserting or reordering any term
	       // shifts every later column; note that the column after country is a fixed "-" while
	       // city and region come near the end, and the last column is convertToUtc of timestamp
	       // plus a space plus t_zone, which becomes "-" when that string does not parse.
	       String line = profile.getRequestId() + fieldSep +
	       targetIMonCNode  + fieldSep + "-" +  fieldSep +
	       profile.getSiteName() + fieldSep + timestamp + fieldSep + profile.getThreadGuid() +
	       fieldSep + url + fieldSep + profile.getTimeElapsed() + fieldSep +
	             t_zone + fieldSep + ipAddr + fieldSep + applicationType + fieldSep + ixp_type + fieldSep +
	       sThreshold + fieldSep + st_Threshold + fieldSep + params + fieldSep + profile.getSessionId() + fieldSep +
	             profile.getsThreadIdentifier() + fieldSep + profile.getDeviceName() + fieldSep + profile.getOsName() + fieldSep +
	       profile.getBrowserName() + fieldSep + profile.getUrlRefferer()  + fieldSep +
	             country + fieldSep + "-" + fieldSep + position + fieldSep +
	       msGetSack + fieldSep + profile.getPreProcessorTime() + fieldSep + profile.getUrlRequestType() + fieldSep +
	       profile.getResponseCode() + fieldSep + profile.getCookies() + fieldSep + profile.getHeader() + fieldSep +
	             profile.getUserName() + fieldSep + profile.getBusinessContext() +
	             fieldSep + "-5.0" +
	             fieldSep + "-5.0" +
	             fieldSep + "-5.0" +
	             fieldSep + profile.getUserAgent() +
	             fieldSep + profile.getBrowserVersion() +
	             fieldSep + city +
	             fieldSep + region +
	             fieldSep + profile.getGatewayIP() +
	             fieldSep + profile.getExceptionName()+ fieldSep + "-" +fieldSep+ convertToUtc(timestamp + " " + t_zone);
	             // One line per non-null profile; null entries in the list are skipped without a
	             // placeholder line.
	             addLine(line);
	     }
	   }
	 }

	  /**
	   * Returns exactly four strings in the order country, state, city, "lat,lng", each defaulting
	   * to "-"; the source list's entry at index 1 is not used, and any exception during lookup
	   * keeps the defaults.
	   */
	  private ArrayList getLocationDetails(String ipAddr, String sGeoDir){
	  ArrayList lstCompleteDetail = new ArrayList();
	  String country="-", state="-", city="-",position="-";

	  try{
	    // A new local geo file reader is built per call, which means once per request line in
	    // processRequestDetails.
	    GeoLocalXmlFile geoLocalXmlFile = new GeoLocalXmlFile(sGeoDir);
	    
	    // fall back to the geo location service when the local file has no details
	    ArrayList lstLocDetail = geoLocalXmlFile.getLocation(ipAddr);
	    // The remote service is tried whenever the local file gives null or fewer than six fields;
	    // its answer then replaces the local one entirely.
	    if(lstLocDetail == null || lstLocDetail.size() < 6){
	      GeoLocationInfo geoLocInfo = GeoLocationInfo.getInstance();
	      ArrayList lstIpAddr = new ArrayList();
	      lstIpAddr.add(ipAddr);
	      // The service is primed with a one-element IP list before asking for that IP's details.
	      geoLocInfo.setIPAddresses(lstIpAddr);
	      lstLocDetail = geoLocInfo.getGeoLocationDetails(ipAddr);
	    }
	    if ((lstLocDetail != null) && (lstLocDetail.size() >= 6)) {
	      country = (String) lstLocDetail.get(0);
	      state = (String) lstLocDetail.get(2);
	      city = (String) lstLocDetail.get(3);

	      String lat = (String) lstLocDetail.get(4);
	      String lng = (String) lstLocDetail.get(5);
	      // Latitude and longitude are joined with a comma, so lat "12.9" and lng "77.6" give
	      // "12.9,77.6".
	      position = lat + "," + lng;

	    }
	  }catch(Exception ex) {
	    // Exceptions from the reader constructor or either lookup land here, so the caller still
	    // gets four "-" values.
	    System.out.println(" {} Exception while getting Country, Location, Position Details from IP !!.. so set the default value... {} " + ex);
	  }

	  lstCompleteDetail.add(country);
	  lstCompleteDetail.add(state);
	  lstCompleteDetail.add(city);
	  lstCompleteDetail.add(position);


	  return lstCompleteDetail;
	  }


	   /**
	    * Returns "-" for null, blank, "-" or "null" input and for any parse failure; otherwise it
	    * parses with the zone-aware formatter and reprints in UTC, so "... 12:00:00 GMT+05:30"
	    * comes out as "... 06:30:00" of the same day.
	    */
	   private String convertToUtc (String localTime) {
	    String utcTime = "-";
	    Date date = null;
	    try {
	      if (localTime == null) {
	        return utcTime;
	      }
	      localTime = localTime.trim();
	      if ((localTime.length() == 0) || (localTime.equals ("-")) || (localTime.equals ("null"))) {
	        return utcTime;
	      }
	      // The input must match "dd/MM/yyyy HH:mm:ss z"; a mismatch throws ParseException, which
	      // is printed and leaves the "-" result.
	      date = sdf.parse (localTime);
	      utcTime = utcFormat.format (date);

	    }catch(Exception e){
	      e.printStackTrace();
	    }

	    return utcTime;

	  }

	   /**
	    * Strips one leading "+" before the lookup, so "+Orders" and "Orders" load the same table;
	    * a null category throws NullPointerException, which the calling method's catch handles.
	    */
	   private void getRequestPerCategory(Measures m,String rawCategory) {

	       if (rawCategory.startsWith("+")) {
	         rawCategory = rawCategory.substring(1);
	       }
	       
	        // Overwrites the shared field even with null, so a failed lookup never leaves a
	        // previous category's table in place.
	        reqCategory = m.getAllRequest(rawCategory);
	    }

	  /**
	   * Loads the category table, fetches slow and stalled thresholds, writes one line per request
	   * under status key 226, then uploads under the caller's plotID; the early returns inside the
	   * first try end the method before the upload, while an exception there is logged and the
	   * upload still runs.
	   */
	  public void Healthy_percentage_dd(String plotID,String plotLabel,String type,
	                                String dataDirectory,String measureStart,String measureEnd,
	                                String categoryName,String dataType,String sourceIP,String sessionID, EgTest egtest){

	      try {
	           // A test object that is not a DOTNETMonitorTest throws ClassCastException here,
	           // which the catch below logs.
	           DOTNETMonitorTest test = (DOTNETMonitorTest) egtest;
	           Measures buffer = test.getMeasures();
	           if (buffer == null) {
	             System.out.println("DOTNETMonitorTest_DD:Healthy_percentage_dd : No data found !!");
	             return;
	           }
	           String preCategory = categoryName;
	           // reqCategory is loaded for this call's categoryName.
	           {
	             // getRequestPerCategory strips the "+" itself, so the raw categoryName can be
	             // passed.
	             getRequestPerCategory(buffer,preCategory);
	           }

	           String rawCategory = categoryName;
	           // The "+" is stripped again locally because getThreshold needs the bare category
	           // name.
	           if (categoryName.startsWith("+")) {
	             rawCategory = categoryName.substring(1);
	           }

	      // Threshold values are passed through as strings into every output line unchanged.
	      String sThreshold = test.getThreshold(rawCategory, "SlowThreshold");
	      String st_Threshold = test.getThreshold(rawCategory,"StalledThreshold");

	      Integer healthStatus = new Integer(226);
	           // A null table means Measures had nothing for this category; returning here also
	           // skips the upload.
	           if (reqCategory == null) {
	      System.out.println(" [DOTNETMonitorTest_DD] .. reqCategory == null ");
	      return;
	    }

	           // Only the requests stored under key 226 are written by this method.
	           ArrayList drilldownReqs = (ArrayList) reqCategory.get(healthStatus);

	           if ((drilldownReqs == null) || (drilldownReqs.size() == 0)) {
	             return;
	           }

	           processRequestDetails(drilldownReqs,sThreshold,st_Threshold,test.isAgentlessComponent(),dataDirectory);

	       } 
	      catch(Exception e) {
	            logToErrorFile("Error", "Exception poplulating Healthy_percentage_dd");
	       }
	         try {
	            // Runs after population, even when population threw, so lines added before a
	            // failure are still uploaded.
	            uploadStatus =uploadResults (plotID, plotLabel,dataDirectory, measureStart, measureEnd, categoryName, dataType, sourceIP, sessionID);
	            if (uploadStatus) {
	              return;
	            }
	      }catch (Exception e) {
	        e.printStackTrace();
	      logToErrorFile("Error", "Exception while uploading");
	      }

	  }

	  /**
	   * Same flow as Healthy_percentage_dd, but it reads the request list stored under status key
	   * 100.
	   */
	  public void Slow_percentage_dd(String plotID,String plotLabel,String type,
	                                String dataDirectory,String measureStart,String measureEnd,
	                                String categoryName,String dataType,String sourceIP,String sessionID, EgTest egtest){

	      try {

	           DOTNETMonitorTest test = (DOTNETMonitorTest) egtest;
	           Measures buffer = test.getMeasures();
	           if (buffer == null) {
	             System.out.println("DOTNETMonitorTest_DD: Slow_percentage_dd : No data found !!");
	             return;
	           }
	           String preCategory = categoryName;
	           {
	             getRequestPerCategory(buffer,preCategory);
	           }

	           String rawCategory = categoryName;
	           if (categoryName.startsWith("+")) {
	             rawCategory = categoryName.substring(1);
	           }

	      String sThreshold = test.getThreshold(rawCategory, "SlowThreshold");
	      String st_Threshold = test.getThreshold(rawCategory,"StalledThreshold");

	      // Key 100 selects the list written here; it differs from the sibling methods only in
	      // this key and in its log texts.
	      Integer healthStatus = new Integer(100);
	           if (reqCategory == null) {
	      System.out.println(" [DOTNETMonitorTest_DD] .. reqCategory == null ");
	      return;
	    }

	           ArrayList drilldownReqs = (ArrayList) reqCategory.get(healthStatus);

	           if ((drilldownReqs == null) || (drilldownReqs.size() == 0)) {
	             return;
	           }

	           processRequestDetails(drilldownReqs,sThreshold,st_Threshold,test.isAgentlessComponent(),dataDirectory);

	       } 
	      catch(Exception e) {
	            logToErrorFile("Error", "Exception poplulating Slow_percentage_dd");
	       }
	         try {
	            uploadStatus =uploadResults (plotID, plotLabel,dataDirectory, measureStart, measureEnd, categoryName, dataType, sourceIP, sessionID);
	            if (uploadStatus) {
	              return;
	            }
	      }catch (Exception e) {
	            logToErrorFile("Error", "Exception while uploading");
	      }

	  }

	    /**
	     * Same flow as Healthy_percentage_dd, but it reads the request list stored under status
	     * key 102.
	     */
	    public void Error_percentage_dd(String plotID,String plotLabel,String type,
	                                String dataDirectory,String measureStart,String measureEnd,
	                                String categoryName,String dataType,String sourceIP,String sessionID, EgTest egtest){

	      try {

	           DOTNETMonitorTest test = (DOTNETMonitorTest) egtest;
	           Measures buffer = test.getMeasures();
	           if (buffer == null) {
	             System.out.println("DOTNETMonitorTest_DD: Error_percentage_dd : No data found !!");
	             return;
	           }
	           String preCategory = categoryName;
	           {
	             getRequestPerCategory(buffer,preCategory);
	           }

	           String rawCategory = categoryName;
	           if (categoryName.startsWith("+")) {
	             rawCategory = categoryName.substring(1);
	           }

	      String sThreshold = test.getThreshold(rawCategory, "SlowThreshold");
	      String st_Threshold = test.getThreshold(rawCategory,"StalledThreshold");

	      Integer healthStatus = new Integer(102);
	           if (reqCategory == null) {
	      System.out.println(" [DOTNETMonitorTest_DD] .. reqCategory == null ");
	      return;
	    }

	           ArrayList drilldownReqs = (ArrayList) reqCategory.get(healthStatus);

	           if ((drilldownReqs == null) || (drilldownReqs.size() == 0)) {
	             return;
	           }

	           processRequestDetails(drilldownReqs,sThreshold,st_Threshold,test.isAgentlessComponent(),dataDirectory);
	    
	       } 
	      catch(Exception e) {
	          e.printStackTrace();
	            logToErrorFile("Error", "Exception poplulating Error_percentage_dd");
	       }
	         try {
	            uploadStatus =uploadResults (plotID, plotLabel,dataDirectory, measureStart, measureEnd, categoryName, dataType, sourceIP, sessionID);
	            if (uploadStatus) {
	              return;
	            }
	      }catch (Exception e) {
	            logToErrorFile("Error", "Exception while uploading");
	      }
	    }

	    /**
	     * Same flow as Healthy_percentage_dd, but it reads the request list stored under status
	     * key 101.
	     */
	    public void Stalled_percentage_dd(String plotID,String plotLabel,String type,
	                                String dataDirectory,String measureStart,String measureEnd,
	                                String categoryName,String dataType,String sourceIP,String sessionID, EgTest egtest){

	      try {

	        DOTNETMonitorTest test = (DOTNETMonitorTest) egtest;
	        Measures buffer = test.getMeasures();
	        if (buffer == null) {
	          System.out.println("DOTNETMonitorTest_DD: Stalled_percentage_dd : No data found !!");
	          return;
	        }
	        String preCategory = categoryName;
	        {
	          getRequestPerCategory(buffer,preCategory);
	        }

	        String rawCategory = categoryName;
	        if (categoryName.startsWith("+")) {
	          rawCategory = categoryName.substring(1);
	        }

	        String sThreshold = test.getThreshold(rawCategory, "SlowThreshold");
	        String st_Threshold = test.getThreshold(rawCategory,"StalledThreshold");

	        Integer healthStatus = new Integer(101);
	        if (reqCategory == null) {
	      System.out.println(" [DOTNETMonitorTest_DD] .. reqCategory == null ");
	      return;
	    }

	        ArrayList drilldownReqs = (ArrayList) reqCategory.get(healthStatus);

	        if ((drilldownReqs == null) || (drilldownReqs.size() == 0)) {
	          return;
	        }

	        processRequestDetails(drilldownReqs,sThreshold,st_Threshold,test.isAgentlessComponent(),dataDirectory);

	       }
	      catch(Exception e) {
	          e.printStackTrace();
	            logToErrorFile("Error", "Exception poplulating Stalled_percentage_dd");
	       }
	         try {
	            uploadStatus =uploadResults (plotID, plotLabel,dataDirectory, measureStart, measureEnd, categoryName, dataType, sourceIP, sessionID);
	            if (uploadStatus) {
	              return;
	            }
	      }catch (Exception e) {
	        e.printStackTrace();
	            logToErrorFile("Error", "Exception while uploading");
	      }
	    }
	 
	  /**
	   * Turns each request's DB data into linked rows: a header row per request keyed by finalKey,
	   * SQL detail rows and exception rows that end with or start with that key, and text rows
	   * keyed by hash. The five side lists are uploaded under fixed plot names before the header
	   * rows go out under the caller's plotID; a null Measures or table returns before any upload.
	   */
	  public void Slow_urls_avg_time_dd(String plotID, String plotLabel,
			            String type, String dataDirectory,String measureStart, String measureEnd,
			            String categoryName, String dataType, String sourceIP, String sessionID, EgTest egtest) {
		  
		// Separators of the incoming DB data: "|~|" between entries, "[~v*]" after a segment's
		// type header, "~#*" between segments, and "[V]" between an entry's fields.
		String querySeparator = "|~|";
		String exceptionTypeSeparator = "[~v*]";
		String sqlSplitStr = "~#*";
		String queryExSeparator = "[V]";
		// Holds the per-request header rows, uploaded last under the caller's plot.
		ArrayList slow_call_per_minute = new ArrayList();
		// Holds query hash-to-text rows produced on first sighting of a query.
		ArrayList slow_sql_avg_time = new ArrayList();
		// Holds one SQL detail row per parameter entry.
		ArrayList slow_sql_count = new ArrayList();
		// Holds one hashed exception row per exception entry.
		ArrayList entry_err_calls_per_min = new ArrayList();
		// Holds exception-message hash-to-text rows, with the event node appended.
		ArrayList error_urls_avg_time = new ArrayList();
		// Holds stack-trace hash-to-text rows.
		ArrayList error_call_per_minutes = new ArrayList();
		try {
			DOTNETMonitorTest test = (DOTNETMonitorTest) egtest;
			Measures buffer = test.getMeasures();		
			if (buffer == null) {
				return;
			}
			String rawCategory = categoryName;
			{
				getRequestPerCategory(buffer, rawCategory);
			}
			if(reqCategory == null) {
				return;
			}
			// Every status key is processed; Hashtable enumeration order is unspecified, so rows
			// from different keys may come out in any order.
			Enumeration enumer = reqCategory.keys();
			while (enumer.hasMoreElements()) {
				Integer healthStatus = (Integer) enumer.nextElement();
				if (healthStatus == null) {
					continue;
				}
				ArrayList drilldownReqs = (ArrayList) reqCategory.get(healthStatus);
				if ((drilldownReqs == null) || (drilldownReqs.size() == 0)) {
					continue;
				}
				int requestSize = drilldownReqs.size();
				for (int i = 0; i < requestSize; i++) {
					Profiled profile = (Profiled) drilldownReqs.get(i);
					if (profile == null) {
						continue;
					}
					String dbData = profile.getDBData();
					// Requests whose DB data is null, "-" or empty produce no rows at all, not
					// even a header row.
					if ((dbData == null) || (dbData.compareTo ("-") == 0) || (dbData.compareTo ("") == 0)) {
						System.out.println ( "DOTNETMonitorTest_DD: No point cut information");
						continue;
					}
					String timestamp = profile.getTimeStamp();
					double sqlCalls = profile.getSqlCalls();
					double sqlTime = profile.getSqlTime();
					String target_app = "Web";
					String currentNode = profile.getCurrentNode();
					String key = profile.getRequestId();
					StringBuilder headerList = new StringBuilder();
					// The four header fields, each followed by fieldSep including the last, form
					// the text hashed into finalKey, so the trailing separator is part of the key
					// input.
					headerList.append(timestamp).append(fieldSep);
					headerList.append(key).append(fieldSep);
					headerList.append(target_app).append(fieldSep);
					headerList.append(currentNode).append(fieldSep);

					// finalKey links every SQL and exception row back to this request's header
					// row, which also ends with it.
					String finalKey = HashUtilities.getHashOutput(headerList.toString());


					String dbInfoStr = "";
					ArrayList dbIfoArray = DOTNETMonitorTest.myTokenizer(dbData, sqlSplitStr);
					if(dbIfoArray == null || dbIfoArray.size() == 0){
						continue;
					}
					int dbInfoSize = dbIfoArray.size();
					for(int j = 0; j < dbInfoSize; j++){
						String dbInfo = (String)dbIfoArray.get(j);
						if(dbInfo == null || dbInfo.length() == 0){
							continue;
						}
						// process exception data here. Convert it to lines. 
						String exInfoStr = "";
						// An exception segment looks like "EXCEPTION...[~v*]" followed by entries
						// joined by "|~|", each entry being
						// "type[V]node[V]class[V]message?^?trace".
						if(dbInfo.startsWith("EXCEPTION")){
							int index = dbInfo.indexOf(exceptionTypeSeparator);
							// A segment without "[~v*]" is dropped entirely and is not passed
							// through into dbInfoStr.
							if(index != -1){
								String exType = dbInfo.substring(0, index);
								String tempEx = dbInfo.substring(index + exceptionTypeSeparator.length());
								StringBuilder exInfoList = new StringBuilder();
								ArrayList exInfoArray = DOTNETMonitorTest.myTokenizer(tempEx, querySeparator);
								if(exInfoArray == null || exInfoArray.size() == 0){
									continue;
								}
								int exInfoSize = exInfoArray.size();
								for(int itemp = 0; itemp < exInfoSize; itemp++){
									String str = (String)exInfoArray.get(itemp);
									if(str == null || str.trim().length() == 0){
										continue;
									}
									ArrayList dotTmp = DOTNETMonitorTest.myTokenizer(str,queryExSeparator);
									// Entries with fewer than four fields are skipped.
									if(dotTmp == null || dotTmp.size() < 4){
										continue;
									}
									String exceptionType = (String)dotTmp.get(0);
									String eventNode = (String)dotTmp.get(1);
									String eventClassName = (String)dotTmp.get(2);
									String compositMsgAndStrace = (String)dotTmp.get(3);
									
									String exMsg ="-";
									String strace ="-";
									String strrForDwnld= "?^?";									
									int intD= compositMsgAndStrace.indexOf(strrForDwnld);
									// When "?^?" is missing, both message and trace stay "-"
									// instead of splitting the text.
									if(intD> -1 && intD < compositMsgAndStrace.length()){
									exMsg = compositMsgAndStrace.substring (0, intD);
									strace = compositMsgAndStrace.substring (intD + strrForDwnld.length());
									}
								
									// The trace gets a "?^?" marker before each " at " frame, is
									// then capped at 25000 characters, and the message at 2000.
									String tempMsg = splitEachLineWithSeparator(strace);
									tempMsg = truncateStringAboveMaxCharLimit(tempMsg,25000);
									exMsg= truncateStringAboveMaxCharLimit(exMsg,2000);
									// With hashing on, each exception becomes one row carrying the
									// message and trace hashes, and the text itself goes to the
									// two cache-backed lists only on first sight.
									if(doExceptionStringHashing){
									String exceptionMsgHashing = HashUtilities.getHashOutput(exMsg);	
									String traceMsgHashing = HashUtilities.getHashOutput(tempMsg);	
									// push the hashed exception entry to the list
									StringBuilder expList = new StringBuilder();
									expList.append(finalKey).append(fieldSep);
									expList.append("EXCEPTION").append(fieldSep);
									expList.append(exceptionType).append(fieldSep);
									expList.append(eventClassName).append(fieldSep);
									expList.append(exceptionMsgHashing).append(fieldSep);
									expList.append(traceMsgHashing);
									
									entry_err_calls_per_min.add(expList.toString());
									
									// here update weak map to find duplication.
									checkAndUpdateHashInLocalCache(exceptionMsgHashing, 
									exceptionWeakHashMap, 
									sourceIP, error_urls_avg_time, 
									eventNode, 
									exMsg);
									checkAndUpdateHashInLocalCache(traceMsgHashing, 
									stacktraceWeakHashMap, 
									sourceIP, 
									error_call_per_minutes, 
									tempMsg,
									null);
									}else{
										// if hashing is false append data  [V] strace ?^?
										exInfoList.append(exceptionType).append(queryExSeparator);
										exInfoList.append(eventNode).append(queryExSeparator);
										exInfoList.append(eventClassName).append(queryExSeparator);
										
										exInfoList.append(exMsg).append(strrForDwnld);
										exInfoList.append(tempMsg).append(querySeparator);
									}
								}
								// With hashing off, the rebuilt entries replace the original
								// segment in the header row; with hashing on, exception segments
								// are left out of dbInfoStr.
								if(doExceptionStringHashing == false){
								StringBuilder updstr = new StringBuilder();
								updstr.append("EXCEPTION").append(exceptionTypeSeparator);
								updstr.append(exInfoList);
								exInfoStr = updstr.toString();
								// Removes the "|~|" left after the last entry so the segment can
								// be split again cleanly.
								if(exInfoStr.endsWith(querySeparator)){
									exInfoStr = exInfoStr.substring(0,exInfoStr.length()-querySeparator.length());
								}
								dbInfoStr +=exInfoStr+sqlSplitStr;
								}
							}

						}else if (dbInfo.startsWith ("SQL") && doSQLStringHashing == true) {
							// The part before "[~v*]" holds marker-tagged fields, for example
							// "SQL[H]h1[P]5000[T]Sales[I]q1" gives node "h1", port "5000", db
							// "Sales" and query port "q1".
							int index = dbInfo.indexOf(exceptionTypeSeparator);
							if(index > -1){
								String sqlNodeIPPortTypeStr = dbInfo.substring(0,index);
								int nodeSeparatorIndx = sqlNodeIPPortTypeStr.indexOf("[H]");
								int portIndx = sqlNodeIPPortTypeStr.indexOf("[P]");
								int dbIndx = sqlNodeIPPortTypeStr.indexOf("[T]");
								int queryPortStart = sqlNodeIPPortTypeStr.indexOf("[I]");

								String nodeStr = "-";
								String portStr = "-";
								String dbNameStr =  "-";
								String queryPort = "-";

								// Each field stays "-" unless both of its bounding markers exist
								// in the expected order.
								if((nodeSeparatorIndx > -1) && (portIndx > -1) && (portIndx > nodeSeparatorIndx)){
									nodeStr = sqlNodeIPPortTypeStr.substring(nodeSeparatorIndx+"[H]".length(),portIndx);
								}
								if((dbIndx > -1) && (portIndx > -1) && (portIndx < dbIndx)){
									portStr = sqlNodeIPPortTypeStr.substring(portIndx+"[P]".length(),dbIndx);
								}
								if((dbIndx > -1) && (queryPortStart > -1) && (dbIndx < queryPortStart)){
									dbNameStr = sqlNodeIPPortTypeStr.substring(dbIndx+"[T]".length(),queryPortStart);
								}
								// The query port runs from just after "[I]" to the end of the
								// header.
								if((queryPortStart > -1) && (queryPortStart < sqlNodeIPPortTypeStr.length())){
									queryPort = sqlNodeIPPortTypeStr.substring(queryPortStart+"[I]".length());
								}
								String sqlInfoStr= dbInfo.substring(index+exceptionTypeSeparator.length());
								ArrayList sqlInfoArray = DOTNETMonitorTest.myTokenizer(sqlInfoStr, querySeparator);
								if(sqlInfoArray == null && sqlInfoArray.size() == 0){
									continue;
								}
								int sqlInfoSize = sqlInfoArray.size();
								for(int itemp = 0; itemp < sqlInfoSize; itemp++){
									String str = (String)sqlInfoArray.get(itemp);
									if(str == null || str.trim().length() == 0){
										continue;
									}
									ArrayList dotTmp = DOTNETMonitorTest.myTokenizer(str,queryExSeparator);
									// Each SQL entry needs six fields: command type, parameter,
									// parameter type, value, duration and query text; shorter
									// entries are skipped.
									if(dotTmp == null || dotTmp.size() < 6){
										continue;
									}
									String sqlCommandType = (String)dotTmp.get(0);
									String parameter = (String)dotTmp.get(1);
									String parameterType = (String)dotTmp.get(2);
									String parameterVal = (String)dotTmp.get(3);
									String duration = (String)dotTmp.get(4);
									String actualQuery = (String)dotTmp.get(5);
									if(parameterVal == null || parameterVal.length() == 0){
										parameterVal = "-";
									}							
									// The value is capped at 2048 characters, and the query is
									// capped at 8000 only after password removal, so the hash
									// covers the cleaned text.
									parameterVal= truncateStringAboveMaxCharLimit(parameterVal,2048);

									if(actualQuery == null || actualQuery.length() == 0){
										actualQuery = "-";
									}
									// The password is removed only when the parameter type is
									// "Connection String", ignoring case. An empty result from
									// removePwdStr gives "-".
									if(parameterType.equalsIgnoreCase("Connection String")){
										String conStr = removePwdStr(actualQuery);
										if(conStr != null && conStr.trim().length() >0){
											actualQuery = conStr;
										}else{
											actualQuery = "-";
										}
									}
									actualQuery= truncateStringAboveMaxCharLimit(actualQuery,8000);

									// Hashing the final cleaned text means identical queries from
									// any request share one hash and one text row.
									String queryHashCode = HashUtilities.getHashOutput(actualQuery);

									// On first sight the sourceIP is stored as owner and "hash,
									// text" is queued; a later sighting from a different sourceIP
									// queues "hash, -"; a repeat from the same sourceIP queues
									// nothing.
									String owner = (String)queryWeakHashMap.get(queryHashCode);
									StringBuilder updOfQueryStr = new StringBuilder();
									// if not exist then only update hash in map and updload data. If matches then send hash to ui.
									if(owner == null ){
									queryWeakHashMap.put(queryHashCode, sourceIP);
									
									updOfQueryStr.append(queryHashCode).append(fieldSep).append(actualQuery);
									slow_sql_avg_time.add(updOfQueryStr.toString());
									}else{
										//Data already uploaded by another owner so send only hash to ui.
										if(owner.equals(sourceIP) == false){
											updOfQueryStr.append(queryHashCode).append(fieldSep).append("-");
									 		slow_sql_avg_time.add(updOfQueryStr.toString());
										}
									}
									// Each detail row ends with the query hash, which ties it to
									// the hash-to-text row.
									StringBuilder updSqlStr = new StringBuilder();
									updSqlStr.append(finalKey).append(fieldSep);
									updSqlStr.append("SQL").append(fieldSep);

									updSqlStr.append(nodeStr).append(fieldSep);// node

									updSqlStr.append(portStr).append(fieldSep);// port
									updSqlStr.append(dbNameStr).append(fieldSep);// db name

									updSqlStr.append(queryPort).append(fieldSep);// query port

									updSqlStr.append(sqlCommandType).append(fieldSep);// sql command type

									updSqlStr.append(parameter).append(fieldSep);// parameter

									updSqlStr.append(parameterType).append(fieldSep);// parameter type

									updSqlStr.append(parameterVal).append(fieldSep);// values

									updSqlStr.append(duration).append(fieldSep);// duration to execute

									updSqlStr.append(queryHashCode);// query hash code
									slow_sql_count.add(updSqlStr.toString());

								}

							}


						} else{
							// Any other segment, and SQL segments when hashing is off, are kept
							// verbatim with the "~#*" separator restored.
							dbInfoStr +=dbInfo+sqlSplitStr;
						}

					}

					// dbInfoStr starts as "" and is never null here; an empty result becomes "-".
					if (dbInfoStr == null || dbInfoStr.trim().length() == 0) {
						dbInfoStr = "-";
					}
					// clean up last sql split str for properly tokenzing at java side. 	
					if(dbInfoStr.endsWith(sqlSplitStr)){
						dbInfoStr = dbInfoStr.substring(0,dbInfoStr.length()-sqlSplitStr.length());
					}
					// The header row ends with db info, SQL call count and SQL time as doubles
					// (for example 3.0), and finalKey.
					headerList.append(dbInfoStr).append(fieldSep);

					headerList.append(sqlCalls).append(fieldSep);

					headerList.append(sqlTime).append(fieldSep);

					headerList.append(finalKey);
					slow_call_per_minute.add(headerList.toString());
				}
			}
			// reset the caches once they grow too large
			if(queryWeakHashMap.size() >= MAX_SIZE){
				queryWeakHashMap.clear();
				queryWeakHashMap = new WeakHashMap(MAX_SIZE);
			}
			if(exceptionWeakHashMap.size() >= MAX_SIZE){
				exceptionWeakHashMap.clear();
				exceptionWeakHashMap = new WeakHashMap(MAX_SIZE);
			}
			if(stacktraceWeakHashMap.size() >= MAX_SIZE){
				stacktraceWeakHashMap.clear();
				stacktraceWeakHashMap = new WeakHashMap(MAX_SIZE);
			}
			// Lines are added from the end of the list while removing, so they reach addLine in
			// reverse order, and the list is empty afterwards; a failed upload is logged and the
			// next plot still runs.
			if(slow_sql_avg_time != null && slow_sql_avg_time.size() > 0){
				for (int i = slow_sql_avg_time.size() -1; i >= 0; i--) {					
					addLine((String)slow_sql_avg_time.remove(i));
				}
				try {
					uploadStatus =uploadResults ("Slow_sql_avg_time", "Slow_sql_avg_time",dataDirectory, measureStart, measureEnd, categoryName, dataType, sourceIP, sessionID);	
				} catch (Exception e) {
					e.printStackTrace();
					logToErrorFile("Error", "[DOTNETMonitorTest_DD] Exception while uploading Slow_sql_avg_time()");
				}
			}
			if(slow_sql_count != null && slow_sql_count.size() > 0){
				for (int i = slow_sql_count.size() -1; i >= 0; i--) {					
					addLine((String)slow_sql_count.remove(i));
				}
				try {
					// upload slow_sql_count.txt file
					uploadStatus =uploadResults ("Slow_sql_count", "Slow_sql_count",dataDirectory, measureStart, measureEnd, categoryName, dataType, sourceIP, sessionID);	
				} catch (Exception e) {
					e.printStackTrace();
					logToErrorFile("Error", "[DOTNETMonitorTest_DD] Exception while uploading Slow_sql_count()");
				}
			}
			// start update error data
			if(error_urls_avg_time != null && error_urls_avg_time.size() > 0){
				for (int i = error_urls_avg_time.size() -1; i >= 0; i--) {					
					addLine((String)error_urls_avg_time.remove(i));
				}
				try {
					uploadStatus =uploadResults ("Error_urls_avg_time", "Error_urls_avg_time",dataDirectory, measureStart, measureEnd, categoryName, dataType, sourceIP, sessionID);	
				} catch (Exception e) {
					e.printStackTrace();
					logToErrorFile("Error", "[DOTNETMonitorTest_DD] Exception while uploading Error_urls_avg_time()");
				}
			}
			if(error_call_per_minutes != null && error_call_per_minutes.size() > 0){
				for (int i = error_call_per_minutes.size() -1; i >= 0; i--) {					
					addLine((String)error_call_per_minutes.remove(i));
				}
				try {
					uploadStatus =uploadResults ("Error_call_per_minutes", "Error_call_per_minutes",dataDirectory, measureStart, measureEnd, categoryName, dataType, sourceIP, sessionID);	
				} catch (Exception e) {
					e.printStackTrace();
					logToErrorFile("Error", "[DOTNETMonitorTest_DD] Exception while uploading Error_call_per_minutes()");
				}
			}
			if(entry_err_calls_per_min != null && entry_err_calls_per_min.size() > 0){
				for (int i = entry_err_calls_per_min.size() -1; i >= 0; i--) {					
					addLine((String)entry_err_calls_per_min.remove(i));
				}
				try {
					uploadStatus =uploadResults ("Entry_err_calls_per_min", "Entry_err_calls_per_min",dataDirectory, measureStart, measureEnd, categoryName, dataType, sourceIP, sessionID);	
				} catch (Exception e) {
					e.printStackTrace();
					logToErrorFile("Error", "[DOTNETMonitorTest_DD] Exception while uploading Entry_err_calls_per_min()");
				}
			}
			// Header rows go out through the two-argument addLine with false, after the side
			// plots; the upload below runs even when no header rows were built.
			for(int i = 0; i <  slow_call_per_minute.size(); i++){
				String temp = (String)slow_call_per_minute.get(i);
				addLine(temp,false);
			}
			try {
				uploadStatus =uploadResults (plotID, plotLabel,dataDirectory, measureStart, measureEnd, categoryName, dataType, sourceIP, sessionID);
			}catch (Exception e) {
				e.printStackTrace();
				logToErrorFile("Error", "[DOTNETMonitorTest_DD] Exception while uploading "+plotLabel);
			}
		} catch(Exception e){
			e.printStackTrace();
			logToErrorFile("Error", "[DOTNETMonitorTest_DD] Exception occured in "+plotLabel);
		}
	}

	  /**
	   * Trims the text and asks findAndReplace to put "?^?" before " at ", so "Err at A.B() at
	   * C.D()" becomes "Err?^? at A.B()?^? at C.D()"; null or blank input gives "", and a failure
	   * returns the untrimmed input.
	   */
	  private String splitEachLineWithSeparator (String str){
	    String returnStr = "";
	    String dotNetSplitStrAtV = "?^?";
	    String dotNetSep = " at ";

	    try{
	      if ((str != null) && (str.trim().length() > 0)) {
	        returnStr =    findAndReplace(str.trim(),dotNetSep,dotNetSplitStrAtV + dotNetSep);
	      }
	    }catch(Exception e){
	      returnStr = str;
	      e.printStackTrace();
	    }

	    return returnStr;
	  }

	  

	  /**
	   * Text shorter than the limit is returned unchanged; otherwise the first limit-4 characters
	   * are kept and "..." is added, so a limit of 10 turns a 12-character string into 6
	   * characters plus "...", 9 in all; a string exactly as long as the limit is also cut.
	   */
	  public String truncateStringAboveMaxCharLimit(String data, int maxallowedChar) {
		  if (data != null && data.length() < maxallowedChar) {
			  return data;
		  }			
		  StringBuilder sb = new StringBuilder(maxallowedChar);
		  sb.append(data, 0, maxallowedChar - 4);
		  sb.append("...");		
		  return sb.toString();		
	  }
	 
	  /**
	   * Checks if the given hash already exists in the cache. If yes then dont upload.
	   * Else update the cache and append data to list to upload it to the UI.
	   * @param hash
	   * @param cachedHashDataMap local cache
	   * @param plotID
	   * @param list
	   * @param data
	   * @param eventrepresentation optional additional data
	   */
	  public void checkAndUpdateHashInLocalCache(String hash, Map cachedHashDataMap, String plotID, ArrayList list, String data, String eventrepresentation) {

	    // On first sight of a hash, plotID (callers pass sourceIP) is stored as owner and "hash,
	    // data" plus the optional extra field is added to the list; when the hash is already
	    // cached, nothing reaches the list.
	    StringBuilder updList = new StringBuilder();
	    String owner = (String)cachedHashDataMap.get(hash);

	    // if not exist then only update hash in map and updload data. If matches then send hash to ui.
	    if(owner == null ){
	    cachedHashDataMap.put(hash, plotID);

	    updList.append(hash).append(fieldSep).append(data);
	    // append the optional additional data
	    if(eventrepresentation != null) {
	    	updList.append(fieldSep).append(eventrepresentation);
	    }
	    list.add(updList.toString());
	    }else{
	      if(owner.equals(plotID) == false){
	    updList.append(hash).append(fieldSep).append("-");

	      }
	      }
	  }

	  
	  /** 
	   * To check given application has configure sql and exception  hashing or not
	   * */
	  private static void updateStringHashingSettings() {
		  // Reads SQL and EXCEPTION from the DATA_HASHING section of eg_apm.ini under the install
		  // directory plus the agent config path; only a case-insensitive "true" turns a flag on,
		  // and any other value leaves the flag as it was.
		  String filename = "eg_apm.ini";
		  IniFile iniFile = null;
		  String agentPath = EgInstallInfo.getInstallDir();
		  String hashingConffile = agentPath + BTMConstants.agentConfigPath + filename;
		  iniFile = new IniFile(hashingConffile);
		  String sqlHashingStatus = iniFile.getValue("DATA_HASHING", "SQL");
		  String exceptionHashingStatus = iniFile.getValue("DATA_HASHING", "EXCEPTION");

		  if(sqlHashingStatus != null && (sqlHashingStatus.equalsIgnoreCase("true"))) {
			  doSQLStringHashing = true;
		  }
		  if(exceptionHashingStatus != null && (exceptionHashingStatus.equalsIgnoreCase("true"))) {
			  doExceptionStringHashing = true;
		  }
	  }
	  /**
	   * Cuts the password key and its value out of a connection string: "password" is searched
	   * first, case-insensitively, and "pwd" only when that is absent. For example,
	   * "Server=h;Password='a;b';Db=x" becomes "Server=h;Db=x", "Server=h;Pwd=abc;Db=x" becomes
	   * "Server=h;Db=x", and "Server=h;Pwd=abc" becomes "Server=h;".
	   */
	  private String removePwdStr(String actualQuery){
		  String returnStr = "";
		  String pwd = "password";
		  String pwdShort = "pwd";
		  String semicln = ";";
		  String singleQuate = "'";
		  String doubleQuate = "\"";
		  // Null input and any exception below give "", which the caller turns into "-".
		  if(actualQuery == null){
			  return returnStr;
		  }
		  try{
			  // connection strings name the password either PASSWORD or PWD
			  int  pwdindex = actualQuery.toLowerCase().indexOf(pwd);
			  if(pwdindex == -1){
				  pwdindex = actualQuery.toLowerCase().indexOf(pwdShort);
			  }
			  if(pwdindex == -1){
				  // no password in the connection string, so pass data as usual
				  return actualQuery;
			  }
			  String afterPwdStr = actualQuery.substring(pwdindex);
			  String firstPartOfStr = actualQuery.substring(0,pwdindex);
			  // The value starts after the first '=' following the key, with surrounding spaces
			  // trimmed.
			  afterPwdStr = afterPwdStr.substring(afterPwdStr.indexOf("=")+1).trim();
			  if(afterPwdStr.startsWith(singleQuate)){
				  afterPwdStr = afterPwdStr.substring(1);

				  // A quoted value ends at the closing quote followed by ';'; if that pair is
				  // missing, everything after the key is dropped.
				  int pwdEndIndex = afterPwdStr.indexOf(singleQuate+semicln);
				  if(pwdEndIndex > -1 && pwdEndIndex < afterPwdStr.length()){
					  afterPwdStr = afterPwdStr.substring(pwdEndIndex+semicln.length()+1);
				  }else{
					  afterPwdStr = "";
				  }
				  returnStr = firstPartOfStr+afterPwdStr;

			  }else if(afterPwdStr.startsWith(doubleQuate)){
				  afterPwdStr = afterPwdStr.substring(1);

				  int pwdEndIndex = afterPwdStr.indexOf(doubleQuate+semicln);
				  if(pwdEndIndex > -1 && pwdEndIndex < afterPwdStr.length()){
					  afterPwdStr = afterPwdStr.substring(pwdEndIndex+semicln.length()+1);
				  }else{
					  afterPwdStr = "";
				  }
				  returnStr = firstPartOfStr+afterPwdStr;
			  }
			  else if(afterPwdStr.indexOf(';')> -1){
				  // An unquoted value ends at the first ';', and the text after it is kept.
				  int pwdEndIndex = afterPwdStr.indexOf(';');
				  if(pwdEndIndex < afterPwdStr.length()){
					  afterPwdStr = afterPwdStr.substring(pwdEndIndex+1);
					  returnStr = firstPartOfStr+afterPwdStr;
				  }else if(pwdEndIndex == afterPwdStr.length()){
					  returnStr = firstPartOfStr;
				  }			  
			  }
			  else{
				  // password is the last entry of the connection string
				  returnStr = firstPartOfStr;
			  }

		  }catch(Exception e){
			  e.printStackTrace();
		  }

		  return returnStr;

	  }

	}
