/*
 * Base for the SBO tests. The constructor reads credential, proxy and limit parameters into
 * fields, builds an eGRunAS command prefix and, while O365Util.isFrstRunIE is set, runs
 * UpdateIEProxySettings.ps1. processSkypeUserSession names a thread per reportingName and asks
 * runTestNow whether enough time has passed. If it has, it builds the SBOUsrSession.ps1 command
 * and starts an EXOThread for it. runTestNow keeps last-run times in static tables keyed by thread
 * name, so all instances with the same reportingName share one schedule.
 */
package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.Hashtable;

public class SBOBaseTest extends GenericTest {

	O365Util Outils = O365Util.getInstance();
	EgUtilities egUtil = EgUtilities.createInstance();

	/**
	 * Each of these stays an empty string when its parameter is missing or blank; only a missing
	 * user name or password is logged.
	 */
	String SBOUserName = "";
	String SBOPwd = "";
	String proxyUsr = "";
	String proxyPass = "";
	String domainUser = "";
	String domainPwd = "";
	String domainName = "";
	String proxyHst = "";
	String proxyPrt = "";
	String longCalsLimit = "";
	String overRidePwslUri = "";
	String runAs;

	/**
	 * exoFlag is one static object used as the lock in runTestNow, and the two tables map thread
	 * names to the last run time and to a first-run marker across all instances.
	 */
	private static String exoFlag = new String("content");
	private static Hashtable htLastTime = new Hashtable();
	private static Hashtable htfirstTime = new Hashtable();
	static Hashtable ThrdisAliveStats = new Hashtable();
	boolean exofirstTime = true;

	String scriptpath;
	String thrdName;
	String egInstallPath = EgInstallInfo.getInstallDir();
	long timPeriodinMin;

	public SBOBaseTest(final String args[]) {
		super(args);
		setMeasureCount(measureCount);

		String SBOUserNameParam = getValueForParam("O365_User_Name");

		if (SBOUserNameParam != null && SBOUserNameParam.trim().length() > 0) {
			SBOUserName = SBOUserNameParam;
		} else {
			logToErrorFile("ERROR", entity, "Please configure Skype user name in test config page");
		}

		String SBOPwdParam = getValueForParam("O365_Password");
		if (SBOPwdParam != null && SBOPwdParam.trim().length() > 0) {
			SBOPwd = SBOPwdParam;
		} else {
			logToErrorFile("ERROR", entity, "Please configure Skype password in test config page");
		}

		String proxyUserParam = getValueForParam("Proxy_User_Name");
		if (proxyUserParam != null && proxyUserParam.trim().length() > 0) {
			proxyUsr = proxyUserParam;
		}

		String proxyPasswordParam = getValueForParam("Proxy_Password");
		if (proxyPasswordParam != null && proxyPasswordParam.trim().length() > 0) {
			proxyPass = proxyPasswordParam;
		}

		String domainUserParam = getValueForParam("Domain_User_Name");
		if (domainUserParam != null && domainUserParam.trim().length() > 0) {
			domainUser = domainUserParam;
		}

		String domainPasswordParam = getValueForParam("Domain_Password");
		if (domainPasswordParam != null && domainPasswordParam.trim().length() > 0) {
			domainPwd = domainPasswordParam;
		}

		String domainNameParam = getValueForParam("Domain_Name");
		if (domainNameParam != null && domainNameParam.trim().length() > 0) {
			domainName = domainNameParam;
		}

		String proxyHstParam = getValueForParam("Proxy_Host");
		if (proxyHstParam != null && proxyHstParam.trim().length() > 0) {
			proxyHst = proxyHstParam;
		}

		String proxyPrtParam = getValueForParam("Proxy_Port");
		if (proxyPrtParam != null && proxyPrtParam.trim().length() > 0) {
			proxyPrt = proxyPrtParam;
		}

		String longCalsLmtParam = getValueForParam("Long_Calls_Limit_(In_Mins)");
		if (longCalsLmtParam != null && longCalsLmtParam.trim().length() > 0) {
			longCalsLimit = longCalsLmtParam;
		}

		String overRideUri = getValueForParam("OverRide_uri");
		if (overRideUri != null && overRideUri.trim().length() > 0) {
			overRidePwslUri = overRideUri;
		}

		// domainPwd passes through EgCrypt.oldencrypt before it is placed in the runAs command;
		// this prefix is used only when all three domain fields are set and none is "none".
		runAs = EgInstallInfo.getInstallDir() + "/bin/eGRunAS.exe " + domainUser + " " + EgCrypt.oldencrypt(domainPwd) + " " + domainName + " " + "powershell";
		if (O365Util.isFrstRunIE) {
			// With no proxy configured the argument is just ":".
			String updateProxy = EgInstallInfo.getInstallDir() + "/lib/UpdateIEProxySettings.ps1" + " " + proxyHst + ":" + proxyPrt;
			String updateProxy_Cmd = "powershell.exe \"" + updateProxy;
			if (domainUser.length() > 0 && domainPwd.length() > 0 && domainName.length() > 0 && !domainUser.equalsIgnoreCase("none") && !domainPwd.equalsIgnoreCase("none") && !domainName.equalsIgnoreCase("none")) {
				updateProxy_Cmd = runAs + " " + "\"-file " + updateProxy + "\"";
			}
			egUtil.getExecOutputLinesFromeGRunas(updateProxy_Cmd);
			// Cleared after one run, so later instances skip the proxy update.
			O365Util.isFrstRunIE = false;
		}
	}

	public void processSkypeUserSession() {
		// thrdName must be set before runTestNow, which uses it as the table key; runTestNow also
		// fills timPeriodinMin, which the script path below embeds.
		thrdName = "SkypeUsrSession_" + reportingName;

		if (runTestNow()) {
			scriptpath = EgInstallInfo.getInstallDir() + "\\lib\\SBOUsrSession.ps1\" " + SBOUserName + " " + O365Util.O365Encrypt(SBOPwd) + " " + proxyUsr + "#" + O365Util.O365Encrypt(proxyPass) + "#" + proxyHst + ":" + proxyPrt + " " + reportingName + "#" + timPeriodinMin + " " + overRidePwslUri;
			if (EgMainAgent.isPSSignedScriptEnabled) {
				scriptpath = EgInstallInfo.getInstallDir() + "/bin/PSSignedScripts/lib/SBOUsrSession.ps1\" " + SBOUserName + " " + O365Util.O365Encrypt(SBOPwd) + " " + proxyUsr + "#" + O365Util.O365Encrypt(proxyPass) + "#" + proxyHst + ":" + proxyPrt + " " + reportingName + "#" + timPeriodinMin + " " + overRidePwslUri;
			}
			String connection_Cmd = "powershell.exe \"" + scriptpath;

			// This is the same three-field check as in the constructor; when it passes, the script
			// runs through eGRunAS with -file instead of plain powershell.exe.
			if (domainUser.length() > 0 && domainPwd.length() > 0 && domainName.length() > 0 && !domainUser.equalsIgnoreCase("none") && !domainPwd.equalsIgnoreCase("none") && !domainName.equalsIgnoreCase("none")) {
				connection_Cmd = runAs + " " + "\"-file " + scriptpath + "\"";
			}
			try {
				// Locking on the interned name gives one lock per reportingName across instances;
				// the thread starts only when getThreadStatus(thrdName) returns true.
				synchronized (thrdName.intern()) {
					EXOThread sboThread = new EXOThread(connection_Cmd, thrdName);
					if (sboThread.getThreadStatus(thrdName)) {
						sboThread.setName(thrdName);
						sboThread.start();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				logToErrorFile("ERROR", entity, "Error Occured in SBOBaseTest -[processSkypeUserSession]");
			}
		}
	}

	public boolean runTestNow() {

		Long storedExecTime = null;
		Boolean firstTime = null;
		// measurePeriod converted to whole minutes, e.g. 300000 gives 5.
		timPeriodinMin = (int) (measurePeriod / 1000 / 60);
		synchronized (exoFlag) {
			long currentTime = System.currentTimeMillis();

			try {
				storedExecTime = (Long) htLastTime.get(thrdName);
				firstTime = (Boolean) htfirstTime.get(thrdName);
			} catch (Exception e) {
				e.printStackTrace();
				logToErrorFile("ERROR", entity, "Error Occured in reportingHostTime");
			}
			long lastExectime = 0;
			if (storedExecTime != null) {
				lastExectime = storedExecTime;
			}
			// exofirstTime belongs to the instance but is overwritten from the shared table
			// whenever an entry exists, so a second instance with the same thread name is not
			// treated as a first run.
			if (firstTime != null) {
				exofirstTime = firstTime;
			}

			long timeDifference = currentTime - lastExectime;

			// The first run returns true at once, recording the time and setting the shared marker
			// to false.
			if (exofirstTime) {
				htLastTime.put(thrdName, new Long(currentTime));
				htfirstTime.put(thrdName, new Boolean(false));
				return true;
			}

			// Later runs wait for 90% of the period: with measurePeriod 300000, at least 270000 ms
			// must have passed since the stored time, which is then refreshed.
			if ((timeDifference >= 0.90 * measurePeriod)) {
				htLastTime.put(thrdName, new Long(currentTime));
				return true;
			} else {
				return false;
			}

		}
	}

}
