/*
 * Gathers poor-audio-stream measures for an Office 365 tenant through a PowerShell script whose
 * output lines carry tag prefixes. The constructor reads the settings once. Each computeMeasures
 * call resolves the tenant domain if it is unknown, reads the last report date, and runs the
 * script either directly or under eGRunAS. It then collects six per-line lists and ten values from
 * a "measures##" line, and the values go to addNewMeasure. Dates reported by the script are
 * written back to the data file and fed to the script on the next call.
 */
package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

public class MTMAudioStrmsTest extends GenericTest {
	
	EgUtilities egUtil = EgUtilities.createInstance();
	O365Util util = O365Util.getInstance();
	
	String O365_domain = "";
	String O365_user = "";
	String password = "";
	String proxyUsr = "";
	String proxyPass = "" ;
	String domainUser = "";
	String domainPwd = "";
	String domainName = "";
	String proxyHst = "";
    String proxyPrt = "";
	String runAs;
	/**
	 * Data file for this reporting name. Its "MTMAPIReport" entry carries the report date between
	 * calls.
	 */
	String readDataFile = EgInstallInfo.getInstallDir()+"/agent/MTM/"+reportingName+"/MTMDataFile.ini";
	String rptDat = "";
	HashMap hshmap;
	/**
	 * True only for a server_type_name of "Microsoft_Teams", with case ignored. It is passed to
	 * the script after a "#" in the date argument, so "MS_Skype_Online" or any other type sends
	 * false.
	 */
	boolean isteamsenabled=false;
	
	/**
	 * Proxy and domain parameters override their "" defaults only when they are non-blank. A
	 * whitespace-only value is therefore treated the same as a missing one.
	 */
	public MTMAudioStrmsTest(String[] args) {
		super(args);
		setMeasureCount(measureCount);
		isNewDynamicInfoTest = true;
		needAgentlessDD = true;
		O365_domain = "";		
		O365_user = getValueForParam("O365_User_Name");
		password = getValueForParam("O365_Password");		
		String tmpValue = getValueForParam("Proxy_User_Name");
		if (tmpValue != null && tmpValue.trim().length() > 0)
		{
			proxyUsr = tmpValue;			
		}
		tmpValue = getValueForParam("Proxy_Password");
		if (tmpValue != null && tmpValue.trim().length() > 0)
		{
			proxyPass = tmpValue;
		}
		tmpValue = getValueForParam("Domain_User_Name");
		if (tmpValue != null && tmpValue.trim().length() > 0)
			domainUser = tmpValue;
		tmpValue = getValueForParam("Domain_Password");
		if (tmpValue != null && tmpValue.trim().length() > 0)
			domainPwd = tmpValue;
		tmpValue = getValueForParam("Domain_Name");
		if (tmpValue != null && tmpValue.trim().length() > 0)
			domainName = tmpValue;
		tmpValue = getValueForParam("Proxy_Host");
		if (tmpValue != null && tmpValue.trim().length() > 0)
			proxyHst = tmpValue;
		tmpValue = getValueForParam("Proxy_Port");
		if (tmpValue != null && tmpValue.trim().length() > 0)
			proxyPrt = tmpValue;
		
		String server_type=getValueForParam("server_type_name");
		
		if(server_type.equalsIgnoreCase("Microsoft_Teams"))
				isteamsenabled=true;
			
		if(server_type.equalsIgnoreCase("MS_Skype_Online"))
				isteamsenabled=false;
		
		// Command prefix for running PowerShell as the domain user. The domain password is encoded
		// with EgCrypt.oldencrypt before it is placed on the command line.
		runAs = EgInstallInfo.getInstallDir()+"/bin/eGRunAS.exe "+domainUser+" "+EgCrypt.oldencrypt(domainPwd)+" "+domainName+" powershell";
	} 
	/**
	 * Any exception in a cycle is printed and logged. addNewMeasure is not reached if the failure
	 * comes before it.
	 */
	@Override
	public void computeMeasures(Hashtable config) {
		try {
			// The domain lookup runs only while O365_domain is empty. A failed lookup returns
			// early, and the next call tries again.
			if(O365_domain==null || O365_domain.equals("")) {
				
				O365_domain = util.getInitialDomain(O365_user, password, domainUser, domainPwd, domainName, proxyUsr, proxyPass, proxyHst, proxyPrt);
				
				if(O365_domain.length()==0) {
					logToErrorFile("ERROR", entity, "MTMAudioStrmsTest - Please check the o365 credentials");
					return;
				}
			}
			String lastReadDate = util.readDatefromDataIniFile(readDataFile, entity, "MTMAPIReport");
			
			// The arguments, in order, are user, encrypted password, lastReadDate#flag,
			// proxyUsr#encrypted proxy password, and host:port. The signed-script branch below
			// builds the same arguments with a different script path.
			String script = EgInstallInfo.getInstallDir() + "\\lib\\MTMAudioStrms.ps1" + 
					" " + O365_user + " " + O365Util.O365Encrypt(password)+ " "+ lastReadDate+"#"+isteamsenabled+" "+proxyUsr+"#"+O365Util.O365Encrypt(proxyPass)+" "+proxyHst+":"+proxyPrt;
			
			
			//Use the signed copy of the script when signed PowerShell scripts are enabled
			if(EgMainAgent.isPSSignedScriptEnabled)
				 script = EgInstallInfo.getInstallDir()+ "/bin/PSSignedScripts/lib/MTMAudioStrms.ps1"+ " "+ O365_user + " " + O365Util.O365Encrypt(password) + " " + lastReadDate+"#"+isteamsenabled+
							" " + proxyUsr + "#"+ O365Util.O365Encrypt(proxyPass) +" " + proxyHst+":"+proxyPrt;
				
			
			String commandstring = "powershell.exe \"" + script;
			// All three domain values must be non-empty and must differ from "none", ignoring
			// case. Otherwise the script runs through powershell.exe without the run-as wrapper.
			if(domainUser.length() > 0 && domainPwd.length() > 0 && domainName.length() > 0 && !domainUser.equalsIgnoreCase("none") && !domainPwd.equalsIgnoreCase("none") && !domainName.equalsIgnoreCase("none")) {
				commandstring = runAs + " " + "\"-file " + script + "\"";
			}
			
			// The result is expected as two lists: output lines first and script errors second. A
			// null result or any other size skips parsing and adds no measure.
			ArrayList dataList = egUtil.getExecOutputLinesFromeGRunas(commandstring);

			// The ten values default to -5.0 and change only when a measures line with exactly ten
			// tokens appears. A missing or malformed line therefore still yields ten -5.0 values.
			double oUAppVal1 = -5.0;
			double oUAppVal2 = -5.0;
			double oUAppVal3 = -5.0;
			double oUAppVal4 = -5.0;
			double oUAppVal5 = -5.0;
			double oUAppVal6 = -5.0;
			double oUAppVal7 = -5.0;
			double oUAppVal8 = -5.0;
			double oUAppVal9 = -5.0;
			double oUAppVal10 = -5.0;
			hshmap = new HashMap();
			ArrayList ListData = new ArrayList();
			ArrayList inputValList = new ArrayList();
			ArrayList inputValList1 = new ArrayList();
			ArrayList inputValList2 = new ArrayList();
			ArrayList inputValList3 = new ArrayList();
			ArrayList inputValList4 = new ArrayList();
			ArrayList inputValList5 = new ArrayList();
			
			
			
			// Script errors are logged but do not stop the parsing of the output lines.
			if(dataList != null && dataList.size()==2){
				ArrayList errors = (ArrayList) dataList.get(1);
				if(errors != null && errors.size()>0) {
					logToErrorFile("ERROR", entity, " Error occured in powershell script"+errors);
				}
				ArrayList al = (ArrayList) dataList.get(0);
				if(al==null || al.size()==0)
					logToErrorFile("ERROR", entity, " No Connectivity checks details found");
				
				String valReadate="";
				String outPutData="";
				// Each line goes to the branch whose prefix matches. The six "ddAudio..." tags
				// each append one value per line to their own list, and lines with no known tag
				// are skipped.
				for (Iterator iterator = al.iterator(); iterator.hasNext();) {
					outPutData = (String) iterator.next();
					if(outPutData.startsWith("thereIs No Data on#")){
						 valReadate= outPutData.substring("thereIs No Data on#".length()).trim();
						 logToErrorFile("INFO", entity, " No Reports Found On the >>"+valReadate);
						
					}
					
					else if(outPutData.startsWith("ReadedDate for the Date#")) {
						// The date is written to the data file straight away, so the next call
						// reads it even if a later step throws.
						String value = outPutData.substring("ReadedDate for the Date#".length()).trim();
						valReadate=value;
						logToErrorFile("INFO", entity, "Showing Reports On the >>"+valReadate);
						util.writeToFile(readDataFile, "MTMAPIReport", entity, valReadate);
				}
					else if(outPutData.startsWith("ddAudioPoorStreamCount#")) {
						String value = outPutData.substring("ddAudioPoorStreamCount#".length()).trim();
						 inputValList.add(value);
					}
					
					else if(outPutData.startsWith("ddAudioPoorDueToJitterCount#")) {
						String value = outPutData.substring("ddAudioPoorDueToJitterCount#".length()).trim();
						 inputValList1.add(value);
					}
					
					else if(outPutData.startsWith("ddAudioPoorDueToPacketLossCount#")) {
						String value = outPutData.substring("ddAudioPoorDueToPacketLossCount#".length()).trim();
						 inputValList2.add(value);
					}
					
					else if(outPutData.startsWith("ddAudioPoorDueToDegradationCount#")) {
						String value = outPutData.substring("ddAudioPoorDueToDegradationCount#".length()).trim();
						 inputValList3.add(value);
					}
					
					else if(outPutData.startsWith("ddAudioPoorDueToRoundTripCount#")) {
						String value = outPutData.substring("ddAudioPoorDueToRoundTripCount#".length()).trim();
						 inputValList4.add(value);
					}
					
					else if(outPutData.startsWith("ddAudioPoorDueToConcealedRatioCount#")) {
						String value = outPutData.substring("ddAudioPoorDueToConcealedRatioCount#".length()).trim();
						 inputValList5.add(value);
					}
									
					else if(outPutData.startsWith("measures##")) {
						String value = outPutData.substring("measures##".length()).trim();
						// StringTokenizer skips empty tokens, so "1~~3~" gives two tokens. A line
						// is used only when exactly ten tokens remain, and a later valid line
						// overwrites the earlier values.
						StringTokenizer st = new StringTokenizer(value,"~");
						if(st.countTokens() == 10) {

							 oUAppVal1 = util.toDouble(st.nextToken());
							oUAppVal2 = util.toDouble(st.nextToken());
							oUAppVal3 = util.toDouble(st.nextToken());
							oUAppVal4 = util.toDouble(st.nextToken());
							oUAppVal5 = util.toDouble(st.nextToken());
							oUAppVal6 = util.toDouble(st.nextToken());
							 oUAppVal7 = util.toDouble(st.nextToken());
							 oUAppVal8 = util.toDouble(st.nextToken());
							 oUAppVal9 = util.toDouble(st.nextToken());;
							 oUAppVal10 = util.toDouble(st.nextToken());
						}
					}
				}
				// Position in ListData follows token order: token one becomes the first value
				// passed to addNewMeasure.
				ListData.add (oUAppVal1);
				ListData.add (oUAppVal2);
				ListData.add (oUAppVal3);
				ListData.add (oUAppVal4);
				ListData.add (oUAppVal5);
				ListData.add (oUAppVal6);
				ListData.add (oUAppVal7);
				ListData.add (oUAppVal8);
				ListData.add (oUAppVal9);
				ListData.add (oUAppVal10);
				
				// hshmap is replaced before parsing, so each key maps only to the lines from this
				// call.
				hshmap.put("AdPrStm", inputValList);
				hshmap.put("AdPrDJtr", inputValList1);
				hshmap.put("AdPrDPktLs", inputValList2);
				hshmap.put("AdPrDDgdtn", inputValList3);
				hshmap.put("AdPrDRndTp", inputValList4);
				hshmap.put("AdPrDCnclRt", inputValList5);
				
				addNewMeasure(ListData);
			}
		}
		catch(Exception ee) {
			ee.printStackTrace();
			logToErrorFile("ERROR", entity, "Error Occured MTMAudioStrmsTest"+ee);
		}
	}

	
}
