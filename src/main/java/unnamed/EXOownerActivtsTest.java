/*
 * Runs a PowerShell script that reports owner activity per operation type and turns its text
 * output into one measure list per operation. The constructor reads a setting that decides whether
 * the script hides operations. computeMeasures then resolves the initial domain once, clears the
 * three per-run tables through freeTest, runs the script and parses its lines in two passes. The
 * first pass records each operation and its count; the second adds unique user and IP counts and
 * files detail strings into the shared tables. Each collected list is finally handed to
 * addMeasures.
 */
package unnamed;

import com.eg.IniFile;
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class EXOownerActivtsTest extends EXOBaseTest{
	
	EgUtilities egUtil = EgUtilities.createInstance();
	O365Util util = O365Util.getInstance();
	String O365_domain = "";
	/**
	 * Keyed by operation name; each value is a list of the text after "total" from matching script
	 * lines, rebuilt every run by freeTest.
	 */
	Hashtable totaloperationsmap  = new Hashtable();
	Hashtable uniqueclientmap  = new Hashtable();
	Hashtable uniqueusermap  = new Hashtable();
	/**
	 * Field initializer divides measurePeriod by 60,000, so 300000 gives 5.
	 */
	long testfrequency = measurePeriod/(60*1000) ;
	/**
	 * Passed to the script as its second argument; stays true unless the ini setting read below
	 * says yes or true.
	 */
	boolean toHideOperatns = true;


	public EXOownerActivtsTest(String arr[]) 
	{
		super(arr);
		
		this.setMeasureCount(measureCount);
		this.isNewDynamicInfoTest = true ;
		needAgentlessDD = true ;
		O365_domain = "";		
		// Reads SPOShowUserFileAct from the agent's eg_tests.ini; a value of yes or true, in any
		// case, turns hiding off.
		IniFile iF = new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_tests.ini");
		String showUserFileAct = iF.getValue("AGENT_SETTINGS","SPOShowUserFileAct").trim();		
		if(showUserFileAct != null && showUserFileAct.trim().length() > 0 && showUserFileAct.equalsIgnoreCase("yes") ||  showUserFileAct.equalsIgnoreCase("true")){
			toHideOperatns = false;
		}
		
	}
	
	 @Override
	 public void computeMeasures(Hashtable previousMeasures) 
	 {
		 		 
		 try {
			 
			 // The domain is looked up only while the field is empty, so later runs reuse it; an
			 // empty result logs a credentials error and skips the run.
			 if (O365_domain == null || O365_domain.equals("")) {
	               O365_domain = util.getInitialDomain(xchngUserName, xchngPwd,domainUser, domainPwd, domainName, proxyUsr, proxyPass, proxyHst, proxyPrt);
					if(O365_domain.length() == 0){
			   			logToErrorFile("ERROR",entity,"EXOownerActivtsTest - Please check the o365 credentials");	
			   			return;
					}
	              
	        }
	        getUnifiedBasedCSV();
			// Clears the three detail tables so lists from the previous run are not appended to.
			this.freeTest();
			// Script arguments are the user name, the hide flag printed as true or false, and the
			// reporting name, separated by spaces.
			String psCmdFileName = EgInstallInfo.getInstallDir()+"\\lib\\EXOownerActivies.ps1" + " " + xchngUserName + " " + toHideOperatns + " " + reportingName;
	    	if(EgMainAgent.isPSSignedScriptEnabled){
	    		psCmdFileName = EgInstallInfo.getInstallDir()+"/bin/PSSignedScripts/lib/EXOownerActivies.ps1" + " " + xchngUserName + " " + toHideOperatns + " " + reportingName;
	    	}
	        
			 String cmd = "powershell.exe \"" + psCmdFileName;
	   		ArrayList retListRes = egUtil.getExecOutputLinesFromeGRunas(cmd);
	   		HashMap operationValues = new HashMap();
	   		// The runner result is expected as two lists, output lines at index 0 and error lines
	   		// at index 1; errors are only printed and parsing continues.
	   		if(retListRes != null && retListRes.size() == 2)
	   		{
	   			ArrayList errlist = (ArrayList)retListRes.get(1);
	   			
	   			if(errlist != null && errlist.size() > 0){
	   				System.err.println("[EXOownerActivtsTest]: Error occured in powershell script" + errlist);
	   			}
	   			ArrayList dataList = (ArrayList)retListRes.get(0);
	   			if(dataList == null || dataList.size() == 0 )	{
	   				System.err.println("[EXOownerActivtsTest]: No XChgOMail owner Activies details found");
	   				return ;
	   			}
	   				   			
	   			for(int i = 0 ; i < dataList.size() ;i++){
	   					String rowData = ((String)(dataList.get(i))).trim();
	   					// A ReadFile: line carries comma-separated file names; each file's age is
	   					// checked against the measure period in seconds, and an INFO line is
	   					// logged when the helper returns more than zero.
	   					if (rowData.startsWith("ReadFile:") ) {
                    	rowData = rowData.substring("ReadFile:".length());
                    	ArrayList  fileNames = util.mytokens(rowData, ",");
                    	if(fileNames != null && fileNames.size() >0){
                    		for(int j = 0;j<fileNames.size();j++){
                    			int measurementsOld = util.HowOldIsLatestFile(fileNames.get(j).toString(),(int)this.measurePeriod/1000);
                    				if (measurementsOld > 0 ){
										logToErrorFile("INFO", entity, "[" + reportingName + "]" + "Reading data from " + rowData + " and the data is " + measurementsOld + " measurement old");
									}
                    		}
                    	}
                    }
	   					// For "opertype##Send count12" the name is Send and the list starts with
	   					// 12.0; a repeated name replaces the earlier list, and a line without
	   					// "count" throws, ending the run through the catch.
	   					if(rowData.startsWith("opertype##")) {
							String opername = rowData.substring("opertype##".length(),rowData.indexOf("count")).trim();
	   						ArrayList list = new ArrayList();
	                		operationValues.put(opername,list);  					
	   						String opercount = rowData.substring(rowData.indexOf("count") + "count".length());
							list.add(new Double(opercount)); 
	   					}
	   			}
	   			// Second pass: for each known operation, every line beginning with its name is
	   			// read again with the name stripped off, so values are appended after the count in
	   			// the order their lines appear.
	   			Iterator it1 = operationValues.entrySet().iterator();
   				while(it1.hasNext()){
    				Map.Entry m = (Map.Entry) it1.next();
   					String globalOpername = ((String)m.getKey()).trim();
	   				for(int i = 0 ; i < dataList.size() ;i++){
	   					String rowData = ((String)(dataList.get(i))).trim();
	   					if(rowData.startsWith(globalOpername))
	   					{
	   						String operation = rowData.substring(globalOpername.length()).trim();
		   					if(operation.startsWith("total")){
		   							operation = operation.substring("total".length()).trim();
	   								if(totaloperationsmap.containsKey(globalOpername)){
	   									ArrayList list = (ArrayList)totaloperationsmap.get(globalOpername);
	   									list.add(operation);
	   								}else{
	   									ArrayList list = new ArrayList();
	   									list.add(operation);
	   									totaloperationsmap.put(globalOpername,list);
	   								}	   						
		   					}
		   					// The number lies between the keyword and the first dd#; the user text
		   					// starts five characters after where dd# begins, skipping the marker
		   					// and the two characters that follow it.
		   					if(operation.startsWith("uniqueusercount")){
								String opercount = operation.substring("uniqueusercount".length(),operation.indexOf("dd#")).trim();
								ArrayList list = (ArrayList)operationValues.get(globalOpername);
								list.add(new Double(opercount));
								String users = operation.substring(operation.indexOf("dd#") + 5).trim();
								if(uniqueusermap.containsKey(globalOpername)){
	   								ArrayList usersAL = (ArrayList)uniqueusermap.get(globalOpername);
	   								usersAL.add(users);
	   							}else{
	   								ArrayList usersAL = new ArrayList();
	   								usersAL.add(users);
	   								uniqueusermap.put(globalOpername,usersAL);
	   							} 
	   							
		   					}
		   					// Same layout as the user count, with the keyword matched exactly as
		   					// spelled here; the IP text goes to uniqueclientmap.
		   					if(operation.startsWith("unquieipscount")){
								String opercount = operation.substring("unquieipscount".length(),operation.indexOf("dd#")).trim();
		   						ArrayList list = (ArrayList)operationValues.get(globalOpername);
								list.add(new Double(opercount));
								String ips = operation.substring(operation.indexOf("dd#") + 5).trim();
								if(uniqueclientmap.containsKey(globalOpername)){
	   								ArrayList clList = (ArrayList)uniqueclientmap.get(globalOpername);
	   								clList.add(ips);
	   							}else{
	   								ArrayList clList = new ArrayList();
	   								clList.add(ips);
	   								uniqueclientmap.put(globalOpername,clList);
	   							} 
		   					}
	   					}
	   				}
    			}
    			}
   				// Each operation's list, count first, becomes its measures; HashMap iteration
   				// decides the order in which operations are added.
   				Iterator it2 = operationValues.entrySet().iterator();
   				while(it2.hasNext()){
	   				Map.Entry m = (Map.Entry) it2.next();
		   			addMeasures((String)m.getKey(),(ArrayList)m.getValue()); 
		   		}
	   	} catch(Exception e) {
	   		e.printStackTrace();
	   		logToErrorFile("ERROR",entity,"Error Occured in EXOownerActivtsTest " + e);
	   	}
  	}
  	
  	@Override
  	public void freeTest() 	{
  			totaloperationsmap  = new Hashtable();
  			uniqueclientmap  = new Hashtable();
  			uniqueusermap  = new Hashtable();
  	}

   
}
