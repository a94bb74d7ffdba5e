/*
 * Runs a PowerShell script that reports service incidents and maintenance events, groups the
 * parsed records by service, and records three measures per service. The constructor reads
 * credential, proxy and domain parameters and builds a run-as command prefix once. Each
 * computeMeasures call may first update proxy settings and resolve the domain, then runs the
 * script and rebuilds servicInfoInc and servicInfoMnc. The detailed-diagnosis class reads these
 * two tables after a run, and also keeps its own per-table comparison lists on this object.
 * freeTest resets both tables.
 */
package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ODBSrvcHlhTest extends GenericTest {
	
	/**
	 * Defaults are empty strings so the length and "none" checks in computeMeasures still work
	 * when a parameter is left blank.
	 */
	String O365_user="",password="",proxyUsr="",proxyPass="";
	String domainUser="",domainPwd="",domainName="",proxyHst="",proxyPrt="",runAs;
	double lic=0.0;

	/**
	 * Static, so one separator is shared by every instance and by the detailed-diagnosis class; it
	 * is looked up from agent settings only while it is still empty.
	 */
	public static String fieldSep = new String("");
	String External;
	EgUtilities egUtil = EgUtilities.createInstance();
	O365Util util = O365Util.getInstance();
	String O365_domain = "";
	/**
	 * Maps a service name to an ArrayList of "eventId#fields" strings, where the fields are joined
	 * with fieldSep; servicInfoMnc has the same shape for maintenance events.
	 */
	Hashtable servicInfoInc=new Hashtable();
	Hashtable servicInfoMnc=new Hashtable();
	/**
	 * Comparison keys from the previous detailed-diagnosis call; only the detailed-diagnosis class
	 * reads and replaces these two lists.
	 */
	ArrayList serviceIncdntsCmprng=new ArrayList();
	ArrayList maintnceevntsCamprng=new ArrayList();


	public ODBSrvcHlhTest(String[] args) {
		super(args);
		setMeasureCount(measureCount);
		isNewDynamicInfoTest = true;
		needAgentlessDD = true;
		if(fieldSep.length()==0)
			fieldSep = new EgTesterInfo("agent").getDDSeparator1();
		O365_domain = "";
		O365_user = this.getValueForParam("O365_User_Name");
		password = this.getValueForParam("O365_Password");
		String temp = this.getValueForParam("Proxy_User_Name");
		// A null or whitespace-only value leaves the field at its empty default.
		if (temp != null && temp.trim().length() > 0)
			proxyUsr = temp;
		temp = this.getValueForParam("Proxy_Password");
		if (temp != null && temp.trim().length() > 0)
			proxyPass = temp;
		temp = this.getValueForParam("Domain_User_Name");
		if (temp != null && temp.trim().length() > 0)
			domainUser = temp;
		temp = this.getValueForParam("Domain_Password");
		if (temp != null && temp.trim().length() > 0)
			domainPwd = temp;
		temp = this.getValueForParam("Domain_Name");
		if (temp != null && temp.trim().length() > 0)
			domainName = temp;
		temp = this.getValueForParam("Proxy_Host");
		if (temp != null && temp.trim().length() > 0){
			proxyHst=temp;
		}
		temp = this.getValueForParam("Proxy_Port");
		if (temp != null && temp.trim().length() > 0){
			proxyPrt=temp;
		}
		// The domain values may still be empty here; computeMeasures uses this prefix only when
		// all three are set and none is "none".
		runAs = EgInstallInfo.getInstallDir()+"/bin/eGRunAS.exe "+
				domainUser+" "+EgCrypt.oldencrypt(domainPwd)+" "+domainName+" powershell";
	}

	public void computeMeasures(Hashtable params) {
		// measurePeriod is in milliseconds and becomes a negative whole-minute count for the
		// script, e.g. 300000 gives 5 and then -5.
		int mp = (int)measurePeriod / 1000 / 60;
		mp = mp * (-1);
		try {
			// isFrstRunIE is static and is cleared after the update, so the proxy script runs at
			// most once per process; it is skipped when host or port is "none".
			if(!proxyHst.equalsIgnoreCase("none") && !proxyPrt.equalsIgnoreCase("none")
					&& O365Util.isFrstRunIE){
				String script = EgInstallInfo.getInstallDir()+"/lib/UpdateIEProxySettings.ps1"+" "+proxyHst+":"+proxyPrt;
				String cmd = "powershell.exe \""+script;
				// The run-as wrapper is used only if the domain user, password and name are all
				// non-empty and none is "none"; otherwise plain powershell.exe runs the script.
				if(domainUser.length() > 0 && domainPwd.length() > 0 && domainName.length() > 0 && !domainUser.equalsIgnoreCase("none") && !domainPwd.equalsIgnoreCase("none") && !domainName.equalsIgnoreCase("none"))
					cmd = runAs+" "+"\"-file "+script+"\"";
				egUtil.getExecOutputLinesFromeGRunas(cmd);
				O365Util.isFrstRunIE = false;
			}

			// The domain is resolved only while it is empty; an empty result logs an error and
			// returns with no measures, so the next call tries again.
			if(O365_domain==null || O365_domain.equals("")){
				O365_domain = util.getInitialDomain(O365_user, password, domainUser, domainPwd, domainName,proxyUsr,proxyPass,proxyHst,proxyPrt);
				if(O365_domain.length()==0){
					logToErrorFile("ERROR", entity,"ODBSrvcHlhTest - Please check the o365 credentials");
					return;
				}

			}

			/**** Create an runtime process here ****/
			String script = EgInstallInfo.getInstallDir()+"\\lib\\ODBservHeal.ps1\" "+O365_user+" "+O365Util.O365Encrypt(password)+
					" "+proxyUsr+" "+O365Util.O365Encrypt(proxyPass)+" "+mp+"#"+proxyHst+":"+proxyPrt;
			// The signed-script setting switches to another copy of the script; the arguments stay
			// the same: user, encrypted password, proxy user, encrypted proxy password, then
			// minutes#host:port.
			if (EgMainAgent.isPSSignedScriptEnabled) {
				script = EgInstallInfo.getInstallDir() + "/bin/PSSignedScripts/lib/ODBservHeal.ps1 " + O365_user + " " + O365Util.O365Encrypt(password) +
						" " + proxyUsr + " " + O365Util.O365Encrypt(proxyPass) + " " + mp + "#" + proxyHst + ":" + proxyPrt;
			}
			String cmd = "powershell.exe \""+script;
			if(domainUser.length() > 0 && domainPwd.length() > 0 && domainName.length() > 0 && !domainUser.equalsIgnoreCase("none") && !domainPwd.equalsIgnoreCase("none") && !domainName.equalsIgnoreCase("none"))
				cmd = runAs+" "+"\"-file "+script+"\"";
			ArrayList output = egUtil.getExecOutputLinesFromeGRunas(cmd);
			// The output must hold exactly two lists, standard output lines at index 0 and error
			// lines at index 1; any other shape ends the call without measures.
			if(output==null || output.size()!=2){
				return;
			}
			ArrayList errors = (ArrayList) output.get(1);
			if(errors == null || errors.size()<=0)
			{
				ArrayList list= (ArrayList) output.get(0);
				if(list!=null && list.size()>0)
				{
					// Fresh tables drop the previous run's records; this happens only when the
					// script returned lines.
					servicInfoInc = new Hashtable();
					servicInfoMnc = new Hashtable();
					String line="";
					String msage="";
					int count=0;
					// Skips leading lines until the first one that starts with "Incident" or
					// "Maintenance"; if there is no such line, count goes back to 0 and every line
					// is scanned.
					for( count=0;count<list.size();count++)
					{
						String tmp=list.get(count).toString().trim();
						if(tmp.startsWith("Incident") || tmp.startsWith("Maintenance"))
							break;
					}
					if(count==list.size())
						count=0;
					// A record may span several lines. Lines build up in line until one ends with
					// "##msage##", which completes msage. For example "Incident~!~A" followed by
					// "~!~B##msage##" gives "Incident~!~A~!~B".
					for(int i=count;i<list.size();i++)
					{
						String tmp=list.get(i).toString().trim();
						if(tmp.endsWith("##msage##"))
							msage=line+tmp.replace("##msage##", "");
						else
						{
							line=line+tmp;
						}
						if(msage!="" && msage.startsWith("Incident"))
						{
							// Fields are split on "~!~"; index 0 is the record tag, 1 the event id
							// and 2 to 11 the details, and each blank detail becomes "-".
							String[] arr = msage.split("~!~");
							String eventId = arr[1].trim();

							String status = arr[2].trim();
							if(status.isEmpty())
								status="-";
							String impactClassification = arr[3].trim();
							if(impactClassification.isEmpty())
								impactClassification="-";
							String impactDateandTime = arr[4].trim();
							if(impactDateandTime.isEmpty())
								impactDateandTime="-";
							String feature = arr[5].trim();
							if(feature.isEmpty())
								feature="-";
							String service = arr[6].trim();
							if(service.isEmpty())
								service="-";
							service=service.trim();
							String tags = arr[7].trim();
							if(tags.isEmpty())
								tags="-";
							String categoryId = arr[8].trim();
							if(categoryId.isEmpty())
								categoryId="-";
							String categroyDetails = arr[9].trim();
							if(categroyDetails.isEmpty())
								categroyDetails="-";
							String userImpactLevel = arr[10].trim();
							if(userImpactLevel.isEmpty())
								userImpactLevel="-";

							String message=arr[11].trim();
							if(message.isEmpty())
								message="-";
							// Lowercasing makes the marker searches below ignore case, but the
							// summary is lowercase too.
							message=message.toLowerCase();
							String titleOnward="",summary="";
							if(message.contains("title:"))
							{
								try {
									// The summary starts at the last "title:". It takes the title
									// up to "user impact:", then the text from there to "more
									// info:" or else to "current status:". Next comes the
									// estimated-time span if both of its markers occur, then
									// everything from "next update by:". Without "user impact:",
									// the index stays 0 and the summary begins with ". ".
									titleOnward=message.substring(message.lastIndexOf("title:"));
									String titlePart="",impactToMoreInfo="";
									int userImpactIndex=0;
									if(titleOnward.contains("user impact:"))
									{
										userImpactIndex=titleOnward.indexOf("user impact:");
										titlePart=titleOnward.substring(0,userImpactIndex).trim();
									}
									titlePart=titlePart+". ";
									String impactToStatus="";
									if(titleOnward.contains("more info:"))
										impactToMoreInfo=titleOnward.substring(userImpactIndex,titleOnward.indexOf("more info:")).trim();
									else if(titleOnward.contains("current status:"))
										impactToStatus=titleOnward.substring(userImpactIndex,titleOnward.indexOf("current status:")).trim();
									summary=titlePart+impactToMoreInfo+impactToStatus+" ";
									if(titleOnward.contains("estimated time to resolve:") && titleOnward.contains("preliminary root cause:"))
									{
										String timeToResolve=titleOnward.substring(titleOnward.indexOf("estimated time to resolve:"),titleOnward.indexOf("preliminary root cause:")).trim();
										summary=summary+timeToResolve+" ";
									}
									if(titleOnward.contains("next update by:"))
									{
										String nextUpdate=titleOnward.substring(titleOnward.indexOf("next update by:")).trim();
										summary=summary+nextUpdate;
									}
								} catch (Exception e) {
									e.printStackTrace();
									logToErrorFile("ERROR", entity,"Error Occured in ODBSrvcHlhTest "+e.getMessage());
									summary=titleOnward;
								}
							}
							// line now holds the record's nine output fields, joined with
							// fieldSep, and is stored under its service prefixed by "eventId#";
							// resetting msage and line afterwards starts the next record cleanly.
							line=impactClassification+fieldSep+impactDateandTime+fieldSep+feature+fieldSep+service+fieldSep+tags+fieldSep+categoryId+fieldSep +
									categroyDetails+fieldSep+summary+fieldSep+userImpactLevel;
							if(servicInfoInc.containsKey(service))
								((ArrayList)servicInfoInc.get(service)).add(eventId+"#"+line);
							else
							{
								ArrayList arrlist=new ArrayList();
								arrlist.add(eventId+"#"+line);
								servicInfoInc.put(service, arrlist);
							}
							msage="";
							line="";
						}
						// Maintenance records are parsed the same way but go into servicInfoMnc.
						if(msage!="" && msage.startsWith("Maintenance"))
						{
							String[] arr = msage.split("~!~");
							String eventId = arr[1].trim();

							String status = arr[2].trim();
							if(status.isEmpty())
								status="-";
							String impactClassification = arr[3].trim();
							if(impactClassification.isEmpty())
								impactClassification="-";
							String impactDateandTime = arr[4].trim();
							if(impactDateandTime.isEmpty())
								impactDateandTime="-";
							String feature = arr[5].trim();
							if(feature.isEmpty())
								feature="-";
							String service = arr[6].trim();
							if(service.isEmpty())
								service="-";
							service=service.trim();
							String tags = arr[7].trim();
							if(tags.isEmpty())
								tags="-";
							String categoryId = arr[8].trim();
							if(categoryId.isEmpty())
								categoryId="-";
							String categroyDetails = arr[9].trim();
							if(categroyDetails.isEmpty())
								categroyDetails="-";
							String userImpactLevel = arr[10].trim();
							if(userImpactLevel.isEmpty())
								userImpactLevel="-";

							String message=arr[11].trim();
							if(message.isEmpty())
								message="-";
							message=message.toLowerCase();
							String titleOnward="",summary="";
							if(message.contains("title:"))
							{
								try {
									titleOnward=message.substring(message.lastIndexOf("title:"));
									String titlePart="",impactToMoreInfo="";
									int userImpactIndex=0;
									if(titleOnward.contains("user impact:"))
									{
										userImpactIndex=titleOnward.indexOf("user impact:");
										titlePart=titleOnward.substring(0,userImpactIndex).trim();
									}
									titlePart=titlePart+". ";
									String impactToStatus="";
									if(titleOnward.contains("more info:"))
										impactToMoreInfo=titleOnward.substring(userImpactIndex,titleOnward.indexOf("more info:")).trim();
									else if(titleOnward.contains("current status:"))
										impactToStatus=titleOnward.substring(userImpactIndex,titleOnward.indexOf("current status:")).trim();
									summary=titlePart+impactToMoreInfo+impactToStatus+" ";
									if(titleOnward.contains("estimated time to resolve:") && titleOnward.contains("preliminary root cause:"))
									{
										String timeToResolve=titleOnward.substring(titleOnward.indexOf("estimated time to resolve:"),titleOnward.indexOf("preliminary root cause:")).trim();
										summary=summary+timeToResolve+" ";
									}
									if(titleOnward.contains("next update by:"))
									{
										String nextUpdate=titleOnward.substring(titleOnward.indexOf("next update by:")).trim();
										summary=summary+nextUpdate;
									}
								} catch (Exception e) {
									e.printStackTrace();
									logToErrorFile("ERROR", entity,"Error Occured in ODBSrvcHlhTest "+e.getMessage());
									summary=titleOnward;
								}
							}
							line=impactClassification+fieldSep+impactDateandTime+fieldSep+feature+fieldSep+service+fieldSep+tags+fieldSep+categoryId+fieldSep +
									categroyDetails+fieldSep+summary+fieldSep+userImpactLevel;
							if(servicInfoMnc.containsKey(service))
							{
								((ArrayList)servicInfoMnc.get(service)).add(eventId+"#"+line);
							}
							else
							{
								ArrayList arrlist=new ArrayList();
								arrlist.add(eventId+"#"+line);
								servicInfoMnc.put(service, arrlist);
							}
							msage="";
							line="";
						}
					}
					String eventIds="";
					// Adds one measure row per service that has incidents: incident count,
					// maintenance count for the same service (0 if none), then 0 if any of its
					// event ids contains "NOTOKSERVICE", else 1.
					if(servicInfoInc.size()>0 && servicInfoInc!=null)
					{
						Set set=servicInfoInc.entrySet();
						Iterator iterator=set.iterator();
						while(iterator.hasNext())
						{
							ArrayList arrlst=new ArrayList();
							Map.Entry mentry=(Map.Entry)iterator.next();
							String serviceName=(String) mentry.getKey();
							ArrayList value=(ArrayList)mentry.getValue();
							for(int j=0;j<value.size();j++)
							{
								// The text before the first "#" is the event id; eventIds joins
								// all ids for this service and is cleared at the end of each
								// service.
								String[] values=value.get(j).toString().trim().split("#");
								eventIds=eventIds+values[0];
							}
							arrlst.add(new Double(value.size()));
							if(servicInfoMnc.containsKey(serviceName))
							{
								ArrayList arrlist=(ArrayList)servicInfoMnc.get(serviceName);
								arrlst.add(new Double(arrlist.size()));
							}
							else
								arrlst.add(new Double(0));
							if(eventIds.contains("NOTOKSERVICE"))
								arrlst.add(new Double(0));
							else
								arrlst.add(new Double(1));
							eventIds="";
							this.addNewMeasure(arrlst);
						}
					}
				}
				// Services with only maintenance events get no row above, so "OneDrive Business"
				// gets a row with 0 incidents, its maintenance count and 1 whenever it has no
				// incident entry.
				ArrayList availServices=new ArrayList();
				availServices.addAll(servicInfoInc.keySet());
				ArrayList services=new ArrayList();
				services.add("OneDrive Business");
				for(int i=0;i<services.size();i++)
				{
					if(availServices.contains(services.get(i)))continue;
					ArrayList arrList=new ArrayList();
					arrList.add(new Double(0));
					arrList.add(new Double(servicInfoMnc.containsKey(services.get(i))?((ArrayList)servicInfoMnc.get(services.get(i))).size():0));
					arrList.add(new Double(1));
					this.addNewMeasure(arrList);
				}

			}
			else{
				// Nonempty script errors produce no measures for this call.
				System.err.println("[ODBSrvcHlhTest]: Error occured in powershell script"+errors);
			}
		} catch (Exception e) {
			// Any failure is logged; rows already added before it remain.
			e.printStackTrace();
			logToErrorFile("ERROR", entity,"Error Occured in ODBSrvcHlhTest "+e);
		}
	}

	/**
	 * Only the tables are reset; the comparison lists survive, so the detailed-diagnosis dedup
	 * carries across runs.
	 */
	public void freeTest(){
		servicInfoInc=new Hashtable();
		servicInfoMnc=new Hashtable();
	}
}
