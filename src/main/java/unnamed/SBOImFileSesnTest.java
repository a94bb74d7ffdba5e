/*
 * Collects instant-message, file-transfer and conference measures for one reporting name by
 * running the SBOImFileSesn PowerShell script and parsing its tagged output. Each call ensures the
 * initial O365 domain is known using inherited settings, then calls processSkypeUserSession. Next
 * it runs the script. A "ReadFile:" line equal to the previous call's value stops parsing early.
 * One "measures#" line supplies seven totals, and three prefixes fill detail lists that are
 * rebuilt on each call.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

/*
 * This Class is used for fetching IM and file trasfer details. 
 */
public class SBOImFileSesnTest extends SBOBaseTest
{
	/**
	 * These three detail lists are replaced on every call and hold the line text after their
	 * prefix, untrimmed.
	 */
	public ArrayList filetrandd;
	public ArrayList orgnizedCnferenddlist;
	public ArrayList currentcalsddlist;
	/**
	 * Maps reportingName to the last trimmed "ReadFile:" value; it persists across calls on this
	 * instance.
	 */
	public HashMap readingFile = new HashMap();
    O365Util util = O365Util.getInstance();
	String O365_domain ="";
    public SBOImFileSesnTest(String[] args)
    {	
    	super(args);
    	setMeasureCount(measureCount); 
    	needAgentlessDD = true;
		O365_domain = "";    	
    }
 
	public void computeMeasures(Hashtable params) {
		
    	try 
        { 
    		// The lookup runs only while the domain is empty; an empty result logs and returns, so
    		// the next call retries.
    		if (O365_domain == null || O365_domain.equals(""))
    		{
    			O365_domain = util.getInitialDomain(SBOUserName, SBOPwd,
    					domainUser, domainPwd, domainName, proxyUsr,
    					proxyPass, proxyHst, proxyPrt);
    			if (O365_domain.length() == 0) {
					logToErrorFile("ERROR", entity, "SBOImFileSesnTest - Please check the o365 credentials");
    				return;
    			}
    		}
    		processSkypeUserSession();

			ArrayList meas = new ArrayList();
			double totalreceiveImCal = 0;
			double totalReceiveImFile = 0;
			double receiveeFileSize = 0;
			double totalsentIM = 0;
			double totalSentImFile = 0;
			double sentFileSize = 0;
			double conferenceCal = 0;

			filetrandd = new ArrayList();
			orgnizedCnferenddlist = new ArrayList();
			currentcalsddlist = new ArrayList();
			// The quote after the script name closes the one opened in the command below;
			// reportingName is passed outside the quoted path.
			String srcyptCmd = EgInstallInfo.getInstallDir() + "\\lib\\SBOImFileSesn.ps1\" " +reportingName;            
			if(EgMainAgent.isPSSignedScriptEnabled)
			{
				srcyptCmd = EgInstallInfo.getInstallDir() + "/bin/PSSignedScripts/lib/SBOImFileSesn.ps1\" " +reportingName;
				
				
			}
			String command ="powershell.exe \"" +srcyptCmd;
			
			// A null result or a list shorter than two throws on get(1) and ends in the outer
			// catch.
			ArrayList execOutputLinesFromeGRunas = egUtil.getExecOutputLinesFromeGRunas(command);
			//Check error
			ArrayList errorLines = (ArrayList)execOutputLinesFromeGRunas.get(1);			
			if((errorLines != null) && (errorLines.size()>0))
			{
				System.err.println("[SBOImFileSesnTest]: Error occured in SBOImFileSesnTest" + errorLines);				
			}
				
			//Process result
			ArrayList outputLines = (ArrayList)execOutputLinesFromeGRunas.get(0);
			// Empty output is only reported on stderr, and no measures are added.
			if((outputLines == null) || (outputLines.size()==0))
			{
				System.err.println("[SBOImFileSesnTest]: No SBOImFileSesnTest information found");
				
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
							// Same rule as the feedback test: a trimmed, case-insensitive match
							// with the previous value breaks out of the loop, but the totals read
							// so far are still added below.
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
								// The period in milliseconds is turned into seconds for the age
								// check, e.g. 300000 becomes 300.
								int diff = Outils.HowOldIsLatestFile(logcurrent,((int)measurePeriod)/1000);
								if(diff > 0)
								{
								logToErrorFile("INFO", entity, "["+reportingName+"]"+"Reading data from " +curString+" and the data is "+ diff+" measurement old");	
								}
							}
						}           

						}	
				//To read the graphs parameter IM and file details.
				
				if(curString.startsWith("measures#"))
				{

					curString = curString.substring("measures#".length()).trim();
					// Exactly seven tokens are required, or every total stays 0. StringTokenizer
					// skips empty fields, so "3~~2048~5~0~0~2" counts six tokens and is ignored,
					// while "3~1~2048~5~0~0~2" gives 3, 1, 2048, 5, 0, 0, 2.
					StringTokenizer measureParams = new StringTokenizer(curString,"~");
					if(measureParams.countTokens()==7)
					{
						totalreceiveImCal = Outils.toDouble(measureParams.nextToken().trim());
						totalReceiveImFile = Outils.toDouble(measureParams.nextToken().trim());
						receiveeFileSize = Outils.toDouble(measureParams.nextToken().trim());
						totalsentIM = Outils.toDouble(measureParams.nextToken().trim());
						totalSentImFile = Outils.toDouble(measureParams.nextToken().trim());
						sentFileSize = Outils.toDouble(measureParams.nextToken().trim());
						conferenceCal = Outils.toDouble(measureParams.nextToken().trim());
								
					}

				}
				
				else if(curString.startsWith("currentcals##"))
				{
					curString = curString.substring("currentcals##".length());
					currentcalsddlist.add(curString);
				}
				else if(curString.startsWith("conferencedd##"))
				{
					curString = curString.substring("conferencedd##".length());
					orgnizedCnferenddlist.add(curString);
				}
				else if(curString.startsWith("filetransfer##"))
				{
					curString = curString.substring("filetransfer##".length());
					filetrandd.add(curString);
				}				
					}
					// Measures are added in the same order as the seven tokens.
					meas.add(new Double(totalreceiveImCal));
					meas.add(new Double(totalReceiveImFile));
					meas.add(new Double(receiveeFileSize));
					meas.add(new Double(totalsentIM));
					meas.add(new Double(totalSentImFile));
					meas.add(new Double(sentFileSize));
					meas.add(new Double(conferenceCal));
				

					addNewMeasure(meas);
				}

        }
        
        catch (Exception e) 
        {
        	// Errors from parsing, the missing output shape or the script call are only logged,
        	// and no measures are added for the call.
        	logToErrorFile("ERROR", entity, "["+reportingName+"]"+"Error occured "+e);
        	
        }
		
    }
	
}
