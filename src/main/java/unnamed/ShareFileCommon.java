/*
 * Queries a remote file-sharing REST API whose URLs are built as a subdomain plus
 * ".sf-api.com/sf/v3/...", after an OAuth password-grant login yields a bearer token. It probes
 * endpoint reachability and timing, reads account, zone, storage-center, user, device and
 * home-folder data, and creates, polls and deletes a bandwidth summary report. Results come back
 * as strings joined with "~!~" (or "~" for report status), or as Hashtables of ArrayLists of such
 * strings. All request methods share the connection and reader fields and release them through
 * disconnect() in a finally block, so requests on one instance must not overlap. Most failures are
 * caught, appended to the agent error file by logToErrorFile, and turned into empty, null or fixed
 * fallback values.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeSet;

public class ShareFileCommon {
	/**
	 * Holds the connection of the request in progress; each request method overwrites it, so two
	 * calls running at once on one instance would close each other's connection in disconnect().
	 */
	private HttpURLConnection connection = null;
	/**
	 * Reader over the current response body; disconnect() closes it and resets it to null.
	 */
	private BufferedReader reader = null;
	public String eGtestDateAndTime = "";
	/**
	 * Static, so every instance shares it; it supplies the timestamp that starts each error-log
	 * line.
	 */
	public static EgDateInfo dateInfo = new EgDateInfo();
	/**
	 * Provides egAgentErrorFile, the path that logToErrorFile appends to.
	 */
	public EgConfigInfo configInfo = new EgConfigInfo("whoami");
	/**
	 * Source label written into every log entry produced by this class.
	 */
	public String entity = "ShareFileCommon";
	/**
	 * Set by createReport from the created report's Id and read by deleteReport; while it is
	 * empty, deleteReport sends nothing.
	 */
	public String reportId = "";
	/**
	 * Stays null until setProxyDetails succeeds; every openConnection call in this class checks it
	 * and goes through the proxy when it is set.
	 */
	private Proxy proxy = null;

	/**
	 * Sets the HTTP proxy for all later requests on this instance. A null, empty or "none" host
	 * leaves the current proxy as it is. Credentials are installed only when both user name and
	 * password are non-empty and not "none". A null user name or password, or a port that does not
	 * parse, throws inside the try; the exception is logged and the proxy field is left unchanged,
	 * although the authenticator may already be installed by then.
	 */
	public void setProxyDetails(String proxyHost, String proxyPort,String proxyUserName,String proxyPassword){
		try {
            if (proxyHost != null && !proxyHost.equals("") && !proxyHost.equals("none")){
                final String user = proxyUserName;
                final String pass = proxyPassword;
                
                if (!proxyUserName.equals("") && !proxyUserName.equals("none") && !proxyPassword.equals("") && !proxyPassword.equals("none")){
                	// Authenticator.setDefault is JVM-wide, so these credentials answer every
                	// proxy authentication challenge in the process, not just this instance's.
                	Authenticator.setDefault(new Authenticator(){
                	    @Override
                	    public PasswordAuthentication getPasswordAuthentication() {
                	        // Server authentication challenges get null, so only proxy challenges
                	        // are answered with these credentials.
                	        if (getRequestorType() == Authenticator.RequestorType.PROXY) {
                	            return new PasswordAuthentication(user, pass.toCharArray());
                	        }
                	        return null;
                	    }
                	});
                }

                // The port arrives as a string; "8080" becomes 8080, while a value outside 0 to
                // 65535 makes InetSocketAddress throw IllegalArgumentException, which the catch
                // below logs.
                proxy = new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)));
            }

        } catch(Exception e) {
			logToErrorFile("Error", entity, "ShareFileCommon - Exception Occured in setProxyDetails - "+e);
		}
	}
	
	/**
	 * Creates a set ordered by the third '~'-separated field of each entry, highest value first.
	 * @return TreeSet
	 */
	public TreeSet initializeSet(){
		TreeSet set = null;
		// The comparator never returns 0, so the set never treats two entries as equal. Duplicates
		// are all kept, and contains or remove cannot find an entry by equality. On a tie the new
		// entry compares as greater and lands after the existing one, so equal priorities keep
		// insertion order. For example, "a~b~5" and "c~d~9" iterate as "c~d~9" first.
		set = new TreeSet(new Comparator() {
			@Override
			public int compare(Object key1, Object key2) {
				String key1Str=(String)key1;
				String key2str=(String)key2;
				// Every entry needs at least three '~' fields. With fewer, keyValue[2] throws
				// ArrayIndexOutOfBoundsException, which is not caught here and propagates out of
				// add.
				String keyValue1[]=key1Str.split("~");
				String keyValue2[]=key2str.split("~");
				double priority1=0.0;
				double priority2=0.0;
				try{
					// A non-numeric third field is logged and compared as 0.0, so such entries
					// sort after any positive priority.
					priority1 = new Double(keyValue1[2]);
				}catch (NumberFormatException e) {
					String stackTrace=EgInstallInfo.getStackTraceAsString(e);
					logToErrorFile("Error", entity, stackTrace);
				}
				try{
					priority2 = new Double(keyValue2[2]);
				}catch (NumberFormatException e) {
					String stackTrace=EgInstallInfo.getStackTraceAsString(e);
					logToErrorFile("Error", entity, stackTrace);
				}
				if(priority1>priority2) return -1;
				else return 1;
				}
			});
		return set;
	}
	/**
	 * Reads the access token from an OAuth token response.
	 * @param jsonobject
	 * @return String
	 */
	public String getToken(JsonObject jsonobject){
		String token="";
		if(jsonobject!=null){
			// Gson returns null for an absent "access_token" member, so getAsString then throws
			// NullPointerException; authenticate catches it and reports failure. A null jsonobject
			// yields "".
			JsonElement elem=jsonobject.get("access_token");
			token=elem.getAsString();
		}
		return token;
	}


	/**
	 * Adds the OAuth bearer header that every authenticated request in this class sends; the token
	 * is the third "~!~" field returned by authenticate.
	 */
	public static void addAuthorizationHeader(HttpURLConnection con , String token) {
		con.addRequestProperty("Authorization", "Bearer " + token);
	}

	/**
	 * 
	 * @param String url
	 * @param String clientId
	 * @param String clientSecret
	 * @param String username
	 * @param String password
	 * @return String
	 */	
	public synchronized String authenticate(String url, String clientId, String clientSecret, String username,String password){
		String returnStr = "";
		String token="";
		try{
			// Timing starts before the URL is opened, so the reported seconds cover building the
			// body, connecting, sending and reading the whole response.
			long startTime = System.currentTimeMillis();

			// The token endpoint is the given base URL plus "/oauth/token"; the base must carry
			// its scheme or new URL throws MalformedURLException, which ends as a "false" result.
			String authUrl = url + "/oauth/token";
			URL credentialUrl = new URL(authUrl);
			HashMap credentialsMap = new HashMap();;
			StringBuilder credBuilder = new StringBuilder();
			// Form fields for the OAuth 2 password grant. The loop below URL-encodes values as
			// UTF-8 but leaves keys as they are. A null value makes toString throw, which ends as
			// a "false" result.
			credentialsMap.put("grant_type", "password");
			credentialsMap.put("client_id", clientId);
			credentialsMap.put("client_secret",clientSecret);
			credentialsMap.put("username", username);
			credentialsMap.put("password", password);

			// Builds "key=value&" pairs; HashMap order is unspecified, and form-encoded bodies do
			// not depend on field order.
			for (Iterator<String> credIter = credentialsMap.keySet().iterator(); credIter.hasNext();)
			{
				String key = credIter.next();
				String val = URLEncoder.encode(credentialsMap.get(key).toString(), "UTF-8");	
				String keyValuePair = key + "="+ val;
				credBuilder.append(keyValuePair + "&");
			}

			// Removes the trailing '&' left by the loop; the map always holds five entries, so the
			// builder is never empty here.
			credBuilder.deleteCharAt(credBuilder.length()-1);

			if(proxy != null){
				this.connection = (HttpURLConnection)credentialUrl.openConnection(proxy);
			}else{
				this.connection = (HttpURLConnection)credentialUrl.openConnection();
			}

			connection.setRequestMethod("POST");
			connection.addRequestProperty("Content-Type","application/x-www-form-urlencoded");
			connection.setDoOutput(true);
			connection.connect();
			OutputStream outputStream = connection.getOutputStream();
			outputStream.write(credBuilder.toString().getBytes());

			// For 4xx and 5xx statuses HttpURLConnection.getInputStream throws IOException, so
			// rejected credentials reach the catch block instead of the else branch.
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuilder returnBuilder = new StringBuilder();

			String line = null;
			while ((line = reader.readLine()) != null) {
				returnBuilder.append(line);
			}		
			JsonElement elem=null;
			// Only an exact 200 counts; any other status that gets past getInputStream yields
			// "false~!~0.0~!~" with an empty token.
			if (connection.getResponseCode() == 200){  
				JsonObject jo = (JsonObject) new JsonParser().parse(returnBuilder.toString());
				String newToken=getToken(jo);
				if(newToken!=null)
					token=newToken;
				long stopTime = System.currentTimeMillis();
				long elapsedTime = stopTime - startTime;
				// Milliseconds to seconds, e.g. 1530 ms gives 1.53; unlike getConnection, no
				// rounding is applied.
				double diff=new Long(elapsedTime).doubleValue()/1000;
				// Callers split on "~!~": success looks like "true~!~1.53~!~<token>", and every
				// failure path gives "false~!~0.0~!~" with the token still empty.
				returnStr = "true"+"~!~"+diff+"~!~"+token;
			}
			else {
				returnStr = "false"+"~!~"+0.0+"~!~"+token;
			}
		}catch (Exception e) {
			returnStr = "false"+"~!~"+0.0+"~!~"+token;
			String stackTrace=EgInstallInfo.getStackTraceAsString(e);
			logToErrorFile("Error", entity, stackTrace);
		}finally{
			// Runs on every exit path and releases the shared connection and reader before the
			// next request reuses the fields.
			disconnect();
		}
		return returnStr;
	}

	/**
	 * 
	 * @param urlStr
	 * @return String
	 */
	public String connectionStatus(String urlStr) {
		String connType = "";
		try {
			// The measured span covers opening the URL and connect(), but not waiting for the
			// status code.
			long startTime = System.currentTimeMillis();
			URL url=new URL(urlStr);
			if(proxy != null){
				this.connection=(HttpURLConnection) url.openConnection(proxy);
			}else{
				this.connection=(HttpURLConnection) url.openConnection();
			}
			connection.connect();
			long stopTime = System.currentTimeMillis();
			long elapsedTime = stopTime - startTime;
			double diff=new Long(elapsedTime).doubleValue()/1000;
			connType = ""+diff;
			int responseCode = connection.getResponseCode();
			//Only a 200 (Success) response counts as success; anything else is a failure.
			connType = "";				
			// Produces "1~!~seconds" for 200 and "0~!~seconds" for any other status, e.g. a 200
			// after 250 ms gives "1~!~0.25"; any exception gives the fixed "0~!~0.0".
			if(responseCode == 200){
				connType = "1";
			} else {
				connType = "0";
			}
			connType = connType + "~!~" + diff;
		} catch (Exception e) {
			connType = "0~!~0.0";
		} finally {
			disconnect();
		}
		return connType;
	}
	/**
	 * 
	 * @param urlStr
	 * @return String
	 */
	public String getConnection(String urlStr) {
		String conn="";
		// trim runs outside the try, so a null urlStr throws NullPointerException to the caller
		// instead of producing the failure string.
		urlStr=urlStr.trim();
		try {
			URL objHttpUrl = new URL(urlStr);
			if(proxy != null){
				this.connection=(HttpURLConnection) objHttpUrl.openConnection(proxy);
			}else{
				this.connection=(HttpURLConnection)objHttpUrl.openConnection();
			}
			// Timing starts after the URL is opened, so only connect() is measured.
			long startTime = System.currentTimeMillis();
			connection.connect();
			long stopTime = System.currentTimeMillis();
			long elapsedTime = stopTime - startTime;
			double diff=new Long(elapsedTime).doubleValue()/1000;
			// Rounded to two decimals through round, e.g. 0.1234 gives "0.12", unless
			// EgDbInfo.formatValue supplies a replacement.
			String diffStr=round(diff+"",2);
			int responseCode = connection.getResponseCode();
			//Only a 200 (Success) response counts as success; anything else is a failure.
			if(responseCode == 200){
				// A 200 gives "1~!~<seconds>". Every other status and every exception gives the
				// fixed "2~!~-5.0", which getStorageCloudCenter stores as is.
				conn = "1~!~"+diffStr;
			} else {
				conn = "2~!~"+"-5.0";
			}
		} catch (Exception e) {

			conn = "2~!~"+"-5.0";
		}finally{
			disconnect();
		}
		return conn;
	}
	
	/**
     * 
     * @param String
     * @param int
     * @return String
     */
	public String round(String value,int n){
		// A value that does not parse as a double throws NumberFormatException straight to the
		// caller.
		double  d = Double.parseDouble(value);
		// For n of 0 or less it rounds half away from zero to an integer: 2.5 gives "3" and -2.5
		// gives "-3".
		if(n<=0)
			return ""+(int)(d+(d>0 ? 0.5:-0.5));
		String sign="";
		// Works on the magnitude and puts the sign back as text, so the half-unit added next
		// rounds away from zero for negatives too.
		if(d<0){
			sign+="-";
			d=-d;
		}
		// Adds half a unit in the last kept place, so truncation below becomes rounding. Trace for
		// ("2.049", 2): d becomes 2.054, the integer part is 2, the fraction is 0.054, and the
		// result is "2.05".
		d+=0.5*Math.pow(10,-n);
		String str="";
		// Values below 1 get "0" as integer part, e.g. 0.25 with n=2 becomes "0.25".
		if(d>=1){
			long l=(long)d;
			str=sign+l;
			d=d-l;
		}else
			str=sign+"0";
		if(d>0){
			str+=".";
			// Adding 1 before scaling keeps leading zeros, and substring(1) strips that 1 again.
			// In the trace above, 1.054 × 100 truncates to 105, so the digits are "05".
			String nStr= ""+(long)((d+1)*Math.pow(10,n));
			str+=nStr.substring(1);
		}
		// The hand-built string is used only when EgDbInfo.formatValue returns null or blank;
		// otherwise its result replaces it.
		String formatValue=EgDbInfo.formatValue(str);
		if(formatValue!=null && formatValue.trim().length()!=0)	str=formatValue;
		return str;
	}

    /**
     * To calculate Run-time for the Input DateTime
     * @param inputDateTime
     * @return long
     */
	public long shareFileRunTimeForInputDateTIme(String inputDateTime){
		java.util.TimeZone tzone=null;
		long endTime=0L;
		try{
			tzone = java.util.TimeZone.getTimeZone("UTC");
			//UTC=Coordinated Universal Time
			java.text.SimpleDateFormat  sdf =  new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" );
			sdf.setTimeZone(tzone);
			GregorianCalendar utcTime = new GregorianCalendar(tzone);
			utcTime.setTime(sdf.parse(inputDateTime));

			java.util.Date inputDate = utcTime.getTime();

			// This formatter uses the JVM default zone. Formatting and re-parsing in the same zone
			// returns the same instant, apart from daylight-saving transitions, with the
			// milliseconds dropped. The net result is the input instant truncated to whole
			// seconds.
			SimpleDateFormat noTzSDF =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String noTzStr = noTzSDF.format(inputDate);

			Calendar noTzUtcTime= Calendar.getInstance();

			java.util.Date noTzUTCDate = null;
			try {
				noTzUTCDate = noTzSDF.parse(noTzStr);
			} catch (java.text.ParseException e) {
				// a failed parse leaves the date null and is handled by the outer catch
			}
			// A failed parse leaves noTzUTCDate null, setTime then throws, and the outer catch
			// returns 0.
			noTzUtcTime.setTime(noTzUTCDate);

			// Epoch milliseconds of the parsed instant.
			endTime=noTzUtcTime.getTime().getTime();

		}
		catch(Exception e){
			// invalid input yields 0
		}
		return endTime;	
	}
    /**
     * To convert eGTestDateTime to Sharefile date format.
     * @param periodInDays
     * @param eGtestDateAndTime
     * @return
     */
	public long convertegTestDateTimeToShareFileFormat(long periodInDays,String eGtestDateAndTime){
		long startTime=0;
		try{
			// Expects "dd/MM/yyyy HH:mm:ss": the date and time are split on whitespace, then on
			// '/' and ':'. Anything after the second token is ignored. A missing token throws
			// NoSuchElementException, which is logged, and 0 is returned.
			StringTokenizer st = new StringTokenizer(eGtestDateAndTime);	
			String tDate=st.nextToken();
			String tTime=st.nextToken();		
			StringTokenizer st1 = new StringTokenizer(tDate,"/");
			String tDay=st1.nextToken();
			String tMonth=st1.nextToken();
			String tYear=st1.nextToken();			
			StringTokenizer st2 = new StringTokenizer(tTime,":");
			String tHour=st2.nextToken();
			String tMin=st2.nextToken();
			String tSec=st2.nextToken();
			// Reassembled as "yyyy-MM-dd HH:mm:ss" and parsed in the JVM default zone.
			// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
			// failing.
			String testDateStr=tYear+"-"+tMonth+"-"+tDay+" "+tHour+":"+tMin+":"+tSec;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar testDate= Calendar.getInstance();
			java.util.Date regTestDate = null;
			try {
				regTestDate = sdf.parse(testDateStr);
			} catch (ParseException e) {
				String stackTrace=EgInstallInfo.getStackTraceAsString(e);
				logToErrorFile("Error", entity, stackTrace);
			}
			// After a logged parse failure regTestDate is null, so setTime throws; that is logged
			// again and 0 is returned.
			testDate.setTime(regTestDate);
			// periodInDays is a long, so the whole product is computed in long with no int
			// overflow; 7 days gives 604,800,000 ms.
			long periodInMillis=periodInDays*24*60*60*1000;
			// Epoch milliseconds of the test time minus the period.
			startTime=((testDate.getTime().getTime()-periodInMillis));
		}catch (Exception e) {
			String stackTrace=EgInstallInfo.getStackTraceAsString(e);
			logToErrorFile("Error", entity, stackTrace);
		}
		return startTime;
	
	}
	/**
	 * 
	 * @param urlStr
	 * @param authToken
	 * @return String
	 */
	private String getConnectionStringFromUrl(String urlStr, String authToken) {
		// Result contract that callers rely on: null when urlStr is null or empty or the status is
		// not 200; "" on any exception, which includes 4xx and 5xx because getInputStream throws;
		// otherwise the body with line breaks removed. Callers therefore check both null and
		// length before parsing.
		String conn = null;
		try {
			if (urlStr != null && urlStr.length() > 0){
				URL objHttpUrl = new URL(urlStr);
				
				if(proxy != null){
					this.connection=(HttpURLConnection) objHttpUrl.openConnection(proxy);
				}else{
					this.connection=(HttpURLConnection)objHttpUrl.openConnection();
				}
				
				connection.setRequestMethod("GET");
				addAuthorizationHeader(connection, authToken);
				connection.connect();
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				StringBuilder returnBuilder = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					returnBuilder.append(line);
				}

				// The body is read before the status is checked; a 2xx status other than 200 still
				// gives null.
				if (connection.getResponseCode() == 200) {
					conn = returnBuilder.toString();
				}
			}
		} catch (Exception e) {
			conn ="";
		}finally{
			disconnect();
		}
		return conn;
	}
	
	/**
	 * this method is used to get full record of the report
	 * @param String recordId
	 * @param String Url
	 * @param String token
	 * @return String
	 */
	public String getRecordFromReportID(String recordId,String Url,String token){
	// Url is the account subdomain base, and recordId is the part after "~" in createReport's
	// result. The URL becomes base + ".sf-api.com/sf/v3/Reports/Records(<id>)/GetJsonData",
	// fetched with GET.
	String reportUrl=Url+".sf-api.com/sf/v3/Reports/Records("+recordId+")/GetJsonData";
	String jsonReport=getResponseStringFromUrl(reportUrl,token,"GET");
	return jsonReport;
	}
	
	/**
	 * 
	 * @param urlStr
	 * @param authToken
	 * @param requestMethod
	 * @return
	 */
	public String getResponseStringFromUrl(String urlStr, String authToken,String requestMethod) {
		// Same null, "" and body contract as getConnectionStringFromUrl, but the caller picks the
		// HTTP method; createReport polls with GET and deleteReport sends DELETE.
		String conn = null;
		try {
			if (urlStr != null && urlStr.length() > 0){
				URL objHttpUrl = new URL(urlStr);

				if(proxy != null){
					this.connection=(HttpURLConnection) objHttpUrl.openConnection(proxy);
				}else{
					this.connection=(HttpURLConnection)objHttpUrl.openConnection();
				}
				// An unknown method name makes setRequestMethod throw ProtocolException, which
				// yields "". A 204 reply passes getInputStream but is not 200, so it yields null.
				connection.setRequestMethod(requestMethod);				
				addAuthorizationHeader(connection, authToken);
				connection.connect();
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				StringBuilder returnBuilder = new StringBuilder();

				String line ="";
				while ((line = reader.readLine()) != null) {
					returnBuilder.append(line);
				}

				if (connection.getResponseCode() == 200) {
					conn = returnBuilder.toString();
				}
			}
		} catch (Exception e) {
			conn ="";
		}finally{
			disconnect();
		}
		return conn;
	}
	
	/**
	 * this method is for to create new report
	 * @return
	 */
	public String createNewReport(String token,String baseUrl,long startTime) {
        
		String createURL = baseUrl+".sf-api.com/sf/v3/Reports?runOnCreate=true";
		StringBuilder returnBuilder = new StringBuilder();
		String conn = null;
		// Both window ends are formatted as UTC ISO-8601 with milliseconds and a literal 'Z'.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		long currentTime=System.currentTimeMillis();
		// startTime is used as a span before now, not as an instant. Passing 86,400,000 sets
		// StartDate 24 hours before EndDate, which is the current time.
		long fetchTime=currentTime-startTime;
		String currDate=sdf.format(new java.util.Date(currentTime));
		String prevDate=sdf.format(new java.util.Date(fetchTime));
		try {
			if (createURL != null && createURL.length() > 0) {
				URL objHttpUrl = new URL(createURL);
				if(proxy != null){
					this.connection=(HttpURLConnection) objHttpUrl.openConnection(proxy);
				}else{
					this.connection=(HttpURLConnection)objHttpUrl.openConnection();
				}
				connection.setRequestMethod("POST");
				addAuthorizationHeader(connection, token);
				connection.addRequestProperty("Content-Type","application/json");
				connection.setDoOutput(true);
				
				connection.connect();

				// Gson serializes this map as a flat JSON object of string fields, which becomes
				// the POST body.
				Map<String,String> map = new HashMap<>();
				//report title
				map.put("Title", "Bandwidth Summary Report");
				//BandwidthSummary, the kind of report to generate.
				map.put("ReportType", "BandwidthSummary");
				//type of ShareFile object the report covers
				map.put("ObjectType", "Account");
				//Specific used to specify start and end date we use this value
				map.put("DateOption", "Specific");
				//start date
				map.put("StartDate", prevDate);
				//current date means end date
				map.put("EndDate", currDate);
				System.out.println("prevDate :"+prevDate+" -----> currDate : "+currDate);
				//Excel format means saving report in excel format
				map.put("SaveFormat", "Excel");
				//covert the java object to json String
				String jsonStr = new Gson().toJson(map);
				
				// The body is written with the platform default charset; every value put into the
				// map above is ASCII.
				OutputStream outputStream = connection.getOutputStream();

				outputStream.write(jsonStr.getBytes());

				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

				String line ="";
				while ((line = reader.readLine()) != null) {
					returnBuilder.append(line);
				}

				// A 200 reply returns the created report's JSON. Any other status that passes
				// getInputStream leaves null. An exception prints a stack trace to stderr and
				// yields "".
				if (connection.getResponseCode() == 200) {
					conn = returnBuilder.toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			conn = "";
		} finally {
			disconnect();
		}
		return conn;
	}

	/**
	 * this method is used to create report with all the details
	 * @param String token
	 * @param String Url
	 * @param long startTimeInMillis,It is used to calculate our desired startTime.            
	 * @return String 
	 */
	public String createReport(String token,String Url,long startTimeInMillis){
		String status="";
		String recordId="";
		JsonParser parser=new JsonParser();
		try{
			long stTime=System.currentTimeMillis();

			// A null or "" reply makes the parse or the JsonObject cast below throw. The catch
			// then returns "~" with both parts empty, unless reportId or recordId were already
			// set.
			String reportJson=createNewReport(token,Url,startTimeInMillis);
			
			JsonObject jsonReport=(JsonObject) parser.parse(reportJson);
			JsonElement reportStatus=jsonReport.get("Records");
			// Stored in the instance field so a later deleteReport can remove this report; a
			// missing "Id" throws.
			reportId=jsonReport.get("Id").getAsString();
			if(reportStatus!=null){
				JsonArray reportArray=reportStatus.getAsJsonArray();
				// Only the first record of the report is used for the record Id and the initial
				// status.
				JsonObject reportObj=reportArray.get(0).getAsJsonObject();
				recordId=reportObj.get("Id").getAsString();
				status=reportObj.get("Status").getAsString().trim();
			}
			
			String reportUrl=Url+".sf-api.com/sf/v3/Reports("+reportId+")/Records";

			// The one-minute limit is measured from here, after creation, so creation time does
			// not count against it.
			long startTime=System.currentTimeMillis();
			long endTime=0;
			// Polls while the status is Pending or Running, case-insensitively, with one second
			// between polls, which allows about 60 polls. Any other status ends the loop at once.
			while(status.equalsIgnoreCase("Pending") || status.equalsIgnoreCase("Running")){
				if (status.equalsIgnoreCase("Success")){
					break;	
				}
				
				long timeDiffInMillies=System.currentTimeMillis() - startTime ;
				// After more than 60,000 ms the loop stops and the last status seen, still Pending
				// or Running, is returned as the result.
				if(timeDiffInMillies>60000){
					System.out.println("status is "+status+" from 1 minute");
					System.out.println("waited for 1 minute and breaking the loop");
					break;
				}
				Thread.sleep(1000);
				//get status of reportId
				String getReportStatus = getResponseStringFromUrl(reportUrl,token,"GET");
				JsonObject reportStatusJson=(JsonObject) parser.parse(getReportStatus.toString());
				JsonElement statusElem=reportStatusJson.get("value");
				if(statusElem!=null){
					JsonArray statusArray=statusElem.getAsJsonArray();
					JsonObject statusObj=statusArray.get(0).getAsJsonObject();
					status=statusObj.get("Status").getAsString().trim();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			disconnect();
		}
		// Returned as "status~recordId", e.g. "Success~<record id>"; callers split on "~" and pass
		// the second part to getRecordFromReportID.
		return status+"~"+recordId;
	}


	/**
	 * this method is used to delete the current report
	 * @param token
	 * @param url
	 */
	public void deleteReport(String token,String url){
		try{
			System.out.println("deleting report of report id : "+reportId+"   "+new java.util.Date());
			
			// reportId is not cleared after the DELETE, so a second call targets the same report
			// again; the reply is discarded.
			if(!reportId.equals("")){
			getResponseStringFromUrl(url + ".sf-api.com/sf/v3/Reports(" + reportId +")",token,"DELETE");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 *  get the StorageCenter Url of the resources to check the connection status and respose times
	 * @param token 
	 * @param subDomainName
	 * @return hashtable
	 */
	public Hashtable getStorageCloudCenter(String token,String subDomainName){
		// The flow is: Users/Info gives the user's StorageCenterUrl, then Zones lists the zones,
		// then each zone's StorageCenters are probed through getConnection. Keys are the zone
		// type, as given for private zones and "Public" for all others. Values are ArrayLists of
		// "url~!~status~!~seconds". Any exception is logged, and the entries collected so far are
		// returned.
		ArrayList cloudscenterDetails= null;
		Hashtable list = new Hashtable();
		try{
			JsonParser parser=new JsonParser();
			
			String detaiClientObject = getConnectionStringFromUrl(subDomainName + ".sf-api.com/sf/v3/Users/Info",token);

			if(detaiClientObject != null && detaiClientObject.length() >0 ) {

				JsonObject userDetailJsonObject = (JsonObject) parser.parse(detaiClientObject.toString());

				JsonElement userElem=userDetailJsonObject.get("StorageCenterUrl");
				
				// A missing "StorageCenterUrl" member makes this throw, and the method returns an
				// empty table.
				String surl=userElem.getAsString();
				
				if(surl != null && surl.length() >0 ){
				// Drops the final character of the storage-center URL before the substring match
				// below; an empty value skips all zone work.
				surl = surl.substring(0, surl.length()-1);
				
				String zoneDetailObject = getConnectionStringFromUrl(subDomainName + ".sf-api.com/sf/v3/Zones",token);

				if(zoneDetailObject != null && zoneDetailObject.length() >0 ){
					JsonObject zoneDetailJsonObject = (JsonObject) parser.parse(zoneDetailObject.toString());
					JsonElement zoneElem=zoneDetailJsonObject.get("value");	
					if(zoneElem!=null){
						JsonArray jsonObjectArray = zoneElem.getAsJsonArray();

						for(int i = 0 ; i < jsonObjectArray.size() ; i++){
							JsonObject json = jsonObjectArray.get(i).getAsJsonObject();
							String zType=json.get("ZoneType").getAsString();
							// Any type other than "private", compared case-insensitively, is
							// reported as "Public", so every non-private zone shares that key.
							if(!zType.equalsIgnoreCase("private"))
								zType="Public";
							// A fresh list for each zone; put below stores it under the type, so a
							// later zone of the same type with probe results replaces an earlier
							// one.
							cloudscenterDetails = new ArrayList();
							String id = json.get("Id").getAsString();
							String url = subDomainName + ".sf-api.com/sf/v3/Zones(" +id+ ")/StorageCenters";
							String zoneDetailObject1 = getConnectionStringFromUrl(url,token);
							if(zoneDetailObject1 != null && zoneDetailObject1.length() >0 ){
								JsonParser parser1 = new JsonParser();
								JsonObject zoneUrlJson = (JsonObject) parser1.parse(zoneDetailObject1.toString());
								JsonElement value=zoneUrlJson.get("value");
								if(value!=null){
									JsonArray jsonObjectArray1 = value.getAsJsonArray();

									for(int j = 0 ; j < jsonObjectArray1.size() ; j++){
										JsonObject json1 = jsonObjectArray1.get(j).getAsJsonObject();
										String recDetails = json1.get("DefaultExternalUrl").getAsString();
										String responseDetails ="";
										// Private zones probe every storage center. Public zones
										// probe only those whose DefaultExternalUrl contains the
										// user's storage-center URL, and those get a " (Primary)"
										// label.
										if(zType.equalsIgnoreCase("private"))
												responseDetails =  getConnection(recDetails);
										else{
											if(recDetails.indexOf(surl)!=-1){
												responseDetails =  getConnection(recDetails);
												recDetails=recDetails+" (Primary)";
											}
										}
										// getConnection never returns an empty string, so only the
										// unprobed public entries are left out here.
										if(responseDetails != null && responseDetails.length() >0 )
											cloudscenterDetails.add(recDetails+"~!~"+responseDetails);
									}
								}
							}
							if(cloudscenterDetails != null && cloudscenterDetails.size() >0 )
								list.put(zType, cloudscenterDetails);
						}
					}
				}
					}
			}
}catch(Exception e){
			String stackTrace=EgInstallInfo.getStackTraceAsString(e);
			logToErrorFile("Error", entity, stackTrace);
		}
		return list;
	}

	/**
	 * this method is used to get the device details of every employee and client
	 * @param String token
	 * @param String subDomainName
	 * @return Hashtable
	 */
	public Hashtable getDeviceDetails(String token,String subDomainName){
		// Maps each employee's and then each client's Email to an ArrayList. The list holds one
		// "deviceString~!~name" entry, or is empty when the user has no readable devices. A client
		// sharing an email with an employee replaces that entry. A user missing Email, Id or Name
		// throws, which ends the whole method with what was collected so far.
		Hashtable userRecords= new Hashtable();
		try{
			JsonParser parser=new JsonParser();
			//for employees details
			String detaiClientObject = getConnectionStringFromUrl(subDomainName+".sf-api.com/sf/v3/Accounts/Employees",token);
			
			if(detaiClientObject != null && detaiClientObject.length() >0 ) {			
				JsonObject detailJsonObject = (JsonObject) parser.parse(detaiClientObject.toString());
				JsonElement emps=detailJsonObject.get("value");
				
				if(emps != null){
					JsonArray jsonobjectArray = emps.getAsJsonArray();

					for(int i = 0 ; i < jsonobjectArray.size() ; i++){
						ArrayList deviceDtaile = new ArrayList();
						JsonObject json = jsonobjectArray.get(i).getAsJsonObject();

						String recordname = json.get("Email").getAsString();
						String id = json.get("Id").getAsString();
						String name = json.get("Name").getAsString();
						String deviceDis=getDeviceDetailsFromUser(token,id,subDomainName);		
						if(deviceDis != null && deviceDis.length() >0 )
							deviceDtaile.add(deviceDis+"~!~"+name);
						userRecords.put(recordname, deviceDtaile);
					}
				}
			}
			
			//for clients details
			String detaiClientObject1 = getConnectionStringFromUrl(subDomainName+".sf-api.com/sf/v3/Accounts/Clients",token);
			
			if(detaiClientObject1 != null && detaiClientObject1.length() >0 ) {
				JsonObject detailJsonObject1 = (JsonObject) parser.parse(detaiClientObject1.toString());

				JsonElement clients=detailJsonObject1.get("value");
				if(clients != null){
					JsonArray jsonobjectArray = clients.getAsJsonArray();

					for(int i = 0 ; i < jsonobjectArray.size() ; i++){
						ArrayList deviceDtaile1 = new ArrayList();
						JsonObject json = jsonobjectArray.get(i).getAsJsonObject();

						String recordname = json.get("Email").getAsString();
						String id = json.get("Id").getAsString();
						String name = json.get("Name").getAsString();
						String deviceDis=getDeviceDetailsFromUser(token,id,subDomainName);		
						if(deviceDis != null && deviceDis.length() >0 )
							deviceDtaile1.add(deviceDis+"~!~"+name);
						userRecords.put(recordname, deviceDtaile1);
					}
				}
			}
		}catch(Exception e){
			String stackTrace=EgInstallInfo.getStackTraceAsString(e);
			logToErrorFile("Error", entity, stackTrace);
		}
		return userRecords;
	}

	/**
	 * Reads Users(id)/Devices and builds
	 * "FriendlyName~!~Wipe~!~IsLocked~!~WipeToken~!~LastWipe~!~LastLogin~!~JustRegistered" for
	 * each device. Each device overwrites the string, so only the last device in the array is
	 * returned. The result is "" when there are no devices or the first one fails.
	 */
	public String getDeviceDetailsFromUser(String token,String id,String subDomainName){
		String deviceDetailsString="";
		try{
			String deviceDetails = subDomainName + ".sf-api.com/sf/v3/Users(" + id + ")/Devices";
			String deviceDetailsObject = getConnectionStringFromUrl(deviceDetails,token);

			if(deviceDetailsObject != null && deviceDetailsObject.length() >0 ) {
				JsonParser parser =new JsonParser();
				JsonObject deviceDetailJsonObject = (JsonObject) parser.parse(deviceDetailsObject.toString());

				JsonElement deviceElem=deviceDetailJsonObject.get("value");
				String justRegistered="",lastLogin="",wipeToken="",lastWipe="";
				if(deviceElem!=null){

					JsonArray deviceObject = deviceElem.getAsJsonArray();

					for(int i = 0 ; i < deviceObject.size() ; i++){
						JsonObject json = deviceObject.get(i).getAsJsonObject();

						String friednlyName=json.get("FriendlyName").getAsString();
						String wipe=json.get("Wipe").getAsString();
						String isLocked=json.get("IsLocked").getAsString();
						// WipeToken may be absent or JSON null, and both become "noValue" below.
						// Every other field must be present and non-null, or getAsString throws
						// and the loop stops with the previous device's string.
						wipeToken=(json.get("WipeToken")==null || json.get("WipeToken").isJsonNull()) ? null : json.get("WipeToken").getAsString();	
						lastLogin=json.get("LastLogin").getAsString();
						// JustRegistered comes from the nested "Device" object, not from the
						// device entry itself.
						justRegistered=((JsonObject) deviceObject.get(i)).get("Device").getAsJsonObject().get("JustRegistered").getAsString();
						
						if(wipeToken==null || wipeToken.length()==0)
							wipeToken="noValue";
						lastWipe=json.get("LastWipe").getAsString();
						deviceDetailsString=friednlyName+"~!~"+wipe+"~!~"+isLocked+"~!~"+wipeToken+"~!~"+lastWipe+"~!~"+lastLogin+"~!~"+justRegistered;
					}
				}
			}
		}catch(Exception e){
			String stackTrace=EgInstallInfo.getStackTraceAsString(e);
			logToErrorFile("Error", entity, stackTrace);
		}
		return deviceDetailsString;
	}		

	/**
	 * 
	 * @param String token
	 * @param String significantPart
	 * @return Hashtable
	 */
	public Hashtable zoneDetails(String token, String significantPart) {
		// Keys are "ZoneType~!~<odata.count of its storage centers>", e.g. "Public~!~3", and
		// values are "HeartBeatTolerance~!~version~!~ZoneServices~!~Name". Zones with equal type
		// and count share a key, so the later one replaces the earlier.
		Hashtable list = new Hashtable();
		String zoneType = "";
		try {
			JsonParser parser1 = new JsonParser();
			String zoneDetailObject = getConnectionStringFromUrl(significantPart + ".sf-api.com/sf/v3/Zones",token);
			if(zoneDetailObject != null && zoneDetailObject.length() >0 ) {
				JsonObject zoneObject = (JsonObject) parser1.parse(zoneDetailObject.toString());
			
				JsonElement zones=zoneObject.get("value");
				if(zones!=null){

					JsonArray jsonArray =zones.getAsJsonArray();

					for(int i = 0; i < jsonArray.size() ; i++){
						JsonObject zoneObject2 = jsonArray.get(i).getAsJsonObject();
						String zoneTypes=zoneObject2.get("ZoneType").getAsString();
						String heartBeat=zoneObject2.get("HeartBeatTolerance").getAsString();
						String zoneVersion="0.0.0";
						// Only private zones report a Version; every other zone gets "0.0.0" and
						// is relabelled "Public".
						if(zoneTypes.equalsIgnoreCase("Private"))
							zoneVersion = zoneObject2.get("Version").getAsString();
						else
							zoneTypes="Public";
						String zoneService = zoneObject2.get("ZoneServices").getAsString();
						String zoneName = zoneObject2.get("Name").getAsString();
						String id = zoneObject2.get("Id").getAsString();
						String url = significantPart + ".sf-api.com/sf/v3/Zones(" + id +")/StorageCenters";

						// zoneDetailObject is reused here for the storage-center reply of the
						// current zone.
						zoneDetailObject = getConnectionStringFromUrl(url,token);

						// When this fetch returns nothing, zoneType keeps the key built for the
						// previous zone, or "" for the first zone, and put below writes under that
						// key.
						if(zoneDetailObject != null && zoneDetailObject.length() >0 ) {
							JsonParser parser2 = new JsonParser();
							zoneObject = (JsonObject) parser2.parse(zoneDetailObject.toString());
							zoneType = zoneObject.get("odata.count").getAsString();
							zoneType = zoneTypes+"~!~"+zoneType;
						}
						list.put(zoneType,heartBeat+"~!~"+zoneVersion+"~!~"+zoneService+"~!~"+zoneName);

					}
				}
			}
		} catch (Exception e) {
			String stackTrace=EgInstallInfo.getStackTraceAsString(e);
			logToErrorFile("Error", entity, stackTrace);
		}
		return list;
	}

	/**
	 * 
	 * @param token
	 * @param subDomainName
	 * @return Hashtable
	 */
	public Hashtable getUser(String token,String subDomainName){
		// Returns a table with "user", which maps "emp" and "client" to lists of
		// "email~!~lastLogin~!~id~!~name", and "file", which maps emails to a one-element list of
		// "getFileDetails string~!~name". Users with no recorded web-app login are listed as
		// "Never logged in", and their home folders are not read.
		Hashtable records = new Hashtable();
		Hashtable fileDetails = new Hashtable();
		String uRecords ="";
		try{
			ArrayList userRecords= new ArrayList();
			JsonParser parser=new JsonParser();
			String lastLogin="";
			//for employees details
			String detaiClientObject = getConnectionStringFromUrl(subDomainName + ".sf-api.com/sf/v3/Accounts/Employees",token);
			if(detaiClientObject != null && detaiClientObject.length() >0 ) {
				JsonObject detailJsonObject = (JsonObject) parser.parse(detaiClientObject.toString());
				JsonElement emps=detailJsonObject.get("value");
				if(emps != null){
					JsonArray jsonobjectArray = emps.getAsJsonArray();
					for(int i = 0 ; i < jsonobjectArray.size() ; i++){
						JsonObject json = jsonobjectArray.get(i).getAsJsonObject();
						String recordname = json.get("Email").getAsString();
						String id = json.get("Id").getAsString();
						String name = json.get("Name").getAsString();
						
						String secUrl = subDomainName + ".sf-api.com/sf/v3/Users("+ id +")/Security";
						String getSec = getConnectionStringFromUrl(secUrl,token);
						if(getSec != null && getSec.length() >0 ) {
							JsonObject getSecJsonObject = (JsonObject) parser.parse(getSec.toString());
							lastLogin=getSecJsonObject.get("LastWebAppLogin").getAsString();
							// Home-folder details are fetched only for users whose LastWebAppLogin
							// does not contain the code's never-logged-in marker, and an empty
							// getFileDetails result adds nothing.
							if(lastLogin.indexOf("1900-01-01")==-1){
								ArrayList userFileRecords = new ArrayList();
								String fileDetailsString = getFileDetails(token,id,subDomainName);
								if(fileDetailsString != null && fileDetailsString.length() >0 ){
									userFileRecords.add(fileDetailsString+"~!~"+name);
									fileDetails.put(recordname, userFileRecords);
								}
							}
						}
						if(lastLogin.indexOf("1900-01-01") >= 0)
							lastLogin="Never logged in";
						uRecords = recordname+"~!~"+lastLogin+"~!~"+id+"~!~"+name;
						userRecords.add(uRecords);
					}
				}
			}
			// "emp" is stored even when the employee fetch returned nothing, as an empty list; an
			// exception before this point leaves both "emp" and "client" out.
			records.put("emp", userRecords);


			//for clients details
			userRecords= new ArrayList();
			lastLogin="";
			String detaiClientObject1 = getConnectionStringFromUrl(subDomainName + ".sf-api.com/sf/v3/Accounts/Clients",token);
			if(detaiClientObject1 != null && detaiClientObject1.length() >0 ) {
				JsonObject detailJsonObject1 = (JsonObject) parser.parse(detaiClientObject1.toString());
				JsonElement clients=detailJsonObject1.get("value");
				if(clients != null){
					JsonArray jsonobjectArray = clients.getAsJsonArray();
					for(int i = 0 ; i < jsonobjectArray.size() ; i++){
						JsonObject json = jsonobjectArray.get(i).getAsJsonObject();
						String recordname = json.get("Email").getAsString();
						String id = json.get("Id").getAsString();
						String name = json.get("Name").getAsString();
						
						String secUrl = subDomainName + ".sf-api.com/sf/v3/Users("+ id +")/Security";
						String getSec = getConnectionStringFromUrl(secUrl,token);

						if(getSec != null && getSec.length() >0 ) {
							JsonObject getSecJsonObject = (JsonObject) parser.parse(getSec.toString());

							lastLogin=getSecJsonObject.get("LastWebAppLogin").getAsString();
							if(lastLogin.indexOf("1900-01-01")==-1){
								ArrayList userFileRecords = new ArrayList();
								String fileDetailsString = getFileDetails(token,id,subDomainName);
								if(fileDetailsString != null && fileDetailsString.length() >0 ){
									userFileRecords.add(fileDetailsString+"~!~"+name);
									fileDetails.put(recordname, userFileRecords);
								}
							}
						}
						if(lastLogin.indexOf("1900-01-01") >= 0)
							lastLogin="Never logged in";
						uRecords = recordname+"~!~"+lastLogin+"~!~"+id+"~!~"+name;
						userRecords.add(uRecords);
					}
				}
			}
			records.put("client", userRecords);
		}catch(Exception e){
			String stackTrace=EgInstallInfo.getStackTraceAsString(e);
			logToErrorFile("Error", entity, stackTrace);
		}
		// Built outside the try, so both "user" and "file" are present even when an exception cut
		// the work short.
		Hashtable finalData = new Hashtable();
		finalData.put("user", records);
		finalData.put("file", fileDetails);
		return finalData;
	}

	/**
	 * this method maps the email of each employee or client to its name
	 * @param token
	 * @param Url
	 * @param type - emp or client
	 * @return HashMap
	 */
	public HashMap getUserMap(String token,String Url,String type){
		// Maps Email to Name for type "emp" or "client", compared case-insensitively; any other
		// type leaves url empty, so the fetch returns null and the map stays empty. A repeated
		// email keeps the last name. Errors print a stack trace and return what was mapped so far.
		HashMap hashmap = new HashMap();
		String url="";
		try{
			ArrayList userRecords= new ArrayList();
			JsonParser parser=new JsonParser();
			String mailId="",id="";
			String finalLastLogin="";
			if(type.equalsIgnoreCase("emp"))
				url=Url+".sf-api.com/sf/v3/Accounts/Employees";
			else if(type.equalsIgnoreCase("client"))
				url=Url+".sf-api.com/sf/v3/Accounts/Clients";
			String detailObject = getConnectionStringFromUrl(url,token);
			if(detailObject != null && detailObject.length() >0 ) {
				JsonObject detailJsonObject = (JsonObject) parser.parse(detailObject.toString());
				JsonElement emps=detailJsonObject.get("value");
				if(emps != null){
					JsonArray jsonobjectArray = emps.getAsJsonArray();
					for(int i = 0 ; i < jsonobjectArray.size() ; i++){
						JsonObject json = jsonobjectArray.get(i).getAsJsonObject();
						mailId = json.get("Email").getAsString();
						id = json.get("Id").getAsString();
						
						String lastUrl = Url + ".sf-api.com/sf/v3/Users("+ id +")/Security";
						String lastLogin = getConnectionStringFromUrl(lastUrl,token);
						if(lastLogin != null && lastLogin.length() >0 ) {
							JsonObject lastLoginJsonObject = (JsonObject) parser.parse(lastLogin.toString());
							finalLastLogin=lastLoginJsonObject.get("LastWebAppLogin").getAsString();
						}
						if(finalLastLogin.indexOf("1900-01-01") >= 0)
							finalLastLogin="Never logged in";
						hashmap.put(mailId, json.get("Name").getAsString());
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return hashmap;
	}

	/**
	 * 
	 * @param token
	 * @param userId
	 * @param subDomainName
	 * @return String
	 */
	public String getFileDetails(String token,String userId,String subDomainName){
		// Returns
		// "FileCount~!~sizeMB~!~childName~!~childFileCount~!~ProgenyEditDate~!~childSizeKB~!~asyncOpCount~!~CreationDate".
		// Each child overwrites the string, so only the last readable child appears. The result is
		// "" when the home folder has no children or cannot be read.
		String homeObject = new String();
		try{
			JsonParser parser=new JsonParser();
			// $expand and $select limit the home-folder reply to the folder totals and these child
			// fields.
			String finalUrl = subDomainName + ".sf-api.com/sf/v3/Users("+ userId +")/HomeFolder?$expand=Children&$select=FileCount,FileSizeInKB,Children/Id,Children/FileSizeInKB,Children/FileCount,Children/ProgenyEditDate,Children/FileName,Children/CreationDate";
			String allFileobject  = getConnectionStringFromUrl(finalUrl,token);
			if(allFileobject != null && allFileobject.length() >0 ) {
				JsonObject jsonObject = (JsonObject) parser.parse(allFileobject.toString());
				String fileCount = jsonObject.get("FileCount").getAsString();
				String fileSize = jsonObject.get("FileSizeInKB").getAsString();
				// Converts kilobytes to megabytes by dividing by 1024, e.g. 2048 KB gives 2.0.
				double sizeInMb = Double.parseDouble(fileSize)/1024;
				String homeDetails = fileCount+"~!~"+sizeInMb;
				String fileName = "";
				String progerny = "";
				String creationDate = "";
				String sizeInKB = "";
				double directoryCount = 0.0;
				JsonElement children=jsonObject.get("Children");
				if(children!=null){
					JsonArray jsonArray = children.getAsJsonArray();
					for (int i = 0; i < jsonArray.size(); i++) {
						JsonObject json = jsonArray.get(i).getAsJsonObject();
						try{
							fileCount = json.get("FileCount").getAsString();
							fileName = json.get("FileName").getAsString();
							progerny = json.get("ProgenyEditDate").getAsString();
							creationDate = json.get("CreationDate").getAsString();
							sizeInKB = json.get("FileSizeInKB").getAsString();
							String folderId = json.get("Id").getAsString();
							// Counts the entries in AsyncOperations/GetByFolder's "value" array
							// for this child folder, reported as a double such as 3.0; when the
							// reply has no array the count from the previous child is kept.
							String direUrl = subDomainName + ".sf-api.com/sf/v3/AsyncOperations/GetByFolder("+ folderId +")";
							String dirObject  = getConnectionStringFromUrl(direUrl,token);
							if(dirObject != null && dirObject.length() >0 ) {
								JsonElement directoryObject1 = null;
								JsonObject directoryObject = (JsonObject) parser.parse(dirObject.toString());
								if(directoryObject != null) {
									directoryObject1   = directoryObject.get("value");
									if(directoryObject1 != null){
										JsonArray jsonArray1 = directoryObject1.getAsJsonArray();
										if(jsonArray1 != null)
											directoryCount = jsonArray1.size();
									}
								}
							}
							String direcDetails =  fileName+"~!~"+fileCount+"~!~"+progerny+"~!~"+sizeInKB+"~!~"+directoryCount+"~!~"+creationDate;
							homeObject = (homeDetails+"~!~"+direcDetails);
						}catch(Exception e){
							// children whose details cannot be read are skipped
						}
					}
				}
			}
		}catch(Exception e){
			String stackTrace=EgInstallInfo.getStackTraceAsString(e);
			logToErrorFile("Error", entity, stackTrace);
		}
		return homeObject;
	}

	/**
	 * 
	 * @param token
	 * @param significantPart
	 * @param map
	 * @return String
	 */
	public String accountDetails(String token,String significantPart,Hashtable map){
		// map is the "user" table from getUser; only its "emp" list size is read, as a double such
		// as 12.0. The result is
		// "PlanName~!~BaseUsers~!~employees~!~BaseDiskSpace~!~UsedStorMB~!~BaseBandwidth". If the
		// Accounts fetch returns nothing, the first two fields print as "null". Any exception
		// returns null.
		String acoutDetails = null;
		try{
			String planName = null;
			String baseUsers = null;
			String baseDiskSpace = "-";
			double baseBandwidth = 0.0;
			String usedSpace = "-";
			double totalEmployees = 0.0;
			String detaiClientObject = getConnectionStringFromUrl(significantPart + ".sf-api.com/sf/v3/Accounts" ,token);
			if(detaiClientObject != null && detaiClientObject.length() >0 ) {
				JsonObject detailJsonObject = (JsonObject) new JsonParser().parse(detaiClientObject.toString());
				planName = detailJsonObject.get("PlanName").getAsString();
				baseUsers = detailJsonObject.get("BaseUsers").getAsString();
				baseDiskSpace = detailJsonObject.get("BaseDiskSpace").getAsString();
				baseBandwidth = detailJsonObject.get("BaseBandwidth").getAsDouble();
				// A negative BaseBandwidth is reported as the fixed value -5.0, e.g. -1 becomes
				// -5.0.
				if(baseBandwidth < 0)	baseBandwidth = -5;
			}
			String detaiClientObject1 = getConnectionStringFromUrl(significantPart +".sf-api.com/sf/v3/Users/Info",token);
			if(detaiClientObject1 != null && detaiClientObject1.length() >0 ) {
				JsonObject detailJsonObject1 = (JsonObject) new JsonParser().parse(detaiClientObject1.toString());
				JsonElement plan=detailJsonObject1.get("PlanFeatures");
				// UsedStorMB is read only when PlanFeatures is present; otherwise the field stays
				// "-".
				if(plan!=null)
					usedSpace = plan.getAsJsonObject().get("UsedStorMB").getAsString();
			}
			if(map!= null && map.size() !=0){
				ArrayList records = (ArrayList)map.get("emp");
				if(records != null && records.size() !=0)		totalEmployees = records.size();
			}
			acoutDetails = planName+"~!~"+baseUsers+"~!~"+totalEmployees+"~!~"+baseDiskSpace+"~!~"+usedSpace+"~!~"+baseBandwidth;
		}catch(Exception e){
			String stackTrace=EgInstallInfo.getStackTraceAsString(e);
			logToErrorFile("Error", entity, stackTrace);
		}
		return acoutDetails;
	}

	/**
	 * Appends one "date severity from: message" line to configInfo.egAgentErrorFile, opening and
	 * closing the file on each call. Synchronization serializes calls on the same instance only. A
	 * null message is dropped. If the file cannot be opened, a note goes to stderr and the message
	 * is lost.
	 */
	public synchronized void logToErrorFile(String severity, String from, String message) {
		if (message == null) {
			return;
		}
		String fmsgDate = dateInfo.egetDate();
		PrintWriter out = null;
		try {
			out = new PrintWriter(new FileWriter(configInfo.egAgentErrorFile, true));
		} catch (Exception e) {
			System.err.println("Cannot open log file ");
			return;
		}
		String slogEntry = new String(fmsgDate + " " + severity + " " + from
				+ ": " + message);

		out.println(slogEntry);
		out.close();
		out = null;
	}
	/**
	 * Called from the finally block of every request method, so the shared fields are released
	 * before the next request reuses them. The reader is reset to null but the connection field is
	 * not, so a repeat call disconnects the same connection again.
	 */
	public void disconnect() {
		try {
			if(connection!=null)
				connection.disconnect();

			if(reader!=null){  
				try{reader.close();}catch(Exception e){}  
				reader=null;
			}
		} catch (Exception e) {
			logToErrorFile("Error", entity,"unable to close the connection for the sharefile device base class");
		}
	}
}
