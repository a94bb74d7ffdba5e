/*
 * Collects team inventory counts for one O365 tenant by running a PowerShell script and parsing
 * its tagged output lines. The constructor reads the account, proxy and domain settings once and
 * prebuilds the run-as prefix. computeMeasures resolves the tenant domain on first use, builds and
 * runs the script command, then turns the single measurescount line into six values for
 * addNewMeasure. Top-channel lines, and inactive-user lines when enabled, are gathered into
 * ddlist, which is replaced on each run that gets two result lists back.
 */
package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class MTMTeamsInvTest extends GenericTest{
	
	EgUtilities egUtil=EgUtilities.createInstance();
	O365Util   util=O365Util.getInstance();
	
	String O365_domain = "";
	String O365_user=""; 
	String password="";
	
	String proxyUsr="";
	String proxyPass="";
	
	String domainUser="";
	String domainPwd="";
	String domainName="";
	String proxyHst="";
	String proxyPrt="";
	
	/**
	 * Set only when Show_inactive_users, trimmed, equals yes in any letter case; otherwise
	 * inactive-user lines are skipped while parsing.
	 */
	boolean showInactiveusers=false;
	
	
	String runAs ;
	Hashtable ddlist = new Hashtable();
	public MTMTeamsInvTest(String[] connInfo){
		super(connInfo);
		setMeasureCount(measureCount);     
		isNewDynamicInfoTest = true;
		needAgentlessDD=true;
		O365_domain="";
		O365_user=getValueForParam("O365_User_Name");
		
		password=getValueForParam("O365_Password");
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
		String showusers=getValueForParam("Show_inactive_users");
		if (showusers!=null  && showusers.trim().equalsIgnoreCase("yes") ) {
			showInactiveusers=true;
		}
		
		String port=getValueForParam("Proxy_Port");
		if (port!=null && port.trim().length()>0) {
			proxyPrt=port;
		}
		
		// Built once from the domain values left by the checks above, with the domain password
		// passed through EgCrypt.oldencrypt; computeMeasures uses this prefix only when all three
		// domain values are set.
		runAs = EgInstallInfo.getInstallDir()+"/bin/eGRunAS.exe "+domainUser+" "+EgCrypt.oldencrypt(domainPwd)+" "+domainName+" powershell";


	}
	@Override
	public void computeMeasures(Hashtable infoMap) {
		String line="";

		ArrayList execOutputLinesFromeGRunas=null;
		try {

			// The domain is resolved lazily and kept for later calls; an empty result logs a
			// credentials error and ends this cycle with no measure, and because the field stays
			// empty the next call tries again.
			if(O365_domain == null || O365_domain.equals("")){
				O365_domain = util.getInitialDomain(O365_user, password, domainUser, domainPwd, domainName, proxyUsr, proxyPass, proxyHst, proxyPrt);
				if(O365_domain.length() == 0)
				{
					logToErrorFile("ERROR",entity,"MTMTeamsInvTest - Please check the o365 credentials");
					return;
				}
			}

			// Each value stays -5 unless a measurescount line with exactly six fields is parsed,
			// so the report still carries six entries when the script prints none.
			double teams=-5;  
			double totalMembers=-5; 
			double Guestms=-5;
			double Permmbrs=-5;
			double EmailEnbld=-5;
			double NoMbrs=-5;




			String cmd=null;

			// The cast applies to measurePeriod before the integer division, so 300000 ms gives 5
			// and 90000 ms gives 1.
			int timeperiod  = (int) measurePeriod/60000; 

			// The last argument packs the period and proxy as minutes#host:port; for example, a
			// 5-minute period with proxy host p and port 8080 gives 5#p:8080.
			cmd=EgInstallInfo.getInstallDir()+"\\lib\\MTMTeamsInv.ps1"+" "+O365_user+" "+O365Util.O365Encrypt(password)+" "+proxyUsr+" "+O365Util.O365Encrypt(proxyPass)+" "+timeperiod+"#"+proxyHst+":"+proxyPrt;

			if(EgMainAgent.isPSSignedScriptEnabled)
							cmd = EgInstallInfo.getInstallDir()+"/bin/PSSignedScripts/lib/MTMTeamsInv.ps1"+" "+O365_user+" "+O365Util.O365Encrypt(password)+" "+proxyUsr+" "+O365Util.O365Encrypt(proxyPass)+" "+timeperiod+"#"+proxyHst+":"+proxyPrt;


			String command ="powershell.exe \""+cmd;

			// The command runs under the domain account only when user, password and domain are
			// all non-empty and none is the word none in any case; otherwise PowerShell runs
			// directly.
			if(domainUser.length() > 0 && domainPwd.length() > 0 && domainName.length() > 0 && !domainUser.equalsIgnoreCase("none") && !domainPwd.equalsIgnoreCase("none") && !domainName.equalsIgnoreCase("none"))
				command=runAs+" "+"\"-file "+cmd+"\"";

			execOutputLinesFromeGRunas = egUtil.getExecOutputLinesFromeGRunas(command);

			// The code reads element 0 as standard output lines and element 1 as error lines; any
			// other size skips parsing and reports nothing this cycle.
			if(execOutputLinesFromeGRunas!= null && execOutputLinesFromeGRunas.size()==2){

				ArrayList errorBuff=(ArrayList) execOutputLinesFromeGRunas.get(1);
				if(errorBuff!= null && errorBuff.size()>0){
					logToErrorFile("ERROR",entity," Error occured in powershell script"+errorBuff);	
				}		

				ArrayList outputBuff=(ArrayList) execOutputLinesFromeGRunas.get(0);
				if(outputBuff ==null|| outputBuff.size()==0){
					logToErrorFile("ERROR",entity," No teams details found");
				}


				ddlist = new Hashtable();
				ArrayList top10chanlteamslist=new ArrayList();
				ArrayList InactiveUserslist = new ArrayList();
				ArrayList arrdoubleValues=new ArrayList();

				for(int i=0;i<outputBuff.size();i++){
					line=(String ) outputBuff.get(i);
					if(line.startsWith("measurescount#")){
						String counts=line.substring("measurescount#".length());
						StringTokenizer st=new StringTokenizer(counts.trim(),"~");

						// StringTokenizer drops empty fields, so a line like 1~~2~3~4~5 counts as
						// five tokens and leaves all six values at -5. A non-numeric field makes
						// parseDouble throw, and the outer catch logs it and adds no measure.
						if(st.countTokens()==6){

							teams=Double.parseDouble(st.nextToken());
							totalMembers=Double.parseDouble(st.nextToken());
							Guestms=Double.parseDouble(st.nextToken());
							Permmbrs=Double.parseDouble(st.nextToken());
							EmailEnbld=Double.parseDouble(st.nextToken());
							NoMbrs=Double.parseDouble(st.nextToken());
							
							
						}

					}
					

					
					if(line.startsWith("top10chanlteams#")){
						String channelTeam =line.substring("top10chanlteams#".length());
						top10chanlteamslist.add(channelTeam.trim());
					}
					else if(showInactiveusers&&line.startsWith("inactive users#")){
						String inactiveUser=line.substring("inactive users#".length());
						InactiveUserslist.add(inactiveUser.trim());

					}
					

				}

				ddlist.put("topChannels", top10chanlteamslist);
				ddlist.put("InactiveUsers", InactiveUserslist);

	
				
				// The values are added in the same order the fields appear in the measurescount
				// line.
				arrdoubleValues.add(new Double(teams));
				arrdoubleValues.add(new Double(totalMembers));
				arrdoubleValues.add(new Double(Guestms));
				arrdoubleValues.add(new Double(Permmbrs));
				arrdoubleValues.add(new Double(EmailEnbld));
				arrdoubleValues.add(new Double(NoMbrs));
		
			addNewMeasure(arrdoubleValues);

		}

	}catch(Exception e){
		e.printStackTrace();
		logToErrorFile("ERROR",entity,"Error Occured MTMTeamsInvTest"+e);
		
		
	}

}



}
