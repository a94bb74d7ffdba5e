/*
 * Gathers per-period user activity counts for an O365 tenant by running a PowerShell script, and
 * keeps each report's last-read date in an ini file between runs. The constructor reads the
 * settings and builds the run-as prefix. Each computeMeasures call reads the two stored dates,
 * passes them to the script, and writes back the dates the script reports, so the next run
 * continues from there. A ten-field measures line becomes ten values for addNewMeasure, and four
 * top-user lists go into ddlist. The ini file therefore holds state shared across runs, keyed by
 * entity.
 */
package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class MTMUsrActvitiesTest extends GenericTest{
	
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
	
	String runAs ;
	Hashtable ddlist;
	
	/**
	 * Field initialisers run after the superclass constructor returns, so this path uses whatever
	 * reportingName that constructor set, giving one data file per reporting name.
	 */
	String readDataFile = EgInstallInfo.getInstallDir()+"/agent/MTM/"+reportingName+"/MTMDataFile.ini";
	public MTMUsrActvitiesTest(String[] connInfo){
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
		
		String port=getValueForParam("Proxy_Port");
		if (port!=null && port.trim().length()>0) {
			proxyPrt=port;
		}
	
		runAs = EgInstallInfo.getInstallDir()+"/bin/eGRunAS.exe "+domainUser+" "+EgCrypt.oldencrypt(domainPwd)+" "+domainName+" powershell";


}
	@Override
	public void computeMeasures(Hashtable infoMap) {
		
			String line="";

		ArrayList execOutputLinesFromeGRunas=null;
		try {

			// The domain is resolved once and then reused; an empty result logs a credentials
			// error and returns before any date is read or measure added, and the next call tries
			// again.
			if(O365_domain == null || O365_domain.equals("")){
				O365_domain = util.getInitialDomain(O365_user, password, domainUser, domainPwd, domainName, proxyUsr, proxyPass, proxyHst, proxyPrt);
				if(O365_domain.length() == 0)
				{
					logToErrorFile("ERROR",entity,"MTMUsrActvitiesTest - Please check the o365 credentials");
					return;
				}
			}

			// All ten values start at -5 and stay there unless a #measures line with exactly ten
			// tokens arrives; they are reported either way once the script returns output.
			double Archived=-5; 
			double Chatmessages=-5; 
			double privatechat=-5;
			double PostsofConversations=-5;
			double Calls=-5;
			double Meeting=-5;
			double CreateGroup=-5;
			double CreateSharedChannelMessage=-5;
			double UpdateSharedChannelMessage=-5;
			double TeamChatMessages=-5;


			ddlist = new Hashtable();
			ArrayList arrdoubleValues=new ArrayList();
			ArrayList Chatmessageslist = new ArrayList();
			ArrayList  PrivateChatmsgslist=  new  ArrayList();
			ArrayList  Callslist=  new  ArrayList();
			ArrayList  Mettingslist=  new  ArrayList();
			

			String lastReadDate = "";
			String lastReadDate1 = "";
			String uniqueActvitiesDateToQry = "";

			// The two dates are stored under separate keys, entity plus _UniqeuserActivities and
			// entity plus _byUserCounts, in the MTMAPIReport section; what is read here is only
			// what earlier runs wrote back below.
			lastReadDate = util.readDatefromDataIniFile(readDataFile,entity+"_UniqeuserActivities","MTMAPIReport");
			lastReadDate1 = util.readDatefromDataIniFile(readDataFile,entity+"_byUserCounts","MTMAPIReport");

					
			// The last argument packs dates, proxy and name as d1#d2#host:port#name, where d1 is
			// the unique-activities date and d2 the user-counts date; the script must split on #
			// in this order.
			String cmd=EgInstallInfo.getInstallDir()+"\\lib\\MTMUsrActvities.ps1\" "+O365_user+" "+O365Util.O365Encrypt(password)+" "+proxyUsr+" "+O365Util.O365Encrypt(proxyPass)+" "+lastReadDate+"#"+lastReadDate1+"#"+proxyHst+":"+proxyPrt+"#"+reportingName;
					
					if(EgMainAgent.isPSSignedScriptEnabled)
						cmd = EgInstallInfo.getInstallDir()+"/bin/PSSignedScripts/lib/MTMUsrActvities.ps1\" "+O365_user+" "+O365Util.O365Encrypt(password)+" "+proxyUsr+" "+O365Util.O365Encrypt(proxyPass)+" "+lastReadDate+"#"+lastReadDate1+"#"+proxyHst+":"+proxyPrt+"#"+reportingName	;


			String command ="powershell.exe \""+cmd;

			// The run-as path is taken only when all three domain values are set and none is the
			// word none in any case.
			if(domainUser.length() > 0 && domainPwd.length() > 0 && domainName.length() > 0 && !domainUser.equalsIgnoreCase("none") && !domainPwd.equalsIgnoreCase("none") && !domainName.equalsIgnoreCase("none"))
				command=runAs+" "+"\"-file "+cmd+"\"";

			execOutputLinesFromeGRunas = egUtil.getExecOutputLinesFromeGRunas(command);



			// Element 1 is read as error lines, which are only logged, so parsing still goes on
			// when the script also wrote errors.
			ArrayList errorBuff=(ArrayList) execOutputLinesFromeGRunas.get(1);
			if(errorBuff!= null && errorBuff.size()>0)
				logToErrorFile("ERROR",entity,"["+reportingName+"]"+"Error occured"+errorBuff);

			ArrayList outputBuff=(ArrayList) execOutputLinesFromeGRunas.get(0);
			// Unlike the error list, empty output ends the cycle before addNewMeasure, so no
			// values, not even the -5 defaults, are reported for that period.
			if(outputBuff ==null|| outputBuff.size()==0){
				logToErrorFile("ERROR",entity,"["+reportingName+"]"+" No information found");
				return;
			}


				for(int i=0;i<outputBuff.size();i++){
					line=(String ) outputBuff.get(i);
					// A no-data line only logs the date it names; the stored date for that report
					// is left as it was, so the same date is passed to the script again next time.
					if(line.startsWith("thereIs No user actvities on Data#")){
						String noDateTxt1 = line.substring("thereIs No user actvities on Data#".length());
						noDateTxt1 = noDateTxt1.trim();
						logToErrorFile("INFO",entity," No unique user actvities Reports Found On the >>"+noDateTxt1);
						
					}
					else if(line.startsWith("ReadedDate of user actvities Date#")){
						uniqueActvitiesDateToQry = line.substring("ReadedDate of user actvities Date#".length());
						uniqueActvitiesDateToQry = uniqueActvitiesDateToQry.trim();
						logToErrorFile("INFO",entity,"Showing unique user actvities Reports On the >>"+uniqueActvitiesDateToQry);
						// Writing the date the script says it read back to the ini file is what
						// moves the unique-activities report forward; without it every run would
						// query the same date.
						util.writeToFile(readDataFile,"MTMAPIReport",entity+"_UniqeuserActivities",uniqueActvitiesDateToQry);					
					}
					else if(line.startsWith("thereIs No usercounts on Data#")){
						String noDateTxt1 = line.substring("thereIs No usercounts on Data#".length());
						noDateTxt1 = noDateTxt1.trim();
						logToErrorFile("INFO",entity," No actvities Reports Found On the >>"+noDateTxt1);
							
					}
					else if(line.startsWith("ReadedDate of usercounts Date#")){
						uniqueActvitiesDateToQry = line.substring("ReadedDate of usercounts Date#".length());
						uniqueActvitiesDateToQry = uniqueActvitiesDateToQry.trim();
						logToErrorFile("INFO",entity,"Showing actvities Reports On the >>"+uniqueActvitiesDateToQry);
						// Same step for the user-counts report, stored under its own key so the
						// two reports advance independently.
						util.writeToFile(readDataFile,"MTMAPIReport",entity+"_byUserCounts",uniqueActvitiesDateToQry);
										
					}
					else if(line.startsWith("#measures")){
						String devDetail=line.substring("#measures".length());
						// The comparison is with a single space only; a line that is just the
						// prefix gives an empty string, which passes and then yields zero tokens,
						// so nothing is set.
						if(devDetail!=null  && !devDetail.equals(" ") ){
							StringTokenizer st=new StringTokenizer(devDetail.trim(),"~");

							// The fields are read in the script's order, from archived through
							// team chat messages, and the values are added to the report in that
							// same order below.
							if(st.countTokens()==10){

								Archived=util.toDouble(st.nextToken().trim());
								Chatmessages=util.toDouble(st.nextToken().trim());
								privatechat=util.toDouble(st.nextToken().trim());
								PostsofConversations=util.toDouble(st.nextToken().trim());
								Calls=util.toDouble(st.nextToken().trim());
								Meeting=util.toDouble(st.nextToken().trim());
								CreateGroup=util.toDouble(st.nextToken().trim());
								CreateSharedChannelMessage=util.toDouble(st.nextToken().trim());
								UpdateSharedChannelMessage=util.toDouble(st.nextToken().trim());
								TeamChatMessages=util.toDouble(st.nextToken().trim());
							}
						}
					}

					else if(line.startsWith("top10chatmsgusrs#")){
						String Chatmessageslistt =line.substring("top10chatmsgusrs#".length());
						Chatmessageslist.add(Chatmessageslistt.trim());
					}
					else if(line.startsWith("top10privatechatusrs#")){
						String PrivateChatmsgslistt=line.substring("top10privatechatusrs#".length());
						PrivateChatmsgslist.add(PrivateChatmsgslistt.trim());

					}
					else if(line.startsWith("top10callcntusrs#")){
						String Callslistt=line.substring("top10callcntusrs#".length());
						Callslist.add(Callslistt.trim());

					}
					else if(line.startsWith("top10meetingsusrs#")){
						String Mettingslistt=line.substring("top10meetingsusrs#".length());
						Mettingslist.add(Mettingslistt.trim());

					}

				}


			// The measures are added before ddlist is filled, so the four lists are stored only
			// after addNewMeasure returns without throwing.
			arrdoubleValues.add(new Double(Archived));
			arrdoubleValues.add(new Double(Chatmessages));
			arrdoubleValues.add(new Double(privatechat));
			arrdoubleValues.add(new Double(PostsofConversations));
			arrdoubleValues.add(new Double(Calls));
			arrdoubleValues.add(new Double(Meeting));
			arrdoubleValues.add(new Double(CreateGroup));
			arrdoubleValues.add(new Double(CreateSharedChannelMessage));
			arrdoubleValues.add(new Double(UpdateSharedChannelMessage));
			arrdoubleValues.add(new Double(TeamChatMessages));
			addNewMeasure(arrdoubleValues);

			ddlist.put("Chatmessageslist", Chatmessageslist);
			ddlist.put("PrivateChatmsgslist", PrivateChatmsgslist);
			ddlist.put("Callslist", Callslist);
			ddlist.put("Mettingslist", Mettingslist);
		} catch (Exception e) {
			logToErrorFile("ERROR",entity,"["+reportingName+"]"+"Error occured "+e);
		}



	}

}
