/*
 * Holds the attributes of one profiled request as strings. Callers fill it one value at a time
 * through set, where a number picks the field, and "-" marks a value that is unknown. Some numbers
 * also fill other fields: the host value can be split into a gateway and a host, and the user
 * agent is parsed into device, OS and browser fields. SQL counts and times are parsed into
 * doubles, with -5 as the "no value" mark. externalDetails flattens database text onto one line,
 * and compareTo orders instances by elapsed time, largest first.
 */
package unnamed;

import com.eg.EgLangInfo;
import com.eg.apm.UserAgentUtil;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class Profiled implements Comparable {

	private String requestId;
	private String HostIp;
	private String siteId;
	private String SiteUrl;
	private String TimeElapsed;
	private String requestType;
	private String currentNode;
	private String siteName;
	private String TimeStamp;
	private String sThreadIdentifier;
	private String sessionId;
	private String devType;
	private String sTimeZone;
	private String urlRefferer;
	private String preProcessorTime;
	private String responseCode;
	private String urlRequestType;
	private String header;
	private String cookies;
	private String CallGraph;
	/**
	 * Starts as "-" and keeps it until externalDetails receives non-blank text.
	 */
	private String DBData = "-";
	private String threadGuid;
	private String businessContext;
	/**
	 * Parsed from set index 25; -5 means absent or unparseable, the same mark convertToDouble
	 * returns.
	 */
	private double sqlCalls;
	private double sqlTime;

	private String userName;

	private String userAgent;
	private String gatewayIp;
	private String exceptionName;
	private String deviceName;
	private String osName;
	private String browserName;

	private String browserVersion;

	/**
	 * Most fields start as "-", but preProcessorTime, responseCode, urlRequestType, header and
	 * cookies start as "". Since set never stores "", an empty value in those fields means the
	 * field was never set.
	 */
	public Profiled() {
		requestId = "-";
		HostIp = "-";
		siteId = "-";
		SiteUrl = "-";
		TimeElapsed = "-";
		requestType = "-";
		currentNode = "-";
		siteName = "-";
		TimeStamp = "-";
		sThreadIdentifier = "-";
		sessionId = "-";
		devType = "-";
		CallGraph = "-";
		sTimeZone = "-";
		urlRefferer = "-";
		preProcessorTime = "";
		responseCode = "";
		urlRequestType = "";
		header = "";
		cookies = "";
		threadGuid = "-";
		businessContext = "-";
		sqlCalls = -5;
		sqlTime = -5;
		userName = "-";
		userAgent = "-";
		gatewayIp = "-";
		exceptionName = "-";
		deviceName = "-";
		osName = "-";
		browserName = "-";
		browserVersion = "-";

	}

	/**
	 * str must not be null, because equals is called on it first. An empty value is stored as "-",
	 * so readers can always test for "-". Numbers with no case, such as 9 or anything above 26,
	 * change nothing.
	 */
	public void set(int number, String str) {

		if (str.equals(""))
			str = "-";

		switch (number) {
			case 0: {
				// Each case logs the incoming value only when DTMProfilerHelper.debugFlag is 4 or
				// more.
				if (DTMProfilerHelper.debugFlag >= 4)
					System.out.println("Profiled:request guid = " + str);
				this.requestId = str;
				break;
			}
			case 1: {
				if (DTMProfilerHelper.debugFlag >= 4)
					System.out.println("Profiled:host ip = " + str);
				this.HostIp = str;
				// value may come as "gatewayIp&hostIp"
				int idx = this.HostIp.indexOf("&");
				// Only the first "&" splits the value: "a&b&c" gives gateway "a" and host "b&c".
				// With no "&", gatewayIp keeps its earlier value.
				if (idx > -1) {
					this.gatewayIp = this.HostIp.substring(0, idx);
					this.HostIp = this.HostIp.substring(idx + 1);
				}
				break;
			}
			case 2: {
				if (DTMProfilerHelper.debugFlag >= 4)
					System.out.println("Profiled:site Id = " + str);
				this.siteId = str;
				break;
			}
			case 3: {
				if (DTMProfilerHelper.debugFlag >= 4)
					System.out.println("Profiled:site url = " + str);
				this.SiteUrl = str;
				break;
			}
			case 4: {
				if (DTMProfilerHelper.debugFlag >= 4)
					System.out.println("Profiled:Time Elapsed = " + str);
				this.TimeElapsed = str;
				break;
			}
			case 5: {
				if (DTMProfilerHelper.debugFlag >= 4)
					System.out.println("Profiled:Request Type = " + str);
				this.requestType = str;
				break;
			}
			case 6: {
				if (DTMProfilerHelper.debugFlag >= 4)
					System.out.println("Profiled:current node = " + str);
				this.currentNode = str;
				break;
			}
			case 7: {
				if (DTMProfilerHelper.debugFlag >= 4)
					System.out.println("Profiled:site/application Name = " + str);
				this.siteName = str;
				break;
			}
			case 8: {
				if (DTMProfilerHelper.debugFlag >= 4)
					System.out.println("Profiled:Time stamp = " + str);
				this.TimeStamp = str;
				break;
			}
			case 10: {
				if (DTMProfilerHelper.debugFlag >= 4)
					System.out.println("Profiled:Dev Type = " + str);
				this.devType = str;
				break;
			}
			case 11: {
				if (DTMProfilerHelper.debugFlag >= 4)
					System.out.println("Profiled:TimeZone = " + str);
				this.sTimeZone = str;
				break;
			}
			case 12: {
				if (DTMProfilerHelper.debugFlag >= 4)
					System.out.println("Profiled:Session Id = " + str);
				this.sessionId = str;
				break;
			}
			case 13: {
				if (DTMProfilerHelper.debugFlag >= 4)
					System.out.println("Profiled:Thread Identifier = " + str);
				this.sThreadIdentifier = str;
				break;
			}
			case 14: {
				if (DTMProfilerHelper.debugFlag >= 4)
					System.out.println("Profiled:url refferer = " + str);
				this.urlRefferer = str;
				break;
			}
			case 15: {
				if (DTMProfilerHelper.debugFlag >= 4)
					System.out.println("Profiled:pre-processor time = " + str);
				this.preProcessorTime = str;
				break;
			}
			case 16: {
				if (DTMProfilerHelper.debugFlag >= 4)
					System.out.println("Profiled:responseCode = " + str);
				this.responseCode = str;
				break;
			}
			case 17: {
				if (DTMProfilerHelper.debugFlag >= 4)
					System.out.println("Profiled:urlRequestType = " + str);
				this.urlRequestType = str;
				break;
			}
			case 18: {
				if (DTMProfilerHelper.debugFlag >= 4)
					System.out.println("Profiled:Thread GUID = " + str);
				this.threadGuid = str;
				break;
			}
			case 19: {
				if (DTMProfilerHelper.debugFlag >= 4)
					System.out.println("Profiled:header = " + str);
				this.header = str;
				break;
			}
			case 20: {
				if (DTMProfilerHelper.debugFlag >= 4)
					System.out.println("Profiled:cookies = " + str);
				this.cookies = str;
				break;
			}
			case 21: {
				if (DTMProfilerHelper.debugFlag >= 4)
					System.out.println("Profiled:business context = " + str);
				this.businessContext = str;
				break;
			}
			case 22: {
				if (DTMProfilerHelper.debugFlag >= 4)
					System.out.println("Profiled:userName = " + str);
				this.userName = str;
				break;
			}

			case 23: {
				if (DTMProfilerHelper.debugFlag >= 4)
					System.out.println("Profiled:exceptionName = " + str);
				this.exceptionName = str;
				break;
			}
			case 24: {
				if (DTMProfilerHelper.debugFlag >= 4)
					System.out.println("Profiled:User agent = " + str);
				this.userAgent = str;
				// An empty input has already become "-" at this point, which is not blank, so "-"
				// is still passed to UserAgentUtil. If a key is absent from the returned table,
				// Hashtable.get gives null, so that field becomes null rather than "-".
				if (this.userAgent != null && this.userAgent.trim().length() > 0) {
					Hashtable browserDetails = UserAgentUtil.getUserAgentDetails(this.userAgent);
					this.deviceName = (String) browserDetails.get("DEVICE");
					this.osName = (String) browserDetails.get("OS");
					this.browserName = (String) browserDetails.get("BROWSER");
					this.browserVersion = (String) browserDetails.get("Browser_version");
				}
				break;
			}
			case 25: {
				if (DTMProfilerHelper.debugFlag >= 4)
					System.out.println("Profiled:sql calls = " + str);
				// "-", which also stands for an empty input, and text that fails to parse both
				// yield -5.
				this.sqlCalls = convertToDouble(str);
				break;
			}
			case 26: {
				if (DTMProfilerHelper.debugFlag >= 4)
					System.out.println("Profiled:sql time = " + str);
				this.sqlTime = convertToDouble(str);

				break;
			}

		}
	}

	/**
	 * Returns -5 for null or "-" input and for any exception thrown by EgLangInfo.getDoubleValue.
	 * Otherwise it returns the parsed number, so "42" gives 42.0.
	 */
	private double convertToDouble(String str) {
		double val = -5;
		try {
			if (str != null && str.trim().equals("-") == false)
				val = EgLangInfo.getDoubleValue(str);
		} catch (Exception ex) {
			val = -5;
		}

		return val;
	}

	/**
	 * The graph is stored as given, with no "-" substitution, so null can be stored. getCallStack
	 * returns this value.
	 */
	public void setCallGraph(String CallGraph) {
		this.CallGraph = CallGraph;
	}

	/**
	 * detailData must not be null. Blank text returns early and leaves DBData as it was, either
	 * "-" or an earlier query.
	 */
	public void externalDetails(String detailData) {
		if (detailData.trim().length() == 0)
			return;
		DBData = getProperDbQuery(detailData);
	}

	// Collapses line breaks and tabs into single spaces and turns N'...' literals into '...'
	private String getProperDbQuery(String dbMsg) {

		// Each line and each tab segment is trimmed and followed by this space, so the result
		// always ends with one trailing space when any text remains.
		char REPLACE_CHAR = ' ';
		String LOOKING_FOR = ",N'";
		String REPLACEMENT = ",'";
		String str = "";

		StringTokenizer enter_tokens = new StringTokenizer(dbMsg, "\n");
		// Returns "-" only when the text holds no characters other than newlines.
		if (enter_tokens.countTokens() < 1)
			return ("-");

		StringBuffer enterBuf = new StringBuffer();
		while (enter_tokens.hasMoreTokens()) {
			str = enter_tokens.nextToken();
			// Blank lines are dropped, so "SELECT a\n\n  FROM t" becomes "SELECT a FROM t ".
			if (str == null || str.trim().length() < 1)
				continue;
			enterBuf.append(str.trim());
			enterBuf.append(REPLACE_CHAR);
		}

		dbMsg = enterBuf.toString();

		// Runs on the joined text from the newline pass. Tabs inside a line become single spaces,
		// and a tab next to a space leaves one space because each piece is trimmed first.
		StringTokenizer tab_tokens = new StringTokenizer(dbMsg, "\t");
		StringBuffer tabBuf = new StringBuffer();
		while (tab_tokens.hasMoreTokens()) {
			str = tab_tokens.nextToken();
			if (str == null || str.trim().length() < 1)
				continue;
			tabBuf.append(str.trim());
			tabBuf.append(REPLACE_CHAR);
		}

		String strReturn = tabBuf.toString();

		// The pattern holds no regex metacharacters, so replaceAll works as a literal replace. For
		// example, "f(1,N'x')" becomes "f(1,'x')". An N' that does not follow a comma is kept.
		if (strReturn.indexOf(LOOKING_FOR) != -1)
			strReturn = strReturn.replaceAll(LOOKING_FOR, REPLACEMENT);

		return (strReturn);
	}

	public String getRequestId() {
		return requestId;
	}

	public String getHostIp() {
		return HostIp;
	}

	public String getSiteId() {
		return siteId;
	}

	public String getSiteUrl() {
		return SiteUrl;
	}

	public String getTimeElapsed() {
		return TimeElapsed;
	}

	public String getRequestType() {
		return requestType;
	}

	public String getCurrentNode() {
		return currentNode;
	}

	public String getSiteName() {
		return siteName;
	}

	public String getTimeStamp() {
		return TimeStamp;
	}

	public String getDevType() {
		return devType;
	}

	public String getTimeZone() {
		return sTimeZone;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getsThreadIdentifier() {
		return sThreadIdentifier;
	}

	public String getUrlRefferer() {
		return urlRefferer;
	}

	public String getPreProcessorTime() {
		return preProcessorTime;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public String getUrlRequestType() {
		return urlRequestType;
	}

	public String getThreadGuid() {
		return threadGuid;
	}

	public String getBusinessContext() {
		return businessContext;
	}

	public String getHeader() {
		return header;
	}

	public String getCookies() {
		return cookies;
	}

	public String getDBData() {
		return DBData;
	}

	public String getCallStack() {
		return CallGraph;
	}

	public double getSqlCalls() {
		return sqlCalls;
	}

	public double getSqlTime() {
		return sqlTime;
	}

	public String getUserName() {
		return userName;
	}

	public String getBrowserName() {
		return this.browserName;
	}

	public String getBrowserVersion() {
		return this.browserVersion;
	}

	public String getOsName() {
		return this.osName;
	}

	public String getDeviceName() {
		return this.deviceName;
	}

	public String getGatewayIP() {
		return this.gatewayIp;
	}

	public String getExceptionName() {
		return this.exceptionName;
	}

	public String getUserAgent() {
		return this.userAgent;
	}

	/**
	 * Prints only the URL, the request type and the elapsed time.
	 */
	public void printTimeElapsedNDGuid() {
		System.out.println("[Profiled] SiteUrl -" + SiteUrl + " requestType - " + requestType + " TimeElapsed - "
				+ TimeElapsed);
	}

	/**
	 * Sorts descending by elapsed time: this=120, other=300 gives a positive result, so this sorts
	 * after other. Values are read through convertToDouble, so "-" or an unparseable value counts
	 * as -5.
	 */
	public int compareTo(Object o) {
		// o must be a Profiled, or the cast throws ClassCastException. The other object's time is
		// the first argument, which reverses the natural order.
		return Double.compare(convertToDouble(((Profiled) o).getTimeElapsed()),
				convertToDouble(TimeElapsed));
	}
}
