/*
 * Gathers fourteen numeric measures and four lists of per-item detail values by running a
 * PowerShell script and parsing the tagged lines it prints. The constructor reads the account,
 * proxy and optional domain-account parameters into fields and builds a launcher prefix once. Each
 * computeMeasures call resolves the domain if it is still unknown, reads a date from an ini file,
 * builds the script command, runs it directly or through the launcher, and hands the parsed values
 * to addNewMeasure. The script echoes a date back, and that date is written to the ini file for
 * the next call to send.
 */
package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The resolved domain is kept in a field between calls, so the domain lookup runs again only while
 * earlier attempts have returned an empty result.
 */
public class MTMVideoStreamsTest extends GenericTest {
	
	EgUtilities egUtil = EgUtilities.createInstance();
	O365Util util = O365Util.getInstance();
	
	//Arguements from configParams..
		String O365_domain="";
	    /**
	     * Optional values default to empty strings, so a missing parameter is passed to the script
	     * as an empty argument instead of null.
	     */
	    String O365_user="";
	    String password="";
	    String proxyUsr="";
	    String proxyPass="";
	    String domainUser="";
	    String domainPwd="";
	    String domainName="";
	    String proxyHst="";
	    String proxyPrt="";
	    String runAs;
	    /**
	     * Built after the superclass constructor has run, so it uses the reportingName value set
	     * by then; it holds the date read before and written after each run.
	     */
	    String readDataFile=EgInstallInfo.getInstallDir() + "/agent/MTM/"+reportingName+"/MTMDataFile.ini";
		/**
		 * Holds the four detail lists under descriptive keys; a new map replaces this one on every
		 * run that gets past the domain check.
		 */
		HashMap hshmap;
		/**
		 * Passed to the script after the date with a '#' separator, giving for example
		 * "<date>#false" when the flag is not set.
		 */
		boolean isteamsenabled = false;
		
	/**
	 * Each optional parameter below overrides its empty default only when it is non-null and
	 * contains something other than whitespace.
	 */
	public MTMVideoStreamsTest(String[] configParams) {
		super(configParams);
		setMeasureCount(measureCount);
		isNewDynamicInfoTest = true;
		needAgentlessDD = true;
		O365_domain=""; 
		O365_user=getValueForParam("O365_User_Name");
	    password=getValueForParam("O365_Password");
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
	    String proxyHostParam = getValueForParam("Proxy_Host");
	    if (proxyHostParam != null && proxyHostParam.trim().length() > 0) {
	    	proxyHst = proxyHostParam;
	    }
	    String proxyPortParam = getValueForParam("Proxy_Port");
	    if (proxyPortParam != null && proxyPortParam.trim().length() > 0) {
	    	proxyPrt = proxyPortParam;
	    }
	    // The flag is true only for the first server-type literal, compared ignoring case; the
	    // second literal and every other value leave it false.
	    String serverType = getValueForParam("server_type_name");
		if (serverType.equalsIgnoreCase("Microsoft_Teams")) {
			isteamsenabled = true;
		}
	    if (serverType.equalsIgnoreCase("MS_Skype_Online")) {
	    	isteamsenabled = false;
		}
	    // The prefix is assembled from the domain fields even when they are empty; it is used only
	    // when all three are set and none is "none".
	    runAs = EgInstallInfo.getInstallDir() + "/bin/eGRunAS.exe " + domainUser + " " + EgCrypt.oldencrypt(domainPwd) + " " + domainName + " powershell";
	    
	}

	@Override
	public void computeMeasures(Hashtable hashtable) {
		ArrayList<Double> measures;
        try {
            // The domain lookup happens lazily on the first call and is skipped once the field
            // holds a non-empty value.
            if (O365_domain == null || O365_domain.equals("")) {
                O365_domain = util.getInitialDomain(O365_user, password, domainUser, domainPwd, domainName, proxyUsr, proxyPass, proxyHst, proxyPrt);
                // An empty domain means the lookup failed, so the method returns without measures
                // and the next call retries the lookup.
                if (O365_domain.length() == 0) {
                	logToErrorFile("ERROR", entity, "MTMVideoStreamsTest - Please check the o365 credentials");
                    return;
                }
            }
            // This date, stored under "MTMAPIReport" for this entity, tells the script which day
            // to report on.
            String ReadedDate = util.readDatefromDataIniFile(readDataFile, entity, "MTMAPIReport");
            // The arguments are separated by spaces: script path, user, encoded password,
            // "date#flag", "proxyUser#encodedProxyPassword" and "host:port". With no proxy host or
            // port, the last argument is ":".
            String command = EgInstallInfo.getInstallDir() + "\\lib\\MTMVideoStrems.ps1" + " " + O365_user + " " + O365Util.O365Encrypt(password) + " " + ReadedDate + "#" + isteamsenabled + " " + proxyUsr + "#" + O365Util.O365Encrypt(proxyPass) + " " + proxyHst + ":" + proxyPrt;
            // With signed scripts enabled, only the script location changes; the arguments match
            // the unsigned form.
            if (EgMainAgent.isPSSignedScriptEnabled) {
                command = EgInstallInfo.getInstallDir() + "/bin/PSSignedScripts/lib/MTMVideoStrems.ps1" + " " + O365_user + " " + O365Util.O365Encrypt(password) + " " + ReadedDate + "#" + isteamsenabled + " " + proxyUsr + "#" + O365Util.O365Encrypt(proxyPass) + " " + proxyHst + ":" + proxyPrt;
            }
            // By default the script is started directly with powershell.exe under the agent's
            // account.
            String execCommand = "powershell.exe \"" + command;
            // The launcher prefix with "-file" is used only if every domain value is non-empty and
            // none equals "none" ignoring case; otherwise the direct form stays.
            if (domainUser.length() > 0 && domainPwd.length() > 0 && domainName.length() > 0 && !domainUser.equalsIgnoreCase("none") && !domainPwd.equalsIgnoreCase("none") && !domainName.equalsIgnoreCase("none")) {
                execCommand = runAs + " " + "\"-file " + command + "\"";
            }
            // Index 0 of the result is read as output lines and index 1 as error lines; any other
            // size skips parsing, so no measures are reported for that call.
            ArrayList outputLines = egUtil.getExecOutputLinesFromeGRunas(execCommand);
            // Each measure starts at -5.0 and keeps it unless a measures line with exactly
            // fourteen tokens is parsed, so an empty script output yields fourteen values of -5.0.
            double ddVideoPoorDueToVideoPostFecplrCount = -5.0;
            double ddVideoPoorDueToVideoLocalFrameLossPercentageAvgCount = -5.0;
            double ddVideoPoorDueToVideoFrameRateAvgCount = -5.0;
            double ddVideoPoorStreamCount = -5.0;
            double ddVideoPoorDueToVideoPostFecplrCount1 = -5.0;
            double ddVideoPoorDueToVideoLocalFrameLossPercentageAvgCount1 = -5.0;
            double ddVideoPoorDueToVideoFrameRateAvgCount1 = -5.0;
            double ddVideoPoorStreamCount1 = -5.0;

            // The third group repeats the same four kinds of value as the first two.
            double ddVideoPoorDueToVideoPostFecplrCount2 = -5.0;
            double ddVideoPoorDueToVideoLocalFrameLossPercentageAvgCount2 = -5.0;
            double ddVideoPoorDueToVideoFrameRateAvgCount2 = -5.0;
            double ddVideoPoorStreamCount2 = -5.0;

            // The fourth group carries only two values, which brings the total to fourteen: four
            // groups of four would make sixteen, and this group has two.
            double ddVideoPoorDueToVideoPostFecplrCount3 = -5.0;
            double ddVideoPoorDueToVideoLocalFrameLossPercentageAvgCount3 = -5.0;
            // A new map each run keeps detail lists from an earlier call from carrying over.
            hshmap = new HashMap();

            measures = new ArrayList<Double>();
            ArrayList<String> ddVideoPoorVideoPostFecplrCounts = new ArrayList<String>();
            ArrayList<String> ddVideoLocalFrameLossCounts = new ArrayList<String>();
            ArrayList<String> ddVideoFrameRateAvgCounts = new ArrayList<String>();
            ArrayList<String> ddVideoStreamCounts = new ArrayList<String>();
            if (outputLines != null && outputLines.size() == 2) {
                ArrayList errorLines = (ArrayList)outputLines.get(1);
                // Error lines are only logged; the standard output is still parsed.
                if (errorLines != null && errorLines.size() > 0) {
                	logToErrorFile("ERROR", entity, "[MTMVideoStreamTest]: Error occured in powershell script" + errorLines);
                }
                ArrayList lines = (ArrayList)outputLines.get(0);
                // With empty output, the loop does nothing and all measures stay at -5.0.
                if (lines == null || lines.size() == 0) {
                	logToErrorFile("ERROR", entity, "[MTMVideoStreamTest]: No Connectivity checks details found");
                }
                String key = "";
                String value = "";
                // Each line is routed by its prefix; because every prefix ends in '#', a line can
                // match only one branch, and lines matching none are dropped.
                for (String line : (ArrayList<String>) lines) {
                    String RDate;
                    if (line.startsWith("thereIs No Data on#")) {
                        RDate = line.substring("thereIs No Data on#".length()).trim();
                        logToErrorFile("INFO", entity, " No Reports Found On the >>" + RDate);
                        continue;
                    }
                    // The echoed date is saved back under the same key, becoming the date read at
                    // the start of the next call.
                    if (line.startsWith("ReadedDate for the Date#")) {
                        RDate = line.substring("ReadedDate for the Date#".length()).trim();
                        logToErrorFile("INFO", entity, "Showing Reports On the >>" + RDate);
                        util.writeToFile(readDataFile, "MTMAPIReport", entity, RDate);
                        continue;
                    }
                    // Detail lines are collected in output order; each matching line adds one
                    // string to its list.
                    if (line.startsWith("ddVideoPoorDueToVideoPostFecplrCount#")) {
                        RDate = line.substring("ddVideoPoorDueToVideoPostFecplrCount#".length()).trim();
                        ddVideoPoorVideoPostFecplrCounts.add(RDate);
                        continue;
                    }
                    if (line.startsWith("ddVideoPoorDueToVideoLocalFrameLossPercentageAvgCount#")) {
                        RDate = line.substring("ddVideoPoorDueToVideoLocalFrameLossPercentageAvgCount#".length()).trim();
                        ddVideoLocalFrameLossCounts.add(RDate);
                        continue;
                    }
                    if (line.startsWith("ddVideoPoorDueToVideoFrameRateAvgCount#")) {
                        RDate = line.substring("ddVideoPoorDueToVideoFrameRateAvgCount#".length()).trim();
                        ddVideoFrameRateAvgCounts.add(RDate);
                        continue;
                    }
                    if (line.startsWith("ddVideoPoorStreamCount#")) {
                        RDate = line.substring("ddVideoPoorStreamCount#".length()).trim();
                        ddVideoStreamCounts.add(RDate);
                        continue;
                    }
                    if (!line.startsWith("measures##")) continue;
                    RDate = line.substring("measures##".length()).trim();
                    StringTokenizer st = new StringTokenizer(RDate, "~");
                    // StringTokenizer skips empty fields, so one empty field between two '~'
                    // leaves 13 tokens and the line is ignored. If several lines have fourteen
                    // tokens, the last one's values are reported.
                    if (st.countTokens() != 14) continue;
                    // The tokens are read strictly in order: groups with no suffix, then suffix 1
                    // and suffix 2, four values each, then the two values with suffix 3.
                    ddVideoPoorDueToVideoPostFecplrCount = util.toDouble(st.nextToken());
                    ddVideoPoorDueToVideoLocalFrameLossPercentageAvgCount = util.toDouble(st.nextToken());
                    ddVideoPoorDueToVideoFrameRateAvgCount = util.toDouble(st.nextToken());
                    ddVideoPoorStreamCount = util.toDouble(st.nextToken());

                    ddVideoPoorDueToVideoPostFecplrCount1 = util.toDouble(st.nextToken());
                    ddVideoPoorDueToVideoLocalFrameLossPercentageAvgCount1 = util.toDouble(st.nextToken());
                    ddVideoPoorDueToVideoFrameRateAvgCount1 = util.toDouble(st.nextToken());
                    ddVideoPoorStreamCount1 = util.toDouble(st.nextToken());

                    ddVideoPoorDueToVideoPostFecplrCount2 = util.toDouble(st.nextToken());
                    ddVideoPoorDueToVideoLocalFrameLossPercentageAvgCount2 = util.toDouble(st.nextToken());
                    ddVideoPoorDueToVideoFrameRateAvgCount2 = util.toDouble(st.nextToken());
                    ddVideoPoorStreamCount2 = util.toDouble(st.nextToken());

                    // The last two tokens fill only the post-FEC and local-frame-loss values of
                    // the fourth group.
                    ddVideoPoorDueToVideoPostFecplrCount3 = util.toDouble(st.nextToken());
                    ddVideoPoorDueToVideoLocalFrameLossPercentageAvgCount3 = util.toDouble(st.nextToken());
                }

                // The fourteen values are added in token order; their positions in this list are
                // what addNewMeasure receives.
                measures.add(ddVideoPoorDueToVideoPostFecplrCount);
                measures.add(ddVideoPoorDueToVideoLocalFrameLossPercentageAvgCount);
                measures.add(ddVideoPoorDueToVideoFrameRateAvgCount);
                measures.add(ddVideoPoorStreamCount);

                measures.add(ddVideoPoorDueToVideoPostFecplrCount1);
                measures.add(ddVideoPoorDueToVideoLocalFrameLossPercentageAvgCount1);
                measures.add(ddVideoPoorDueToVideoFrameRateAvgCount1);
                measures.add(ddVideoPoorStreamCount1);

                measures.add(ddVideoPoorDueToVideoPostFecplrCount2);
                measures.add(ddVideoPoorDueToVideoLocalFrameLossPercentageAvgCount2);
                measures.add(ddVideoPoorDueToVideoFrameRateAvgCount2);
                measures.add(ddVideoPoorStreamCount2);

                measures.add(ddVideoPoorDueToVideoPostFecplrCount3);
                measures.add(ddVideoPoorDueToVideoLocalFrameLossPercentageAvgCount3);
                // All four lists are stored even when empty, so every key exists after any parsed
                // run.
                hshmap.put("VideoPoorDueToVideoPostFecplr", ddVideoPoorVideoPostFecplrCounts);
                hshmap.put("VideoPoorDueToVideoLocalFrameLossPercentageAvg", ddVideoLocalFrameLossCounts);
                hshmap.put("VideoPoorDueToVideoFrameRateAvg", ddVideoFrameRateAvgCounts);
                hshmap.put("VideoPoorStreamCount", ddVideoStreamCounts);

                // Measures are added only inside the two-list branch, so a failed or malformed
                // script run adds nothing for this call.
                addNewMeasure(measures);
            }
        } catch (Exception e) {
        	// Any exception stops the run without adding measures; the exception text is appended
        	// to the logged message.
        	e.printStackTrace();
        	logToErrorFile("ERROR", entity, "Error Occured MTMVideoStreamTest" + e);
        }
		
	}

}
