/*
 * Counts user logins for an O365 tenant over the last measure period by running a PowerShell
 * script and counting its userlogin lines. The constructor reads the account, proxy and domain
 * settings and builds the run-as prefix. Each computeMeasures call resolves the tenant domain on
 * first use, calls getAuditLogCSV, runs the script, collects each userlogin entry into Usrloginsdd
 * and reports one value, the number of entries.
 */
package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class MTMUsrLoginsTest  extends MTMBaseTest {
	EgUtilities egUtil = EgUtilities.createInstance();
	O365Util util=O365Util.getInstance();
	
	String O365_domain = "";
	String O365_user = "";
	String password = "";

	String proxyUsr = "";
	String proxyPass = "";

	String domainUser = "";
	String domainPwd = "";
	String domainName = "";
	String proxyHst="";
	String proxyPrt="";
	

	String runAs ;
	long timPeriodinMin;
	
	/**
	 * Rebuilt on every computeMeasures call before the script runs, so it holds only the current
	 * period's login entries.
	 */
	ArrayList Usrloginsdd;
	public HashMap DevicesUsersMap;


	public MTMUsrLoginsTest(String[] connInfo) {

		super(connInfo);

		setMeasureCount(measureCount);
		isNewDynamicInfoTest = true;
		needAgentlessDD=true;
		O365_domain = "";

		// A missing user name or password is only logged; the field keeps its empty value and
		// construction carries on, so the failure shows up later when the domain lookup runs.
		String o365User = getValueForParam("O365_User_Name");
        if (o365User != null && o365User.trim().length() > 0) {
        	O365_user = o365User;
        } else
        	logToErrorFile("ERROR",entity,"Please configure Skype user name in test config page");

        String o365Pwd = getValueForParam("O365_Password");
        if (o365Pwd != null && o365Pwd.trim().length() > 0) {
            password = o365Pwd;
        } else
        	logToErrorFile("ERROR",entity,"Please configure Skype password in test config page");
		
		String proxyUser=getValueForParam("Proxy_User_Name");        
		if (proxyUser!=null && proxyUser.trim().length()>0) {            
			proxyUsr=proxyUser;
		}
		
		String proxyPasword=getValueForParam("Proxy_Password");            
		if (proxyPasword!=null && proxyPasword.trim().length()>0) {
			
			proxyPass=proxyPasword;
		}
		String usrr=getValueForParam("Domain_User_Name");        
		if (usrr!=null && usrr.trim().length()>0) {
			
			domainUser=usrr;
		}
		
		String pwd=getValueForParam("Domain_Password");       
		if (pwd!=null && pwd.trim().length()>0) {
			domainPwd=pwd;
		}
		String domain=getValueForParam("Domain_Name");
		if (domain!=null && domain.trim().length()>0) {
			domainName=domain;
		}
		String host=getValueForParam("Proxy_Host");
		if (host!=null && host.trim().length()>0) {
			proxyHst=host;
		}
		
		String port=getValueForParam("Proxy_Port");
		if (port!=null && port.trim().length()>0) {
			proxyPrt=port;
		}
	
		runAs = EgInstallInfo.getInstallDir()+"/bin/eGRunAS.exe "+domainUser+" "+EgCrypt.oldencrypt(domainPwd)+" "+domainName+" powershell";

		}
	@Override
	public void computeMeasures(Hashtable infoMap) {

		ArrayList execOutputLinesFromeGRunas=null;
		try {
			// The domain lookup is done once and kept; an empty result logs an error and returns
			// before getAuditLogCSV or the script run, and the next call retries.
			if(O365_domain == null || O365_domain.equals("")){
				O365_domain = util.getInitialDomain(O365_user, password, domainUser, domainPwd, domainName, proxyUsr, proxyPass, proxyHst, proxyPrt);
				if(O365_domain.length() == 0)
				{
					logToErrorFile("ERROR",entity,"MTMUsrLoginsTest - Please check the o365 credentials");
					return;
				}
			}
			
			// getAuditLogCSV runs on every cycle once a domain is known; if it throws, the catch
			// below logs the error and the script is not run that cycle.
			getAuditLogCSV();

			double userCount=-5;
			ArrayList arrdoubleValues=new ArrayList();
			Usrloginsdd = new ArrayList();
			// Seconds are divided first, then minutes, with whole-number division, so 600000 ms
			// gives 10 and 90000 ms gives 1.
			timPeriodinMin = (int) (measurePeriod/1000/60); 
			
			// The last argument is name#minutes; for example, reporting name R with a 10-minute
			// period gives R#10.
			String cmd=EgInstallInfo.getInstallDir()+"\\lib\\MTMUsrLogins.ps1\" "+" "+O365_user+" "+O365Util.O365Encrypt(password)+" "+proxyUsr+" "+O365Util.O365Encrypt(proxyPass)+" "+reportingName+"#"+timPeriodinMin;

			if(EgMainAgent.isPSSignedScriptEnabled)
				cmd = EgInstallInfo.getInstallDir()+"/bin/PSSignedScripts/lib/MTMUsrLogins.ps1\" "+" "+O365_user+" "+O365Util.O365Encrypt(password)+" "+proxyUsr+" "+O365Util.O365Encrypt(proxyPass)+" "+reportingName+"#"+timPeriodinMin;

			String command ="powershell.exe \""+cmd;

			// The domain account is used only when user, password and domain are all set and none
			// is the word none in any case; otherwise PowerShell runs as the agent itself.
			if(domainUser.length() > 0 && domainPwd.length() > 0 && domainName.length() > 0 && !domainUser.equalsIgnoreCase("none") && !domainPwd.equalsIgnoreCase("none") && !domainName.equalsIgnoreCase("none"))
				command=runAs+" "+"\"-file "+cmd+"\"";
			
			execOutputLinesFromeGRunas = egUtil.getExecOutputLinesFromeGRunas(command);
			
			ArrayList errorBuff=(ArrayList) execOutputLinesFromeGRunas.get(1);
			if(errorBuff!= null && errorBuff.size()>0)
				logToErrorFile("ERROR",entity,"["+reportingName+"]"+"Error occured"+errorBuff);
			
			ArrayList outputBuff=(ArrayList) execOutputLinesFromeGRunas.get(0);
			// Empty output returns before any measure is added, so no login count is reported for
			// that period.
			if(outputBuff ==null|| outputBuff.size()==0){
				logToErrorFile("ERROR",entity,"["+reportingName+"]"+" No information found");
				return;
			}

			String line;

				for(int i=0;i<outputBuff.size();i++){
					line=(String ) outputBuff.get(i);
				
					 // Only lines with this exact prefix count; other output lines are ignored.
					 if(line.startsWith("userlogin#")){
						String userlogin =line.substring("userlogin#".length()).trim();
						Usrloginsdd.add(userlogin);
					}
					
				}
				
				// Each matching line counts once, including repeats, so three userlogin lines for
				// the same user give a count of 3.
				userCount = Usrloginsdd.size();
				
				arrdoubleValues.add(new Double(userCount));
				addNewMeasure(arrdoubleValues);
	
		

		} catch (Exception e) {
			logToErrorFile("ERROR",entity,"["+reportingName+"]"+"Error occured "+e);
		}



	}
}
