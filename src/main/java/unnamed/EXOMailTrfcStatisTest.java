/*
 * Collects mail traffic statistics by running a PowerShell script with the account's and proxy's
 * credentials, then parsing its output lines into per-domain numeric measures and detail lists.
 * computeMeasures resolves and caches the initial domain, builds and runs the command, and walks
 * the output lines. Each domain block opens with a start marker that calls intializingmeasures,
 * fills the shared fields from tagged lines, and closes with a matching end marker that calls
 * addingmeasurestoaddnewMeasure to report the values and file the detail lists in infoddlist under
 * the domain. The fields are one shared scratch state, so a domain's lines must arrive between its
 * own start and end markers.
 */
package unnamed;

import com.eg.IniFile;
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class EXOMailTrfcStatisTest extends EXOBaseTest{
	EgUtilities egUtil = EgUtilities.createInstance();
	O365Util util = O365Util.getInstance();
	/**
	 * Cached across calls: computeMeasures looks the domain up only while this is null or empty,
	 * so a failed lookup is retried on the next run.
	 */
	String O365_domain = "";
	/**
	 * Maps each detail-list name to that list for the domain being assembled; it is replaced in
	 * intializingmeasures and in freeTest.
	 */
	Hashtable ddlist=new Hashtable();
	/**
	 * Maps a domain name to the ddlist built for it; unlike ddlist it is not reset per domain, so
	 * it gathers every domain committed until freeTest.
	 */
	Hashtable infoddlist=new Hashtable();
	/**
	 * Integer division truncates, so a measurePeriod of 300000 gives 5 and 90000 gives 1.
	 */
	long testfrequency = measurePeriod/(60*1000);
	boolean toHideAdminTraffic = true;
	
	public EXOMailTrfcStatisTest(String[] args) {
		super(args);
		setMeasureCount(measureCount);
		isNewDynamicInfoTest = true;
		needAgentlessDD = true;
		O365_domain = "";
		IniFile egConfFile = new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_tests.ini");
		// Admin traffic stays hidden unless this setting, trimmed, is "yes" or "true" in any case;
		// any other value or a missing key leaves toHideAdminTraffic true.
		String showAdminTraffic = egConfFile.getValue("AGENT_SETTINGS", "SPOShowUserFileAct");
		if(showAdminTraffic != null && showAdminTraffic.trim().length() > 0 && (showAdminTraffic.trim().equalsIgnoreCase("yes") || showAdminTraffic.trim().equalsIgnoreCase("true"))) {
			toHideAdminTraffic = false;
		}
	}

	double Unique_senders=0.0;
	double Unique_receivers=0.0;
	double Unique_sender_IPs=0.0;
	/**
	 * Counts and sizes start at -5 rather than 0 and keep it unless a Totals or emailsCountAndSize
	 * line with the exact token count arrives for the domain.
	 */
	double Inbound_mail_items=-5;
	double Inbound_mails_size=-5;
	double Outbound_mail_items=-5;
	double Outbound_mails_size=-5;
	double Total_mail_items=-5;
	double Total_mails_size=-5;
	double Internal_emails_sent=-5;
	double Size_Internal_emails_sent=-5;
	double Internal_emails_recvd=-5;
	double Size_Internal_emails_recvd=-5;
	double External_emails_sent=-5;
	double Size_external_emails_sent=-5;
	double External_emails_recvd=-5;
	double Size_external_emails_recvd=-5;
	double none=0;
	double delivered=0;
	double pending=0;
	double failed=0;
	double expanded=0;
	double resolved=0;
	double filtredasspam=0;
	double gettingstatus=0;
	double quarantined=0;
	double unknown=0;
	
	double uniquesendersdomns=0;
	double uniquerecpdomns=0;
	
	/**
	 * Per-domain detail lists, each holding one entry per output line. intializingmeasures
	 * replaces them with new lists instead of clearing them, so lists already stored in infoddlist
	 * for an earlier domain keep their contents.
	 */
	ArrayList Inbounditemsdd=new ArrayList();
	ArrayList Inboundsizedd=new ArrayList();
	ArrayList Outbounditemsdd=new ArrayList();
	ArrayList Outboundsizedd=new ArrayList();
	ArrayList Outmail_Outbound_itemsdd=new ArrayList();
	ArrayList Outmail_inbound_itemsdd=new ArrayList();
	ArrayList Inmail_Outbound_itemsdd=new ArrayList();
	ArrayList Inmail_inbound_itemsdd=new ArrayList();
	
	ArrayList failstatusdd=new ArrayList();
	ArrayList nonestatusdd=new ArrayList();
	ArrayList Pendingstatusdd=new ArrayList();
	ArrayList unknownstatusdd=new ArrayList();
	ArrayList quarantinedstatusdd=new ArrayList();
	ArrayList unq_send_domsdd=new ArrayList();
	ArrayList unq_recp_domsdd=new ArrayList();
	ArrayList spam_lst=new ArrayList();
	/**
	 * Positional list of the values reported for one domain; rebuilt for each domain by
	 * intializingmeasures.
	 */
	ArrayList measures = new ArrayList();
	@Override
	public void computeMeasures(Hashtable htResults) {
		
		try{
		
			
			if(O365_domain==null ||O365_domain.equals("")){
				O365_domain = util.getInitialDomain(xchngUserName, xchngPwd , domainUser ,domainPwd , domainName,  proxyUsr, proxyPass, proxyHst, proxyPrt);
				// Returning here skips the script run for this cycle and leaves O365_domain empty,
				// so the lookup is retried next time.
				if(O365_domain.length() == 0){
					logToErrorFile("ERROR",entity,"EXOMailTrfcStatisTest - Please check the o365 credentials");
					return;
				}
			}
			
			IniFile egConfig = new IniFile(egInstallPath+"/agent/config/eg_tests.ini");
			String inExcl = egConfig.getValue("MSExchangeOnline_params","Excluded_mailboxes_inmsgs");
			if(inExcl==null || inExcl.length()<=0)
			{
				// A blank exclusion list becomes one space so the last '#' field of the script
				// argument is not empty.
				inExcl = " ";
			}
			getMailProtBasedCSV();
			// The script gets user, encrypted password, proxy user and encrypted proxy password as
			// separate arguments, then one '#'-joined field of hide flag, reporting name,
			// host:port and exclusions.
			String gscSessionCmd = EgInstallInfo.getInstallDir()+"\\lib\\EXOMailTrafficStats.ps1"+" "+xchngUserName+" "+O365Util.O365Encrypt(xchngPwd)+" "+proxyUsr+" "+O365Util.O365Encrypt(proxyPass)+" "+toHideAdminTraffic+"#"+reportingName+"#"+proxyHst+":"+proxyPrt+ "#"+inExcl;
			// The signed-script path differs only in location; the arguments are identical.
			if(EgMainAgent.isPSSignedScriptEnabled){
				gscSessionCmd = EgInstallInfo.getInstallDir()+"/bin/PSSignedScripts/lib/EXOMailTrafficStats.ps1"+" "+xchngUserName+" "+O365Util.O365Encrypt(xchngPwd)+" "+proxyUsr+" "+O365Util.O365Encrypt(proxyPass)+" "+toHideAdminTraffic+"#"+reportingName+"#"+proxyHst+":"+proxyPrt+ "#"+inExcl;
			}
			
			String batchfile = "powershell.exe \""+gscSessionCmd;
			// Only when all three domain credentials differ from "none" is the script run through
			// the runAs prefix with -file; otherwise powershell.exe runs it directly.
			if(!domainUser.equalsIgnoreCase("none") && !domainPwd.equalsIgnoreCase("none") && !domainName.equalsIgnoreCase("none")){
				batchfile = runAs+" "+"\"-file "+gscSessionCmd+"\"";
			}
			ArrayList exOutStr = egUtil.getExecOutputLinesFromeGRunas(batchfile);
			// domain whose measures are being collected; kept across output lines
			String reportname = "";
			// The code reads element 0 as output lines and element 1 as error lines, so any other
			// shape ends the run without parsing.
			if(exOutStr == null || exOutStr.size() != 2)
			return;
			ArrayList errInfo = (ArrayList)exOutStr.get(1);
			// Script errors are logged but do not stop parsing of whatever output came back.
			if(errInfo != null && errInfo.size() > 0){
				logToErrorFile("ERROR",entity," Error occured in powershell script"+errInfo);
			}
			
			
			ArrayList powerShellAlertOrLogs = (ArrayList)exOutStr.get(0);
			if(powerShellAlertOrLogs == null || powerShellAlertOrLogs.size() == 0){
				logToErrorFile("INFO",entity," No MailTrafficStatistics details found");
				return;
			}
			
			// Every prefix test below is a separate if rather than an else-if, so a line is
			// checked against all of them in turn.
			for(int k = 0; k < powerShellAlertOrLogs.size(); k++){
				
				String str = (String)powerShellAlertOrLogs.get(k);
			
				if(str.startsWith("ReadFile:")){
					// str is reassigned to the remainder, so the later prefix tests see the file
					// list rather than the original line.
					str = str.substring("ReadFile:".length());
					ArrayList fileList = util.mytokens(str, ",");
					if(fileList != null && fileList.size() > 0){
						for(int i = 0; i < fileList.size(); i++) {
							// The cast binds before the division, so a measurePeriod of 300000
							// passes 300; only a positive result is logged.
							int diff = util.HowOldIsLatestFile((fileList.get(i)).toString(), ((int) measurePeriod/1000));
							if(diff > 0){
								logToErrorFile("INFO",entity,"["+reportingName+"]"+"Reading data from "+fileList+" and the data is "+diff+" measurement old");
							}
						}
					}
				}
				if(str.startsWith("gettingmeasuresofSpecificDomains#")) {
					reportname=str.substring("gettingmeasuresofSpecificDomains#".length()).trim();
					// Resets every field and list, so anything parsed before this marker and not
					// committed is discarded.
					intializingmeasures();
					
				}
				if(str.startsWith("donewithMeasuresofdomain#")) {	
					String domain=str.substring("donewithMeasuresofdomain#".length());
					
						// The end marker commits only if its trimmed name matches the open domain,
						// ignoring case; a mismatch leaves the values pending until the next start
						// marker wipes them.
						if(domain.trim().equalsIgnoreCase(reportname) & !reportname.equals(""))
						{
	
							addingmeasurestoaddnewMeasure(reportname);
							// Clearing the name stops a repeated end marker from reporting the
							// same domain twice.
							reportname="";
						}
				}
				if(str.startsWith("SenderAddress")) {
					
					// The value lies between the prefix and the "#@!" marker, so "SenderAddress 12
					// #@!" yields 12; without the marker indexOf gives -1, substring throws, and
					// the catch ends the loop.
					String uniquesenders=str.substring("SenderAddress".length(),str.indexOf("#@!")).trim();
					Unique_senders=util.toDouble(uniquesenders);
					
				}
				if(str.startsWith("RecipientAddress")) {
					
					String Unique_Recipents=str.substring("RecipientAddress".length(),str.indexOf("#@!")).trim();
					Unique_receivers=util.toDouble(Unique_Recipents);
					
				}
				if(str.startsWith("FromIP")) {
					
					String UniqueFromIP=str.substring("FromIP".length(),str.indexOf("#@!")).trim();
					Unique_sender_IPs=util.toDouble(UniqueFromIP);
				}
				if(str.startsWith("Totals")) {
					
					// Six '~' tokens arrive in the order inbound size, outbound size, inbound
					// items, outbound items, total items, total size, which differs from the order
					// they are reported in.
					String Mailsizeandtotalcounts=str.substring("Totals".length(),str.indexOf("#@!")).trim();
					StringTokenizer st=new StringTokenizer(Mailsizeandtotalcounts,"~");
					// StringTokenizer drops empty tokens, so "1~~2~3~4~5~6" counts five and all
					// six values stay at -5.
					if(st.countTokens()==6) {
						Inbound_mails_size=util.toDouble(st.nextToken());
						Outbound_mails_size=util.toDouble(st.nextToken());
						Inbound_mail_items=util.toDouble(st.nextToken());
						Outbound_mail_items=util.toDouble(st.nextToken());
						Total_mail_items=util.toDouble(st.nextToken());
						Total_mails_size=util.toDouble(st.nextToken());
					}
				}	
				if(str.startsWith("emailsCountAndSize##")) {
					
					String InternalExtearnalsize=str.substring("emailsCountAndSize##".length()).trim();
					StringTokenizer st=new StringTokenizer(InternalExtearnalsize,"~");
					// Eight tokens form count-then-size pairs for internal sent, internal
					// received, external sent and external received; any other count leaves all
					// eight at -5.
					if(st.countTokens()==8) {
						
						Internal_emails_sent=util.toDouble(st.nextToken());
						Size_Internal_emails_sent=util.toDouble(st.nextToken());
						Internal_emails_recvd=util.toDouble(st.nextToken());
						Size_Internal_emails_recvd=util.toDouble(st.nextToken());
						External_emails_sent=util.toDouble(st.nextToken());
						Size_external_emails_sent=util.toDouble(st.nextToken());
						External_emails_recvd=util.toDouble(st.nextToken());
						Size_external_emails_recvd=util.toDouble(st.nextToken());
						
					}
				}
				// Lines containing "Recipient" anywhere are skipped. Commas become "~!~", so "a,b"
				// is stored as "a~!~b".
				if(str.startsWith("InboundSize")&& !str.contains("Recipient")) {
					String insize=str.substring("InboundSize".length()).trim().replace(",", "~!~");
					
					Inboundsizedd.add(insize);
					}
				
				if(str.startsWith("OutboundSize")&& !str.contains("Recipient")) {
					String outsize=str.substring("OutboundSize".length()).trim().replace(",", "~!~");
					
					Outboundsizedd.add(outsize);
					}
				
				if(str.startsWith("InboundItems")&& !str.contains("Recipient")) {
					String iteminbound=str.substring("InboundItems".length()).trim().replace(",", "~!~");
					
					Inbounditemsdd.add(iteminbound);
				}
				
				if(str.startsWith("OutboundItems")&& !str.contains("Recipient")) {
					String outitems=str.substring("OutboundItems".length()).trim().replace(",", "~!~");
					
					Outbounditemsdd.add(outitems);
				}
				
				
				
				// Same rule as the inbound and outbound lists: the prefix is stripped, commas
				// become "~!~", and lines mentioning "Recipient" are skipped.
				if(str.startsWith("Externalemailsent")&& !str.contains("Recipient")) {
					String exsntitems=str.substring("Externalemailsent".length()).trim().replace(",", "~!~");
					
					Outmail_Outbound_itemsdd.add(exsntitems);
					
				}
				
				
				if(str.startsWith("Externalemailrecived")&& !str.contains("Recipient")) {
					String exrecvitems=str.substring("Externalemailrecived".length()).trim().replace(",", "~!~");
					
					Outmail_inbound_itemsdd.add(exrecvitems);
					
				}
				
				
				
				if(str.startsWith("Internalemailsent")&& !str.contains("Recipient")) {
					String intsntitems=str.substring("Internalemailsent".length()).trim().replace(",", "~!~");
					
					Inmail_Outbound_itemsdd.add(intsntitems);
					
				}
				
				
				if(str.startsWith("Internalemailreceving")&& !str.contains("Recipient")) {
					String intrecvtitems=str.substring("Internalemailreceving".length()).trim().replace(",", "~!~");
					
					Inmail_inbound_itemsdd.add(intrecvtitems);
					
				}
				
				
				
				if(str.startsWith("#statusMeasure")) {
					str=str.substring("#statusMeasure".length()).trim();
					
					// Unlike StringTokenizer, split keeps empty middle fields but drops trailing
					// empty ones, so exactly ten fields are required. They arrive as none, failed,
					// pending, delivered, expanded, resolved, spam, getting-status, quarantined,
					// unknown.
					String[] splt = str.split("~");
					if(splt.length == 10) {
						none=util.toDouble(splt[0]);
						failed=util.toDouble(splt[1]);
						pending=util.toDouble(splt[2]);
						delivered=util.toDouble(splt[3]);
						expanded=util.toDouble(splt[4]);
						resolved=util.toDouble(splt[5]);
						filtredasspam=util.toDouble(splt[6]);
						gettingstatus=util.toDouble(splt[7]);
						quarantined=util.toDouble(splt[8]);
						unknown=util.toDouble(splt[9]);
					}
					
				}
				
				if(str.startsWith("#delstatusdd")) {
					// The status word picks the list; the rest of the line is stored untrimmed,
					// with commas kept. A status word other than these six is dropped.
					str=str.substring("#delstatusdd".length()).trim();
					if(str.startsWith("None")) {
					str=str.substring("None".length());
					nonestatusdd.add(str);
					}
					if(str.startsWith("Failed")) {
						str=str.substring("Failed".length());
						failstatusdd.add(str);
						}
					if(str.startsWith("Pending")) {
						str=str.substring("Pending".length());
						Pendingstatusdd.add(str);
						}
					if(str.startsWith("Unknown")) {
						str=str.substring("Unknown".length());
						unknownstatusdd.add(str);
						}
					if(str.startsWith("Quarantined")) {
						str=str.substring("Quarantined".length());
						quarantinedstatusdd.add(str);
						}
					
					if(str.startsWith("Spam")) {
						str=str.substring("Spam".length());
						spam_lst.add(str);
						}
			
				}
				
				
				if(str.startsWith("uniquesdominascount")) {
					
					String uniqdomscount=str.substring("uniquesdominascount".length()).trim();
					StringTokenizer st=new StringTokenizer(uniqdomscount,"~");
					// The two tokens are the sender-domain count, then the recipient-domain count;
					// any other count leaves both at 0.
					if(st.countTokens()==2) {
						
						uniquesendersdomns=util.toDouble(st.nextToken());
						uniquerecpdomns=util.toDouble(st.nextToken());
					}
				}
				if(str.startsWith("uniqueSenderDomains")&& !str.contains("Recipient")) {
					String senderdomains=str.substring("uniqueSenderDomains".length()).trim().replace(",", "~!~");
					
					unq_send_domsdd.add(senderdomains);
					
				}
				
				// The prefix is spelled "Recipent", so it does not contain "Recipient" and these
				// lines pass the exclusion check.
				if(str.startsWith("uniqueRecipentDomains")&& !str.contains("Recipient")) {
					String senderdomains=str.substring("uniqueRecipentDomains".length()).trim().replace(",", "~!~");
					
					unq_recp_domsdd.add(senderdomains);
					
				}
					
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
			logToErrorFile("ERROR",entity,"Error Occured in EXOMailTrfcStatisTest ");
		}

	}

	@Override
	public void freeTest() {
		// New tables replace the old ones, so detail lists stored for earlier domains stay
		// reachable only through references held elsewhere.
		ddlist=new Hashtable();
		infoddlist=new Hashtable();
	}
	public static void main(String[] args) {
		
		EXOMailTrfcStatisTest xx= new EXOMailTrfcStatisTest(null);
		// computeMeasures never reads htResults, so the null argument is not dereferenced there.
		xx.computeMeasures(null);
	}
	public void addingmeasurestoaddnewMeasure(String reportname)
	{
		// Internal mail counts as both sent and received, so their difference is taken off the
		// inbound and total item counts: with 40 sent, 30 received, 100 inbound and 150 total, the
		// reported values are 90 and 140.
		double diff = Internal_emails_sent-Internal_emails_recvd;
		// The list holds no names, only positions, so the order of these adds is what links each
		// value to a measure; reordering or inserting one shifts every later value.
		measures.add(new Double(Unique_senders));
		measures.add(new Double(Unique_receivers));
		measures.add(new Double(Unique_sender_IPs));
		measures.add(new Double(Inbound_mail_items-diff));
		measures.add(new Double(Inbound_mails_size));
		measures.add(new Double(Outbound_mail_items));
		measures.add(new Double(Outbound_mails_size));
		measures.add(new Double(Total_mail_items-diff));
		measures.add(new Double(Total_mails_size));
		measures.add(new Double(Internal_emails_sent));
		measures.add(new Double(Size_Internal_emails_sent));
		measures.add(new Double(Internal_emails_recvd));
		measures.add(new Double(Size_Internal_emails_recvd));
		measures.add(new Double(External_emails_sent));
		measures.add(new Double(Size_external_emails_sent));
		measures.add(new Double(External_emails_recvd));
		measures.add(new Double(Size_external_emails_recvd));
		measures.add(new Double(none));
		measures.add(new Double(failed));
		measures.add(new Double(pending));
		// Internal received mail is added to delivered unless it is still negative, so 20
		// delivered and 30 received report 50, while a -5 count adds nothing.
		measures.add(new Double(delivered+(Internal_emails_recvd<0?0:Internal_emails_recvd)));
		measures.add(new Double(expanded));
		// The two unique-domain counts sit between expanded and resolved in the reported order.
		measures.add(new Double(uniquesendersdomns));
		measures.add(new Double(uniquerecpdomns));
		
		measures.add(new Double(resolved));
		measures.add(new Double(filtredasspam));
		measures.add(new Double(gettingstatus));
		measures.add(new Double(quarantined));
		measures.add(new Double(unknown));
		
		ddlist.put("Inboundsizedd", Inboundsizedd);
		ddlist.put("Outboundsizedd", Outboundsizedd);
		ddlist.put("Inbounditemsdd", Inbounditemsdd);
		ddlist.put("Outbounditemsdd", Outbounditemsdd);
		ddlist.put("Outmail_Outbound_itemsdd", Outmail_Outbound_itemsdd);
		ddlist.put("Outmail_inbound_itemsdd", Outmail_inbound_itemsdd);
		ddlist.put("Inmail_Outbound_itemsdd", Inmail_Outbound_itemsdd);
		ddlist.put("Inmail_inbound_itemsdd", Inmail_inbound_itemsdd);
		ddlist.put("none", nonestatusdd);
		ddlist.put("failed", failstatusdd);
		ddlist.put("pending", Pendingstatusdd);
		ddlist.put("Unknown", unknownstatusdd);
		ddlist.put("Quarantined", quarantinedstatusdd);
		ddlist.put("sender_domains", unq_send_domsdd);
		ddlist.put("recipent_domains", unq_recp_domsdd);
		ddlist.put("FilteredAsSpam", spam_lst);
		
		// The lists themselves are stored, not copies, which is why intializingmeasures must
		// allocate new ones before the next domain.
		infoddlist.put(reportname, ddlist);
		addNewMeasure(reportname,measures);
		
		
	}
	/**
	 * Restores the same starting values as the field declarations, -5 for the counts and sizes and
	 * 0 for the rest, and allocates fresh lists and a fresh ddlist.
	 */
	public void intializingmeasures() {
		Unique_senders=0;
		Unique_receivers=0;
		Unique_sender_IPs=0;
		Inbound_mail_items=-5;
		Inbound_mails_size=-5;
		Outbound_mail_items=-5;
		Outbound_mails_size=-5;
		Total_mail_items=-5;
		Total_mails_size=-5;
		Internal_emails_sent=-5;
		Size_Internal_emails_sent=-5;
		Internal_emails_recvd=-5;
		Size_Internal_emails_recvd=-5;
		External_emails_sent=-5;
		Size_external_emails_sent=-5;
		External_emails_recvd=-5;
		Size_external_emails_recvd=-5;
		none=0;
		delivered=0;
		pending=0;
		failed=0;
		expanded=0;
		resolved=0;		
		filtredasspam=0;
		gettingstatus=0;
		quarantined=0;
		unknown=0;
		uniquesendersdomns=0;
		uniquerecpdomns=0;
		Inbounditemsdd=new ArrayList();
		Inboundsizedd=new ArrayList();;
		Outbounditemsdd=new ArrayList();
		Outboundsizedd=new ArrayList();
		Outmail_Outbound_itemsdd=new ArrayList();
		Outmail_inbound_itemsdd=new ArrayList();
		Inmail_Outbound_itemsdd=new ArrayList();
		Inmail_inbound_itemsdd=new ArrayList();
		failstatusdd=new ArrayList();
		nonestatusdd=new ArrayList();
		Pendingstatusdd=new ArrayList();
		unknownstatusdd=new ArrayList();
		quarantinedstatusdd=new ArrayList();
		unq_send_domsdd=new ArrayList();
		unq_recp_domsdd=new ArrayList();
		spam_lst=new ArrayList();
		measures = new ArrayList();
		ddlist=new Hashtable();
	}
}
