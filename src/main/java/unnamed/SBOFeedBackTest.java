/*
 * Collects feedback measures for one reporting name by running the SBOfeedback PowerShell script
 * and parsing its tagged output lines. Each call first makes sure the initial O365 domain is
 * known, using the credentials and proxy settings inherited from SBOBaseTest, then calls
 * processSkypeUserSession before running the script. A "ReadFile:" line is compared with the value
 * kept from the previous call; when the two match, parsing stops early. Six totals and a list of
 * poor-feedback detail lines are gathered, and the totals are added as one measure list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/*
 * This Class is used for fetching  SBOFeedBack details. 
 */
public class SBOFeedBackTest extends SBOBaseTest
{
	/**
	 * Rebuilt on every call; holds the text after each "PoorFeedBackDD" prefix.
	 */
	public ArrayList ddPoorFeedBack;
	/**
	 * Maps reportingName to the last "ReadFile:" value seen, trimmed; it lives as long as the
	 * instance, so it spans calls.
	 */
	public HashMap readingFile = new HashMap();
    O365Util util = O365Util.getInstance();
	String O365_domain ="";
    public SBOFeedBackTest(String[] args)
    {	
    	super(args);
    	setMeasureCount(measureCount); 
    	needAgentlessDD = true;
    	O365_domain = "";
		
    }
 
	public void computeMeasures(Hashtable params) {
    	try 
        { 
    		// The lookup runs only while the domain is empty, so a non-empty result is reused on
    		// later calls; an empty result logs and returns, and the next call tries again.
    		if (O365_domain == null || O365_domain.equals(""))
    		{
    			O365_domain = util.getInitialDomain(SBOUserName, SBOPwd,
    					domainUser, domainPwd, domainName, proxyUsr,
    					proxyPass, proxyHst, proxyPrt);
    			if(O365_domain.length()==0){
    					logToErrorFile("ERROR", entity, "SBOFeedBackTest - Please check the o365 credentials");
    					return;
    				}
    		} 
    		
    		processSkypeUserSession();

			ddPoorFeedBack = new ArrayList();
			ArrayList meas = new ArrayList();
			
			// Every total starts at 0, so a tag missing from the output reports 0.
			double totalfeedback = 0;
			double totalGoodfeedBack = 0;
			double totalAvoidFeedBack = 0;
			double totalPoorFeedBack = 0;
			double totalPercentofGoodFeedBack = 0;
			double totalPercentofPoorFeedBack = 0;
			
			// The quote after the script name closes the one opened in the command below, so
			// reportingName follows outside the quoted path.
			String srcyptCmd = EgInstallInfo.getInstallDir() + "\\lib\\SBOfeedback.ps1\" " +reportingName;            
			if(EgMainAgent.isPSSignedScriptEnabled)
			{
				srcyptCmd = EgInstallInfo.getInstallDir() + "/bin/PSSignedScripts/lib/SBOfeedback.ps1\" " +reportingName;
				
				
			}
			String command ="powershell.exe \"" +srcyptCmd;
			
			// There is no shape check: a null result or fewer than two lists throws on the get(1)
			// call and lands in the outer catch.
			ArrayList execOutputLinesFromeGRunas = egUtil.getExecOutputLinesFromeGRunas(command);
			//Check error
			ArrayList errorLines = (ArrayList)execOutputLinesFromeGRunas.get(1);			
			if((errorLines != null) && (errorLines.size()>0))
			{
				System.err.println("[SBOFeedBackTest]: Error occured in SBOFeedBackTest" + errorLines);				
			}
				
			//Process result
			ArrayList outputLines = (ArrayList)execOutputLinesFromeGRunas.get(0);
			// An empty output adds no measures this call.
			if((outputLines == null) || (outputLines.size()==0))
			{
				System.out.println("[SBOFeedBackTest]: No SBOFeedBackTest information found");
				
			}
			else
			{
				String curString = "";
				for(int i=0; i<outputLines.size();i++){
				curString=(String)outputLines.get(i);
				
				//To read from DD parameter details.
					if(curString.startsWith("ReadFile:")){
						curString = curString.substring("ReadFile:".length());
						try
						{
							// Matching is trimmed and case-insensitive, so a previous "a.log"
							// matches "A.log ". The break skips the remaining lines, but the
							// measures are still added below with whatever totals were read before
							// it.
							if((readingFile.containsKey(reportingName)) && (((String)readingFile.get(reportingName)).equalsIgnoreCase(curString.trim())))
							{	
								logToErrorFile("INFO", entity, "["+reportingName+"]"+"No latest sessions are availble in this measure period");
								break;
							}else{
								readingFile.put(reportingName,curString.trim());
							}		
							
						}catch(Exception e)
						{
							e.printStackTrace();
						}
						ArrayList logFileTokens=  Outils.mytokens(curString,",");
						if((logFileTokens != null) && (logFileTokens.size() > 0))
						{
							for(int j=0;j<logFileTokens.size();j++ ){
								String logcurrent=logFileTokens.get(j).toString();
								// measurePeriod is divided by 1000 before the age check; a
								// measurePeriod of 300000 passes 300.
								int diff = Outils.HowOldIsLatestFile(logcurrent,((int)measurePeriod)/1000);
								if(diff > 0)
								{
								logToErrorFile("INFO", entity, "["+reportingName+"]"+"Reading data from " +curString+" and the data is "+ diff+" measurement old");	
								}
							}
						}           

						}	
				//To read the graphs parameter SBOfeed details.
			
				if(curString.startsWith("#TotalFeedBack#"))
				{

					curString = curString.substring("#TotalFeedBack#".length()).trim();
					totalfeedback = Outils.toDouble(curString);
				}
				else if(curString.startsWith("#TotalGoodFeedBack#"))
				{

					curString = curString.substring("#TotalGoodFeedBack#".length()).trim();
					totalGoodfeedBack = Outils.toDouble(curString);
				}
				else if(curString.startsWith("#TotalAvoidFeedBack#"))
				{
					
					curString = curString.substring("#TotalAvoidFeedBack#".length()).trim();
					totalAvoidFeedBack = Outils.toDouble(curString);
				}
				else if(curString.startsWith("#TotalPoorFeedBack#"))
				{
					
					curString = curString.substring("#TotalPoorFeedBack#".length()).trim();
					totalPoorFeedBack = Outils.toDouble(curString);
				}
				else if(curString.startsWith("#PercentOfGoodFeedBack#"))
				{
					
					curString = curString.substring("#PercentOfGoodFeedBack#".length()).trim();
					totalPercentofGoodFeedBack = Outils.toDouble(curString);
				}
				else if(curString.startsWith("#PercentOfPoorFeedBack#"))
				{
					
					curString = curString.substring("#PercentOfPoorFeedBack#".length()).trim();
					totalPercentofPoorFeedBack = Outils.toDouble(curString);
				}
				//To read the dd parameter SBOfeed details.
				else if(curString.startsWith("PoorFeedBackDD"))
				{
					ddPoorFeedBack.add(curString.substring("PoorFeedBackDD".length()).trim());
				}
				
					}
					// Measure order is total, good, poor, avoid, percent good, percent poor; poor
					// comes before avoid here, unlike the parse order.
					meas.add(new Double(totalfeedback));
					meas.add(new Double(totalGoodfeedBack));
					meas.add(new Double(totalPoorFeedBack));
					meas.add(new Double(totalAvoidFeedBack));
					meas.add(new Double(totalPercentofGoodFeedBack));
					meas.add(new Double(totalPercentofPoorFeedBack));
				

					addNewMeasure(meas);
			}

        }
        
        catch (Exception e) 
        {
        	// Any failure, including a parse or shape error above, is only logged with the
        	// reporting name, and no measures are added.
        	logToErrorFile("ERROR", entity, "["+reportingName+"]"+"Error occured "+e);
        	
        }
    }
	
}
