/*
 * Collects remote display graphics and network counters for each client session on every cycle and
 * reports them under the session's user or client name. computeMeasures checks the NetBIOS name in
 * perfmon mode, works out OS support once and caches it, and rebuilds the client-to-user map by
 * running TSClientUserNames.exe locally or on the remote host. It then discovers the instances of
 * both counter objects and reads their counters through two EgJNIUtil handles. Rows are merged per
 * reported name into a 23-slot list in totInstWithCntrHash and passed to addNewMeasure. stopTest
 * releases both handles, and the next cycle recreates them.
 */
package unnamed;

import com.egurkha.util.EgJNIUtil;
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class RemFxUserExpTest extends GenericTest {

	private EgJNIUtil egPerfUtil1 = null;	
	private EgJNIUtil egPerfUtil2 = null;	
	/**
	 * Divisor for the bandwidth and rate columns, so a raw 2500 is reported as 2.5.
	 */
	private static double Kb = 1000;
	/**
	 * The order fixes the column index in counterValues1: column 0 is Average Encoding Time and
	 * column 8 is Source Frames/Second. The same order becomes slots 1 to 9 of each output list,
	 * so reordering or inserting a name shifts every reported measure.
	 */
	private static String[] ctrs1 = { "Average Encoding Time",
	                         "Frame Quality",
	                         "Frames Skipped/Second - Insufficient Client Resources",
		                     "Frames Skipped/Second - Insufficient Network Resources",
		                     "Frames Skipped/Second - Insufficient Server Resources",
		                     "Graphics Compression ratio",
		                     "Input Frames/Second",
		                     "Output Frames/Second",
		                     "Source Frames/Second"};
	
	/**
	 * Thirteen names; column k of counterValues2 becomes nValue(k+1) and output slot 10+k, so this
	 * order must match the unit conversions and the list layout in computeMeasures.
	 */
	private static String[] ctrs2 = { "Base TCP RTT", 
	                         "Base UDP RTT",                         
	                         "Current TCP Bandwidth", 
	                         "Current TCP RTT",
	                         "Current UDP Bandwidth",
	                         "Current UDP RTT",
	                         "FEC Rate", 
	                         "Loss Rate",
	                         "Retransmission Rate",	                         
	                         "TCP Received Rate" ,
	                         "TCP Sent Rate",
	                         "UDP Received Rate",	
	                         "UDP Sent Rate"};
	
	private static String object1 = "RemoteFX Graphics";
	private static String object2 = "RemoteFX Network";
	
	/**
	 * Maps a lowercase client name, with '#' replaced by a space, to the user name to report. It
	 * is rebuilt from scratch on each call to setClientNameWithUserName.
	 */
	private Hashtable sessionWithUserHash = new Hashtable();
	/**
	 * Maps a reported name to its 23-slot list: session count, 9 graphics values and 13 network
	 * values. It is emptied at the start of every computeMeasures.
	 */
	private Hashtable totInstWithCntrHash = new Hashtable();
	private boolean isReportByDomainName = false;
	private String osName = "";
	/**
	 * Counts agentless cycles; the remote exe check runs only while this is 0, and the counter
	 * returns to 0 once it reaches a random threshold drawn from maxCheckCt.
	 */
	private int checkCt = 0;
	private static int maxCheckCt = 24;
	/**
	 * Cached result of isSupportedOs. It is computed on the first call only.
	 */
	private boolean osSupported = false;
	/**
	 * Makes computeMeasures call isSupportedOs only on its first run.
	 */
	private boolean firstTime = true;

	/**
	 * Report_by_domain_name set to yes or true, in any case, keeps the domain in reported user
	 * names; any other value, or no value, strips it.
	 */
	public RemFxUserExpTest(String[] cmdParts) {

		super(cmdParts);

		setMeasureCount(measureCount);
		isNewDynamicInfoTest = true;

		String reportByDomName = getValueForParam("Report_by_domain_name");
		if (reportByDomName != null) {
			if (reportByDomName.equalsIgnoreCase("yes")
					|| reportByDomName.equalsIgnoreCase("true")) {
				isReportByDomainName = true;
			} else {
				isReportByDomainName = false;
			}
		} else {
			isReportByDomainName = false;
		}

	}

	@Override
	public void computeMeasures(Hashtable dbDetails) {
		

		double[][] counterValues1 = null, counterValues2 = null;
		String[] instances1={};
		String[] instances2={};
		
		// Fresh table each cycle, so sums merged in an earlier cycle are not added into this one.
		totInstWithCntrHash = new Hashtable();
		
		
		// Perfmon reads need the NetBIOS name; without it the cycle ends with an error logged and
		// no measures.
		if (isPerfmon){
			checkNbt();
			if(nbtName == null){
				errorMsg = "Failed to get the NETBios name for  "
						+ targetHost;
				logToErrorFile("ERROR", entity, errorMsg);
				return;
			}
		
		}
		
		
		if(firstTime){
			osSupported = isSupportedOs();
			firstTime = false;
		}
		
		// An unsupported OS ends every cycle silently. The cached result is never re-evaluated
		// while the object lives.
		if(!osSupported) return;
		
		// The user map must be built before the instance loop, which uses it to decide which
		// instances to report.
		setClientNameWithUserName();
		
		
		if(isPerfmon){
					
			// Rows of each counter array are indexed by position in its own instance list. Network
			// rows are matched to graphics instances by name.
			instances1 = EgJNIUtil.discoverPdhInstancesWithTotal(object1,nbtName);
			instances2 = EgJNIUtil.discoverPdhInstancesWithTotal(object2,nbtName);
			if(instances1 != null && instances2 != null){
				// Handles are created lazily and kept across cycles; stopTest nulls them, so they
				// are rebuilt on the next successful discovery.
				if(egPerfUtil1 == null){					 
					  EgJNIUtil.isHostAvailable(nbtName);					  
					  egPerfUtil1 = new EgJNIUtil();					  
				}
				if(egPerfUtil2 == null){					 
					  EgJNIUtil.isHostAvailable(nbtName);					  
					  egPerfUtil2 = new EgJNIUtil();					  
				}
			} else{
				// If either object has no instances, the error is logged and the handles are
				// released before returning, so no measures are reported this cycle.
				System.out.println("[RemFxUserExpTest] instance values are null");
				errorMsg = "Failed to discover instances of " + object1 + " or " + object2 + " on " + nbtName;
				logToErrorFile("ERROR", entity, errorMsg);
				stopTest();
				return;
			}
			
			if (egPerfUtil1 != null){
				counterValues1 = egPerfUtil1.getCounterValue(object1,instances1, ctrs1,nbtName,"perfmon");							
			}
			if(egPerfUtil2 != null){
				counterValues2 = egPerfUtil2.getCounterValue(object2,instances2, ctrs2,nbtName,"perfmon");
			}
			
		}else if(!meAgentless){
			instances1 = EgJNIUtil.discoverInstances(object1);
			instances2 = EgJNIUtil.discoverInstances(object2);
			if(instances1 != null && instances2 != null){
				if(egPerfUtil1 == null) egPerfUtil1 = new EgJNIUtil();
				if(egPerfUtil2 == null) egPerfUtil2 = new EgJNIUtil();
			} else{
				System.out.println("[RemFxUserExpTest] instance values are null either " + object1 + " or " + object2);
				errorMsg = "Failed to discover instances of " + object1 + " or " + object2;
				logToErrorFile("ERROR", entity, errorMsg);
				stopTest();
				return;
			}
			
			if (egPerfUtil1 != null){
				counterValues1 = egPerfUtil1.getCounterValue(object1,instances1, ctrs1);							
			}
			if(egPerfUtil2 != null){
				counterValues2 = egPerfUtil2.getCounterValue(object2,instances2, ctrs2);
			}
				
		}
		 

		if (counterValues1 != null && counterValues2 != null) {

			// -5 marks a value as unavailable throughout the merge and the output.
			double cValue1 = -5, cValue2 = -5, cValue3 = -5, cValue4 = -5, cValue5 = -5;

			double cValue6 = -5, cValue7 = -5, cValue8 = -5, cValue9 = -5;

			double nValue1 = -5, nValue2 = -5, nValue3 = -5, nValue4 = -5, nValue5 = -5;

			double nValue6 = -5, nValue7 = -5, nValue8 = -5, nValue9 = -5, nValue10 = -5;
			double nValue11 = -5, nValue12 = -5, nValue13 = -5;

			String instanceName = "";

			for (int i = 0; i < instances1.length; i++) {
				
				instanceName = instances1[i];
				
				// Blank names and the _total aggregate row are never reported.
				if(instanceName == null || instanceName.length() == 0) continue;
				
				instanceName = instanceName.trim();
				if(instanceName.equalsIgnoreCase("_total")) continue;

				instanceName = instanceName.toLowerCase();

				String clientNameToReport = null;

				// With an empty user map, every instance is reported under its own name. Once the
				// map has entries, only instances found in it are reported: with a map
				// {"pc1"->"user1"}, instance "pc2" is skipped.
				if (sessionWithUserHash == null
						|| sessionWithUserHash.size() == 0)
					clientNameToReport = instanceName;

				if (sessionWithUserHash != null
						&& sessionWithUserHash.containsKey(instanceName))
					clientNameToReport = (String) sessionWithUserHash
							.get(instanceName);
				
				if(clientNameToReport == null || clientNameToReport.length() == 0) continue;
				
				// The network row is found by name because the two instance lists need not share
				// order or membership; a session absent from the network object is skipped
				// entirely.
				int j = indexOfInstance(instances2, instanceName);
				if(j < 0) continue;

				
				cValue1 = counterValues1[i][0];
				cValue2 = counterValues1[i][1];
				cValue3 = counterValues1[i][2];
				cValue4 = counterValues1[i][3];
				cValue5 = counterValues1[i][4];
				cValue6 = counterValues1[i][5];
				cValue7 = counterValues1[i][6];
				cValue8 = counterValues1[i][7];
				cValue9 = counterValues1[i][8];
				
				nValue1 = counterValues2[j][0];
				nValue2 = counterValues2[j][1];
				nValue3 = counterValues2[j][2];
				nValue4 = counterValues2[j][3];
				nValue5 = counterValues2[j][4];
				nValue6 = counterValues2[j][5];
				nValue7 = counterValues2[j][6];
				nValue8 = counterValues2[j][7];
				nValue9 = counterValues2[j][8];
				nValue10 = counterValues2[j][9];
				nValue11 = counterValues2[j][10];
				nValue12 = counterValues2[j][11];
				nValue13 = counterValues2[j][12];
				
				// The RTT columns (0, 1, 3, 5) are divided by 1000, and the bandwidth and
				// sent/received rate columns by Kb. FEC, loss and retransmission rates (columns 6
				// to 8) are kept as read. Negative values are left as they are, so -5 stays
				// unavailable.
				if(nValue1 >= 0) nValue1 = nValue1 / 1000;	
				if(nValue2 >= 0) nValue2 = nValue2 / 1000;	
				if(nValue3 >= 0) nValue3 = nValue3 / Kb;	
				if(nValue4 >= 0) nValue4 = nValue4  / 1000;
				if(nValue5 >= 0) nValue5 =  nValue5 / Kb;
				if(nValue6 >= 0) nValue6 = nValue6 / 1000;
				if(nValue10 >= 0) nValue10 = nValue10 / Kb;
				if(nValue11 >= 0) nValue11 = nValue11 / Kb;
				if(nValue12 >= 0) nValue12 = nValue12 / Kb;
				if(nValue13 >= 0) nValue13 = nValue13 / Kb;
				
				ArrayList tmpList = null;
				// number of sessions merged into this client entry
				double instCount;

				// A name already present means several sessions belong to the same user. Each
				// value is merged with getValue and the count grows by one. For example, Frame
				// Quality 80 and 60 gives slot 2 = 140 and count 2: the values are summed, not
				// averaged.
				if (totInstWithCntrHash != null
						&& totInstWithCntrHash
								.containsKey(clientNameToReport)) {

					tmpList = (ArrayList) totInstWithCntrHash
							.get(clientNameToReport);
					// A stored list without all 23 slots is not merged: this session is dropped
					// and the stored list is kept unchanged.
					if (tmpList == null || tmpList.size() < (22 + 1) ){
						continue;
					}
					
					//get previous measure values

					instCount = ((Double) tmpList.get(0)).doubleValue() + 1;

					cValue1 = getValue(cValue1,
							((Double) tmpList.get(1)).doubleValue());
					
					cValue2 = getValue(cValue2,
							((Double) tmpList.get(2)).doubleValue());

					cValue3 = getValue(cValue3,
							((Double) tmpList.get(3)).doubleValue());

					cValue4 = getValue(cValue4,
							((Double) tmpList.get(4)).doubleValue());

					cValue5 = getValue(cValue5,
							((Double) tmpList.get(5)).doubleValue());

					cValue6 = getValue(cValue6,
							((Double) tmpList.get(6)).doubleValue());

					cValue7 = getValue(cValue7,
							((Double) tmpList.get(7)).doubleValue());

					cValue8 = getValue(cValue8,
							((Double) tmpList.get(8)).doubleValue());

					cValue9 = getValue(cValue9,
							((Double) tmpList.get(9)).doubleValue());

					nValue1 = getValue(nValue1,
							((Double) tmpList.get(10)).doubleValue());

					nValue2 = getValue(nValue2,
							((Double) tmpList.get(11)).doubleValue());

					nValue3 = getValue(nValue3,
							((Double) tmpList.get(12)).doubleValue());

					nValue4 = getValue(nValue4,
							((Double) tmpList.get(13)).doubleValue());

					nValue5 = getValue(nValue5,
							((Double) tmpList.get(14)).doubleValue());

					nValue6 = getValue(nValue6,
							((Double) tmpList.get(15)).doubleValue());

					nValue7 = getValue(nValue7,
							((Double) tmpList.get(16)).doubleValue());

					nValue8 = getValue(nValue8,
							((Double) tmpList.get(17)).doubleValue());

					nValue9 = getValue(nValue9,
							((Double) tmpList.get(18)).doubleValue());

					nValue10 = getValue(nValue10,
							((Double) tmpList.get(19)).doubleValue());

					nValue11 = getValue(nValue11,
							((Double) tmpList.get(20)).doubleValue());

					nValue12 = getValue(nValue12,
							((Double) tmpList.get(21)).doubleValue());

					nValue13 = getValue(nValue13,
							((Double) tmpList.get(22)).doubleValue());

				

				} else {

					// First session for this name: every negative reading is normalised to -5 so
					// it can be recognised as unavailable later.
					instCount = 1;
					

					cValue1 = cValue1 < 0 ? -5 : cValue1;
					cValue2 = cValue2 < 0 ? -5 : cValue2;
					cValue3 = cValue3 < 0 ? -5 : cValue3;
					cValue4 = cValue4 < 0 ? -5 : cValue4;
					cValue5 = cValue5 < 0 ? -5 : cValue5;
					cValue6 = cValue6 < 0 ? -5 : cValue6;
					cValue7 = cValue7 < 0 ? -5 : cValue7;
					cValue8 = cValue8 < 0 ? -5 : cValue8;
					cValue9 = cValue9 < 0 ? -5 : cValue9;

					nValue1 = nValue1 < 0 ? -5 : nValue1;
					nValue2 = nValue2 < 0 ? -5 : nValue2;
					nValue3 = nValue3 < 0 ? -5 : nValue3;
					nValue4 = nValue4 < 0 ? -5 : nValue4;
					nValue5 = nValue5 < 0 ? -5 : nValue5;
					nValue6 = nValue6 < 0 ? -5 : nValue6;
					nValue7 = nValue7 < 0 ? -5 : nValue7;
					nValue8 = nValue8 < 0 ? -5 : nValue8;
					nValue9 = nValue9 < 0 ? -5 : nValue9;
					nValue10 = nValue10 < 0 ? -5 : nValue10;
					nValue11 = nValue11 < 0 ? -5 : nValue11;
					nValue12 = nValue12 < 0 ? -5 : nValue12;
					nValue13 = nValue13 < 0 ? -5 : nValue13;
				}
				
				// Slot 0 is the session count, slots 1 to 9 are the graphics values in ctrs1 order
				// and slots 10 to 22 are the network values in ctrs2 order; the merge branch above
				// reads these fixed indexes.
				ArrayList tmpArrList = new ArrayList();

				tmpArrList.add(new Double(instCount));
				tmpArrList.add(new Double(cValue1));
				tmpArrList.add(new Double(cValue2));
				tmpArrList.add(new Double(cValue3));
				tmpArrList.add(new Double(cValue4));
				tmpArrList.add(new Double(cValue5));
				tmpArrList.add(new Double(cValue6));
				tmpArrList.add(new Double(cValue7));
				tmpArrList.add(new Double(cValue8));
				tmpArrList.add(new Double(cValue9));
				tmpArrList.add(new Double(nValue1));
				tmpArrList.add(new Double(nValue2));
				tmpArrList.add(new Double(nValue3));
				tmpArrList.add(new Double(nValue4));
				tmpArrList.add(new Double(nValue5));
				tmpArrList.add(new Double(nValue6));
				tmpArrList.add(new Double(nValue7));
				tmpArrList.add(new Double(nValue8));
				tmpArrList.add(new Double(nValue9));
				tmpArrList.add(new Double(nValue10));
				tmpArrList.add(new Double(nValue11));
				tmpArrList.add(new Double(nValue12));
				tmpArrList.add(new Double(nValue13));

				totInstWithCntrHash.put(clientNameToReport, tmpArrList);
				tmpArrList = null;
				cValue1 = cValue2 = cValue3 = cValue4 = cValue5 = cValue6 = cValue7 = cValue8 = cValue9 = nValue1 = 0;
				nValue2 = nValue3 = nValue4 = nValue5 = nValue6 = nValue7 = nValue8 = nValue9 = nValue10 = nValue11 = nValue12 = nValue13 = 0;

			}

		
			
			// Each merged entry is reported once through addNewMeasure, keyed by the reported
			// client or user name.
			if (totInstWithCntrHash != null && totInstWithCntrHash.size() > 0) {
				Enumeration en = totInstWithCntrHash.keys();
				while (en.hasMoreElements()) {

					String clientName = (String) en.nextElement();
					if (clientName == null || clientName.trim().length() == 0)
						continue;
					ArrayList tmpList = (ArrayList) totInstWithCntrHash
							.get(clientName);
					if (tmpList == null || tmpList.size() == 0)
						continue;
					addNewMeasure(clientName, tmpList);

				}
			}

		} else {
			
			// Either counter array missing ends the cycle: the error is logged and both handles
			// are released.
			System.out.println("[RemFxUserExpTest] counter values are null for either " + object1 + " or " + object2);
			logToErrorFile("ERROR", entity, errorMsg);
			stopTest();
			return;
		}

	}
	
	
	private void setClientNameWithUserName(){
		
		String cliResponse = "";
		sessionWithUserHash = new Hashtable();
		ArrayList rowData = null;
		XCmdGeneric xCmd = null;
		String cliNameWIthUser = null;
		
		 if(!meAgentless){
			String folderLoc = EgInstallInfo.getInstallDir() ;
				String command = folderLoc + "/lib/TSClientUserNames.exe" + " " + "localhost";
				
				rowData = EgUtilities.createInstance().getExecOutputLines(command);
												
		 }else{
			 // xCmd is local, so a new XCmdGeneric is built on every call.
			 if(xCmd == null) xCmd = new XCmdGeneric(nbtName);
			 // The presence check and copy of the exe happen only when checkCt is 0: on the first
			 // agentless call, and again after each reset below.
			 if (checkCt == 0 && !xCmd.checkForExeOnRemote("TSClientUserNames.exe")) xCmd.copyExeToRemote(EgInstallInfo.getInstallDir()+"/lib/TSClientUserNames.exe", true);			
			 checkCt++;			
			 // The threshold is drawn again on each call. With maxCheckCt 24, getRandom spans 12
			 // to 36.
			 if (checkCt >= getRandom(maxCheckCt)) checkCt = 0;
			 rowData = xCmd.executeRemoteCommand(EgInstallInfo.getXCmdRemoteDirectory() + "TSClientUserNames.exe" + " " + "localhost");												
						
		 } 
		
		
		if (rowData != null && rowData.size() >= 2) {
			
			ArrayList rList = null;
					
			 rList = (ArrayList) rowData.get(0);
					 if(rList == null || rList.size() == 0){
						 System.out.println("TSClientUserNames return empty values");
					 	return;
					 }
					 
				int count = rList.size();
				for(int x=0; x<count; x++){
					cliResponse = (String)rList.get(x);
				
					if(cliResponse == null || cliResponse.trim().length() == 0) continue;
					cliResponse = cliResponse.trim();
									
					// Status lines that begin with these markers carry no session data.
					if (!cliResponse.startsWith("Ok") && !cliResponse.startsWith("EgDone 0(0x0)")) {
						cliResponse = cliResponse.toLowerCase();
							
						StringTokenizer tokenizer = new StringTokenizer(cliResponse, ";");
						if (tokenizer.countTokens() >= 3) {
							int tokenSeq = 0;
							String token = "";
							String userName = null;
							String clientName = null;
							String domainField = null;
							// second token is the client name, third the domain\\user field
							while (tokenizer.hasMoreTokens()) {
								token = tokenizer.nextToken();
								if (tokenSeq == 1) {
									clientName = token;
								} else if (tokenSeq == 2) {
									domainField = token;
								}
								tokenSeq++;
							}
							if (isReportByDomainName) {
								userName = domainField;
							} else {
								// Keeps the text after the first backslash. With no backslash,
								// indexOf returns -1, so the whole field is kept.
								userName = domainField.substring(domainField.indexOf("\\") + 1);
							}
							cliNameWIthUser = clientName;
							if (cliNameWIthUser.indexOf("#") > -1)
								cliNameWIthUser = cliNameWIthUser.replace('#',' ');
							
							if(!cliNameWIthUser.equals("-") && !domainField.equals("-")) sessionWithUserHash.put(cliNameWIthUser, userName);
							userName = null;
						}
					}
				}
					
			
			}
	}
	
	// random value between half and one and a half times the base
	public long getRandom(int base) {
		// With a fraction r from EgMainAgent.getRandom, the result is 0.5*base + r*base,
		// truncated; base 24 and r 0.25 give 18.
		double upper = base * 1.5;
		double lower = base * .5;
		return (long) (lower + EgMainAgent.getRandom() * (upper - lower));
	}	
	
	
	/**
	 * Stops both counter handles and nulls them so computeMeasures creates new ones on its next
	 * successful discovery.
	 */
	@Override
	public void stopTest() {
		
		if(egPerfUtil1 != null){
			egPerfUtil1.stop();
			egPerfUtil1 = null;
		}
		
		if(egPerfUtil2 != null){
			egPerfUtil2.stop();
			egPerfUtil2 = null;
		}

	}	
	
	/**
	 * OS details come from WindowsOsHelper locally, or remotely in agentless perfmon mode; in
	 * agentless non-perfmon mode there is no output, so the result is false. Only the first row is
	 * scanned, for "Caption:" and "CSDVersion:" lines. A caption containing any listed release
	 * marker is supported at once. Any exception is logged and the value reached so far is
	 * returned.
	 */
	private boolean isSupportedOs(){
		
		boolean supported = false;
		ArrayList outputInfo = null;
		
		try{

		if (!meAgentless) {
			
			WindowsOsHelper osHelper = new WindowsOsHelper(reportingName,
					meAgentless);
			osHelper.setOs();
			outputInfo = osHelper.getOsInfo();

		} else {

			if (isPerfmon) {

				WindowsOsHelper osHelper = new WindowsOsHelper(nbtName,
						reportingName, meAgentless);
				osHelper.setOs();
				outputInfo = osHelper.getOsInfo();
			}

		}
		
		if (outputInfo == null || outputInfo.size() <= 0) return supported;
			 
		 ArrayList rowList = (ArrayList) outputInfo.get(0);
			if(rowList == null) return supported;
			  
					int rCount = rowList.size();
					int index = 0;
					String token = null;
					 int versionTagOf2008 = 0;
					 String spValue = "";
					 StringTokenizer tokenizer = null;
					 
					 while(index < rCount){
						 token = (String)rowList.get(index);
				
						 if (token.startsWith("Caption")) {

								tokenizer = new StringTokenizer(token, ":");
								if (tokenizer.countTokens() >= 2) {
									tokenizer.nextToken();
									String caption = tokenizer.nextToken().trim().toLowerCase().trim();																
									
									if (caption.indexOf("2012") > -1 || caption.indexOf("windows 8") > -1 || caption.indexOf("windows 10") > -1 
											|| caption.indexOf("2016") > -1 || caption.indexOf("2019") > -1){
										supported = true;
										break;										
									}
									
									// These captions only set a flag; they become supported after
									// the loop if a service pack value is present.
									if(caption.indexOf("2008") > -1 || caption.indexOf("windows 7") > -1){
										versionTagOf2008 = 1;
									}
									
								}
						 }else if(token.startsWith("CSDVersion")){
							
									spValue = token;											
							
						 }		
						 
							index++;
					 }
						
					// 2008 / Windows 7 only counts when a service pack is installed
					if(supported == false && versionTagOf2008 == 1){				    
												
						 // "CSDVersion: Service Pack 1" yields "Service Pack 1" and counts as
						 // supported; "CSDVersion:-" yields "-" and does not. With no CSDVersion
						 // line, spValue is empty, gives no tokens and the result stays false.
						 tokenizer = new StringTokenizer(spValue, ":");
							if (tokenizer.countTokens() >= 2) {
								tokenizer.nextToken();
								String val = tokenizer.nextToken().trim();											
								spValue = val;
								if(!spValue.equalsIgnoreCase("-")) supported = true;
							}
					 }
					
					 rowList = null;
					  token = null;
					 tokenizer = null;
					 spValue = null;
					 
		}catch(Exception e){
			String msg = EgInstallInfo.getStackTraceAsString(e);
			logToErrorFile("ERROR", entity, msg);
			msg = null;
		}		
		
		return supported;
					
		}
	
	/**
	 * Merges a new reading into a stored one, with negatives meaning unavailable: (2, 4) gives 6,
	 * (3, -5) gives 3, (-5, 4) gives 4, and (-5, -5) gives -5.
	 */
	private double getValue(double cValue, double oldValue) {
		double val = -5;
		if (oldValue >= 0 && cValue >= 0) {
			val = oldValue + cValue;
		} else if (oldValue < 0 && cValue >= 0) {
			val = cValue;
		} else if (cValue < 0 && oldValue >= 0) {
			val = oldValue;
		}
		return val;
	}

	
	/**
	 * Returns the first index whose trimmed name matches ignoring case, or -1 if there is none.
	 */
	private int indexOfInstance(String[] instances, String name) {
		for (int j = 0; j < instances.length; j++) {
			if (instances[j] != null && instances[j].trim().equalsIgnoreCase(name)) return j;
		}
		return -1;
	}

	/**
	 * Runs one measurement cycle with the command-line arguments as test parameters and an empty
	 * details table.
	 */
	public static void main(String[] args) {
		
		RemFxUserExpTest remfxUserTest = new RemFxUserExpTest(args);
		Hashtable dbHash = new Hashtable();
		remfxUserTest.computeMeasures(dbHash);		

	}

}
