/*
 * Reads O365, proxy, domain and override settings once in the constructor, then on each
 * computeMeasures call runs PowerShell scripts through egUtil and turns their output into
 * connectivity measures. A proxy-setup script runs first, but only while the shared
 * O365Util.isFrstRunIE flag is set; clearing the flag makes later calls skip that step. The check
 * script receives the credentials and proxy settings as arguments. It is wrapped in the runAs
 * prefix when full domain credentials are given. Each output line starting with "Skype#" adds a
 * status and a value to the measures.
 */
package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/*
 * This class is used for get the details of sbo connectivity checks 
*/
public class SBOConneChecksTest extends GenericTest{
	
	/**
	 * Runs every command built below and returns its output lines.
	 */
	EgUtilities egUtil = EgUtilities.createInstance();
    String O365_user ="", password="";
 	String O365_domain ="";
 	
 	/**
 	 * Optional settings keep these empty defaults unless the parameter is present and not blank,
 	 * so the length checks in computeMeasures never see null.
 	 */
 	String proxyUsr="",proxyPass="";
 	String domainUser="",domainPwd="",domainName="",proxyHst="",proxyPrt="";
 	String overRidePwslUri="";
 	String runAs = "";
 	
    public SBOConneChecksTest(String[] args)
    {	
    	super(args);
    	setMeasureCount(measureCount); 
    	isNewDynamicInfoTest = true;
    	needAgentlessDD = true;
    	
		O365_user = getValueForParam("O365_User_Name");
		password =getValueForParam("O365_Password");
		
		String proxyUsrName = getValueForParam("Proxy_User_Name");
		// A whitespace-only value fails the trim check and leaves the empty default in place; the
		// same rule applies to each optional parameter below.
		if(	(proxyUsrName != null) && (proxyUsrName.trim().length()>0))
			proxyUsr = proxyUsrName;
		
		String proxyPasswd = getValueForParam("Proxy_Password");
		if(	(proxyPasswd != null) && (proxyPasswd.trim().length()>0))
			proxyPass = proxyPasswd;

		String domainUserParam = getValueForParam("Domain_User_Name");
		if(	(domainUserParam != null) && (domainUserParam.trim().length()>0))
			domainUser = domainUserParam;
	
		// This local variable shadows the field, which is why the assignment below needs
		// this.domainPwd.
		String domainPwd = getValueForParam("Domain_Password");
		if(	(domainPwd != null) && (domainPwd.trim().length()>0))
			this.domainPwd = domainPwd;
	
		String dommainName = getValueForParam("Domain_Name");
		if(	(dommainName != null) && (dommainName.trim().length()>0))
			domainName = dommainName;
	
		
		String proxyHostParam = getValueForParam("Proxy_Host");
		if(	(proxyHostParam != null) && (proxyHostParam.trim().length()>0))
			proxyHst = proxyHostParam;
	
		String ProxyPort = getValueForParam("Proxy_Port");
		if(	(ProxyPort != null) && (ProxyPort.trim().length()>0))
			proxyPrt = ProxyPort;	

		String OverRideUri = getValueForParam("OverRide_uri");
		if(	(OverRideUri != null) && (OverRideUri.trim().length()>0))
			overRidePwslUri = OverRideUri;
		
		// Built once from the domain values as they stand here, with the password passed through
		// EgCrypt.oldencrypt; computeMeasures uses it only when all three domain values are set
		// and none equals "none".
		runAs = EgInstallInfo.getInstallDir() + "/bin/eGRunAS.exe " +domainUser +" "+EgCrypt.oldencrypt(this.domainPwd)+" "+domainName+" powershell";
	
    }

	public void computeMeasures(Hashtable params) {
    	try
        { 
    		// An empty host or port is not "none", so this block still runs in that case; once it
    		// has run, the shared flag is cleared so later calls skip it.
    		if (!proxyHst.equalsIgnoreCase(
    				"none") && !proxyPrt
    				.equalsIgnoreCase("none") && O365Util.isFrstRunIE)
    		{
    			String srcyptCmd = EgInstallInfo.getInstallDir() + "/lib/UpdateIEProxySettings.ps1" + " " + proxyHst + ":" + proxyPrt;           
    			String command ="powershell.exe \"" +srcyptCmd;
    			
    			if(domainUser.length() > 0 && domainPwd.length() > 0 && domainName.length() > 0 && !domainUser.equalsIgnoreCase("none") && !domainPwd.equalsIgnoreCase("none") && !domainName.equalsIgnoreCase("none")){
    			command= runAs +" "+"\"-file "+srcyptCmd +"\""; 
    			}

    			// Only the side effect matters here; the returned output is discarded.
    			egUtil.getExecOutputLinesFromeGRunas(command);
    			O365Util.isFrstRunIE=false;
    						
    		}
    		
    		// Arguments in order: user, encrypted password, proxyUser#encryptedProxyPassword,
    		// host:port and the override URI; with host "none" and port "8080" the fourth argument
    		// is "none:8080".
    		String srcyptCmd = EgInstallInfo.getInstallDir() + "\\lib\\SBOConnectivityChecks.ps1"	+ " "	
    				+ O365_user+ " " + O365Util.O365Encrypt(password)+ " " +proxyUsr+"#"+O365Util.O365Encrypt(proxyPass)+" "+proxyHst+":"+proxyPrt+" "+overRidePwslUri;               
			// Signed-script mode swaps in the PSSignedScripts copy of the same script, with the
			// same arguments.
			if(EgMainAgent.isPSSignedScriptEnabled)
			{
				srcyptCmd = EgInstallInfo.getInstallDir() + "/bin/PSSignedScripts/lib/SBOConnectivityChecks.ps1 "+ O365_user
						+ " " + O365Util.O365Encrypt(password)+ " " +proxyUsr+"#"+O365Util.O365Encrypt(proxyPass)
						+" "+proxyHst+":"+proxyPrt+" "+overRidePwslUri;
				
				
			}
			String command ="powershell.exe \"" +srcyptCmd;
			// Same rule as the proxy step: all three domain values must be non-empty and not
			// "none" for the run-as form to be used.
			if(domainUser.length() > 0 && domainPwd.length() > 0 && domainName.length() > 0 && !domainUser.equalsIgnoreCase("none") && !domainPwd.equalsIgnoreCase("none") && !domainName.equalsIgnoreCase("none")){
				command= runAs +" "+"\"-file "+srcyptCmd +"\"";  
							
			}
			
			// Expected to be two lists, stdout lines at index 0 and error lines at index 1; null
			// or any other size returns with no measure added.
			ArrayList execOutputLinesFromeGRunas = egUtil.getExecOutputLinesFromeGRunas(command);
			
			if((execOutputLinesFromeGRunas == null) || (execOutputLinesFromeGRunas.size() != 2))
				return;
							
			//Check Error
			ArrayList errorLines = (ArrayList)execOutputLinesFromeGRunas.get(1);
			// Script errors are only logged; the output is still parsed.
			if((errorLines != null) && (errorLines.size()>0))
			{
				logToErrorFile("ERROR", entity, "[SBOConneChecksTest]: Error occured in powershell script" + errorLines);
				
			}
				
			//Process result
			ArrayList outputLines = (ArrayList)execOutputLinesFromeGRunas.get(0);
			// A null list then fails at iterator() below and ends in the catch block; an empty
			// list yields an empty measure list.
			if((outputLines == null ) || (outputLines.size()==0)){
				logToErrorFile("ERROR", entity, "[SBOConneChecksTest]: No Connectivity checks details found");
				}
			
			String curString = "";
			Iterator iterator = outputLines.iterator();
			ArrayList meas = new ArrayList();
			
			while( iterator.hasNext() )
			{
				curString = (String)iterator.next();
				//To read the graphs and dd parameter Skype details.
				
				if(curString.startsWith("Skype#"))
				{

					curString = curString.substring("Skype#".length()).trim();
					// Example: "Skype# Success 42" becomes "Success 42", giving 1.0 and 42.0; text
					// without "Success" gives 0.0 and -5.0. The number is read from after the
					// first seven characters, so "Success" must lead the text, and a non-numeric
					// rest throws into the catch block with no measures added.
					if(curString.contains("Success"))
					{
						meas.add(new Double(1));
						meas.add(new Double(Double.parseDouble(curString.substring("Success".length()).trim())));
					}
					else
					{
						meas.add(new Double(0));
						meas.add(new Double(-5));
					}
					
				}
								

			}
			
			// Two values per Skype# line, in output order; lines with other prefixes add nothing.
			addNewMeasure(meas);
        }
        
        catch (Exception e) 
        {
        	e.printStackTrace();
        	logToErrorFile("ERROR", entity, "Error Occured SBOConneChecksTest"+e);
        }
    }
    /**
     * Runs one cycle with null args and null params; computeMeasures never reads params.
     */
    public static void main(String[] args) {
		SBOConneChecksTest obj = new SBOConneChecksTest(null);
		obj.computeMeasures(null);
    }    
}
