/*
 * Gathers eight numeric measures and four lists of per-item detail values by running a PowerShell
 * script and parsing the tagged lines it prints. The constructor copies the account, proxy and
 * optional domain-account parameters into fields and builds a launcher prefix once.
 * computeMeasures then resolves the domain if it is not yet known, assembles the script command
 * from those fields and a date read from an ini file, runs it, and passes the parsed values to
 * addNewMeasure. The date forms a loop: it is read before each run and overwritten from the
 * script's output, so the next call sends whatever the script last echoed.
 */
package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The resolved domain lives in a field for the life of the instance, so the lookup in
 * computeMeasures repeats only until it first returns a non-empty value.
 */
public class MTMVBSSStrmsTest extends GenericTest {
	
			
			EgUtilities egUtil = EgUtilities.createInstance();
			O365Util util = O365Util.getInstance();
			/**
			 * These fields start as empty strings, so an optional parameter left blank reaches the
			 * command line as an empty argument rather than as null.
			 */
			String O365_domain="";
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
		     * Field initialisers run after the superclass constructor, so this path uses whatever
		     * reportingName holds once that constructor has finished.
		     */
		    String readDataFile=EgInstallInfo.getInstallDir() + "/agent/MTM/"+reportingName+"/MTMDataFile.ini";
			/**
			 * Detail lists keyed by short measure codes; a new map replaces this one on every run
			 * that gets past the domain check.
			 */
			HashMap hshmap;
			/**
			 * Sent to the script joined to the date by '#', so a run with the flag set sends, for
			 * example, "<date>#true".
			 */
			boolean isteamsenabled = false;
	/**
	 * Each optional parameter below is copied only when it is non-null and not blank, so a blank
	 * value keeps the empty-string default.
	 */
	public MTMVBSSStrmsTest(String[] configParams) {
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
	    // The flag becomes true only when the server type equals the first literal, ignoring case;
	    // any other value, including the second literal, leaves it false.
	    String serverType = getValueForParam("server_type_name");
		if (serverType.equalsIgnoreCase("Microsoft_Teams")) {
			isteamsenabled = true;
		}
	    if (serverType.equalsIgnoreCase("MS_Skype_Online")) {
	    	isteamsenabled = false;
		}
	    // The prefix is built even when the domain fields are empty; computeMeasures uses it only
	    // when all three domain values are set and none of them is "none".
	    runAs = EgInstallInfo.getInstallDir() + "/bin/eGRunAS.exe " + domainUser + " " + EgCrypt.oldencrypt(domainPwd) + " " + domainName + " powershell";
	    
	}
	
	@Override
	public void computeMeasures(Hashtable hashtable) {
		ArrayList<Double> measures;
        try {
            // The domain is looked up only while the field is empty, so after one successful call
            // later calls skip this network step.
            if (this.O365_domain == null || this.O365_domain.equals("")) {
                this.O365_domain = this.util.getInitialDomain(this.O365_user, this.password, this.domainUser, this.domainPwd, this.domainName, this.proxyUsr, this.proxyPass, this.proxyHst, this.proxyPrt);
                // An empty domain ends the run with no measures added; the field stays empty, so
                // the next call tries the lookup again.
                if (this.O365_domain.length() == 0) {
                	logToErrorFile("ERROR", entity, "MTMVBSSStrmsTest - Please check the o365 credentials");
                    return;
                }
            }
            // The date stored under the "MTMAPIReport" key for this entity is passed to the
            // script, which reports against it.
            String ReadedDate = this.util.readDatefromDataIniFile(this.readDataFile, entity, "MTMAPIReport");
            // The arguments are separated by spaces: script path, user, encoded password, date and
            // flag joined by '#', proxy user and encoded proxy password joined by '#', then host
            // and port joined by ':'. With no proxy set, the last argument is just ":".
            String command = EgInstallInfo.getInstallDir() + "\\lib\\MTMVBSSStrms.ps1" + " " + this.O365_user + " " + O365Util.O365Encrypt(this.password) + " " + ReadedDate + "#" + this.isteamsenabled + " " + this.proxyUsr + "#" + O365Util.O365Encrypt(this.proxyPass) + " " + this.proxyHst + ":" + this.proxyPrt;
            // When signed scripts are enabled, the signed copy of the same script is used, with
            // identical arguments.
            if (EgMainAgent.isPSSignedScriptEnabled) {
                command = EgInstallInfo.getInstallDir() + "/bin/PSSignedScripts/lib/MTMVBSSStrms.ps1" + " " + this.O365_user + " " + O365Util.O365Encrypt(this.password) + " " + ReadedDate + "#" + this.isteamsenabled + " " + this.proxyUsr + "#" + O365Util.O365Encrypt(this.proxyPass) + " " + this.proxyHst + ":" + this.proxyPrt;
            }
            // By default the script runs through powershell.exe under the agent's own account.
            String execCommand = "powershell.exe \"" + command;
            // All three domain values must be non-empty and none may be "none" (ignoring case);
            // only then is the script run through the launcher prefix built in the constructor.
            if (this.domainUser.length() > 0 && this.domainPwd.length() > 0 && this.domainName.length() > 0 && !this.domainUser.equalsIgnoreCase("none") && !this.domainPwd.equalsIgnoreCase("none") && !this.domainName.equalsIgnoreCase("none")) {
                execCommand = this.runAs + " " + "\"-file " + command + "\"";
            }
            // The code reads index 0 of the result as output lines and index 1 as error lines; a
            // result of any other size skips parsing and reports nothing.
            ArrayList outputLines = this.egUtil.getExecOutputLinesFromeGRunas(execCommand);
            // Each measure starts at -5.0 and keeps that value unless a well-formed measures line
            // is parsed, so a run whose script prints no such line still reports eight values of
            // -5.0.
            double ddVBSSPoorDueToVideoPostFecplrCount = -5.0;
            double ddVBSSPoorDueToVideoLocalFrameLossPercentageAvgCount = -5.0;
            double ddVBSSPoorDueToVideoFrameRateAvgCount = -5.0;
            double ddVBSSPoorStreamCount = -5.0;
            double ddVBSSPoorDueToVideoPostFecplrCount1 = -5.0;
            double ddVBSSPoorDueToVideoLocalFrameLossPercentageAvgCount1 = -5.0;
            double ddVBSSPoorDueToVideoFrameRateAvgCount1 = -5.0;
            double ddVBSSPoorStreamCount1 = -5.0;
            this.hshmap = new HashMap();
            measures = new ArrayList<Double>();
            ArrayList<String> ddVBSSPoorVideoPostFecplrCounts = new ArrayList<String>();
            ArrayList<String> ddVBSSLocalFrameLossCounts = new ArrayList<String>();
            ArrayList<String> ddVBSSFrameRateAvgCounts = new ArrayList<String>();
            ArrayList<String> ddVBSSStreamCounts = new ArrayList<String>();
            if (outputLines != null && outputLines.size() == 2) {
                ArrayList errorLines = (ArrayList)outputLines.get(1);
                // Error output is logged, but parsing of the normal output still goes ahead.
                if (errorLines != null && errorLines.size() > 0) {
                	logToErrorFile("ERROR", entity, " Error occured in powershell script" + errorLines);
                }
                ArrayList lines = (ArrayList)outputLines.get(0);
                if (lines == null || lines.size() == 0) {
                	logToErrorFile("ERROR", entity, " No  VBBS Streams details found");
                }
                // Lines are matched by prefix; each prefix ends in '#', so no prefix is the start
                // of another and each line matches at most one branch.
                for (String line : (ArrayList<String>) lines) {
                    String value;
                    if (line.startsWith("thereIs No Data on#")) {
                        value = line.substring("thereIs No Data on#".length()).trim();
                        logToErrorFile("INFO", entity, " No Reports Found On the >>" + value);
                        continue;
                    }
                    // The date echoed by the script is written back under the same key, so the
                    // next call sends this date.
                    if (line.startsWith("ReadedDate for the Date#")) {
                        value = line.substring("ReadedDate for the Date#".length()).trim();
                        logToErrorFile("INFO", entity, "Showing Reports On the >>" + value);
                        this.util.writeToFile(this.readDataFile, "MTMAPIReport", entity, value);
                        continue;
                    }
                    // Detail lines build up in output order, one list entry per line, and an empty
                    // value is kept as an empty string.
                    if (line.startsWith("ddVBSSPoorDueToVideoPostFecplrCount#")) {
                        value = line.substring("ddVBSSPoorDueToVideoPostFecplrCount#".length()).trim();
                        ddVBSSPoorVideoPostFecplrCounts.add(value);
                        continue;
                    }
                    if (line.startsWith("ddVBSSPoorDueToVideoLocalFrameLossPercentageAvgCount#")) {
                        value = line.substring("ddVBSSPoorDueToVideoLocalFrameLossPercentageAvgCount#".length()).trim();
                        ddVBSSLocalFrameLossCounts.add(value);
                        continue;
                    }
                    if (line.startsWith("ddVBSSPoorDueToVideoFrameRateAvgCount#")) {
                        value = line.substring("ddVBSSPoorDueToVideoFrameRateAvgCount#".length()).trim();
                        ddVBSSFrameRateAvgCounts.add(value);
                        continue;
                    }
                    if (line.startsWith("ddVBSSPoorStreamCount#")) {
                        value = line.substring("ddVBSSPoorStreamCount#".length()).trim();
                        ddVBSSStreamCounts.add(value);
                        continue;
                    }
                    // Lines matching no known prefix are ignored.
                    if (!line.startsWith("measures##")) continue;
                    value = line.substring("measures##".length()).trim();
                    StringTokenizer st = new StringTokenizer(value, "~");
                    // StringTokenizer drops empty fields, so "1~2~~4~5~6~7~8" counts 7 tokens and
                    // the whole line is ignored. When several valid lines appear, the last one
                    // wins.
                    if (st.countTokens() != 8) continue;
                    // The token order is fixed: four values for the first group, then the same
                    // four kinds for the second group, suffixed 1.
                    ddVBSSPoorDueToVideoPostFecplrCount = this.util.toDouble(st.nextToken());
                    ddVBSSPoorDueToVideoLocalFrameLossPercentageAvgCount = this.util.toDouble(st.nextToken());
                    ddVBSSPoorDueToVideoFrameRateAvgCount = this.util.toDouble(st.nextToken());
                    ddVBSSPoorStreamCount = this.util.toDouble(st.nextToken());
                    ddVBSSPoorDueToVideoPostFecplrCount1 = this.util.toDouble(st.nextToken());
                    ddVBSSPoorDueToVideoLocalFrameLossPercentageAvgCount1 = this.util.toDouble(st.nextToken());
                    ddVBSSPoorDueToVideoFrameRateAvgCount1 = this.util.toDouble(st.nextToken());
                    ddVBSSPoorStreamCount1 = this.util.toDouble(st.nextToken());
                }
                // The values are added in the order they were parsed; the position of each value
                // in this list is what identifies it to addNewMeasure.
                measures.add(ddVBSSPoorDueToVideoPostFecplrCount);
                measures.add(ddVBSSPoorDueToVideoLocalFrameLossPercentageAvgCount);
                measures.add(ddVBSSPoorDueToVideoFrameRateAvgCount);
                measures.add(ddVBSSPoorStreamCount);
                measures.add(ddVBSSPoorDueToVideoPostFecplrCount1);
                measures.add(ddVBSSPoorDueToVideoLocalFrameLossPercentageAvgCount1);
                measures.add(ddVBSSPoorDueToVideoFrameRateAvgCount1);
                measures.add(ddVBSSPoorStreamCount1);
                // All four lists are stored even when they are empty, so each key is present after
                // any parsed run.
                this.hshmap.put("VBStmPrVpF", ddVBSSPoorVideoPostFecplrCounts);
                this.hshmap.put("VBStmPrVLsAvg", ddVBSSLocalFrameLossCounts);
                this.hshmap.put("VBPrVFmeAvg", ddVBSSFrameRateAvgCounts);
                this.hshmap.put("VBPrStm", ddVBSSStreamCounts);
                addNewMeasure(measures);
            }
        } catch (Exception e) {
        	// Any exception ends the run with no measures added for that call; the domain field
        	// keeps whatever value it already had.
        	e.printStackTrace();
        	logToErrorFile("ERROR", entity, "Error Occured MTMVBSSStrmsTest" + e);
        }
	
	}
	
}
