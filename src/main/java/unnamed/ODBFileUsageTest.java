/*
 * Runs a PowerShell script that reports total, active and inactive file counts from a given date
 * onward, and computes the percent change in the total since the previous cycle. The date is
 * cached in a field, read from a per-reporting-name data ini file until set, and replaced and
 * persisted whenever the script reports a new one. Detail rows tagged TotalFilesDD and
 * ActivFilesDD accumulate in two lists until freeTest resets them. Proxy setup, domain lookup and
 * run-as handling follow the same steps before the script is run.
 */
package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;

public class ODBFileUsageTest  extends GenericTest
{
	O365Util util = O365Util.getInstance();
	String O365_domain = "";
	
	/**
	 * A field initializer, so it uses reportingName as set when the superclass constructor
	 * returns.
	 */
	String readDataFile = EgInstallInfo.getInstallDir() + "/agent/ODB/" + reportingName + "/O365DataFile.ini";
	
	EgUtilities egUtil = EgUtilities.createInstance();
	
	String o365UsrName = "";
	String o365Password = "";
	String domainUsr = ""; 
	String domainPass = ""; 
	String domainNam = ""; 
	
	String prxyHost = "";
	String prxyPort = ""; 
	String proxyUser = ""; 
	String proxyPass = "";
	
	/**
	 * Empty until first read from readDataFile; afterwards it is updated only from the script's
	 * date line.
	 */
	String toreadDate = "";
	
	String runAs = "";

	/**
	 * Rows from every cycle are appended here; only freeTest replaces these lists.
	 */
	ArrayList Total_files_DD = new ArrayList();
	ArrayList Active_file_DD = new ArrayList();
	
	/**
	 * Total file count from the last cycle, 0 before any cycle, and -5 after a cycle with no
	 * measures line.
	 */
	int prev_TotFiles = 0;						
	
	public ODBFileUsageTest(String [] argStr)
	{
		super(argStr);
		
		setMeasureCount(measureCount);
		needAgentlessDD = true;
		
		O365_domain = "";
		
		o365UsrName = getValueForParam("O365_User_Name");
		o365Password = getValueForParam("O365_Password");
		domainUsr = getValueForParam("Domain_User_Name");
		domainPass = getValueForParam("Domain_Password");
		domainNam = getValueForParam("Domain_Name");
		
		prxyHost = getValueForParam("Proxy_Host");
		prxyPort = getValueForParam("Proxy_Port");
		proxyUser = getValueForParam("Proxy_User_Name");
		proxyPass = getValueForParam("Proxy_Password");
		
		String installDir = EgInstallInfo.getInstallDir();
		runAs = installDir+"/bin/eGRunAS.exe "+domainUsr+" "+EgCrypt.oldencrypt(domainPass)+" "+domainNam+" powershell";
	}
	
	@Override
	public void computeMeasures(Hashtable arg0) 
	{
		String totalFileCount = "-5";
		String activeFiles = "-5";
		String inactiveFiles = "-5";
		// Stays 0 when the output has an unexpected shape, so the cycle reports no change.
		int perExchg = 0;
		
		try
		{
			String prxy = "none";
			if(!prxyHost.equalsIgnoreCase("none") && !prxyPort.equalsIgnoreCase("none"))
			{
				prxy = "http://"+prxyHost+":"+prxyPort;	
				if(O365Util.isFrstRunIE)
				{
					String tempvalue = EgInstallInfo.getInstallDir()+"/lib/UpdateIEProxySettings.ps1"+" "+prxyHost+":"+prxyPort;
					String scriptName1 = "powershell.exe \""+tempvalue;
					if(domainUsr.length() > 0 && domainPass.length() > 0 && domainNam.length() > 0 && !domainUsr.equalsIgnoreCase("none") && !domainPass.equalsIgnoreCase("none") && !domainNam.equalsIgnoreCase("none"))
					{
						scriptName1 = runAs+" "+"\"-file "+tempvalue+"\"";
					}
					
					egUtil.getExecOutputLinesFromeGRunas(scriptName1);
					O365Util.isFrstRunIE = false;
				}								
			}
			
			if(O365_domain == null || O365_domain.equals(""))
			{
				O365_domain = util.getInitialDomain(o365UsrName,o365Password,domainUsr,
									   domainPass,domainNam,proxyUser,proxyPass,prxyHost,prxyPort);
				
				if(O365_domain.length() == 0)
				{
					logToErrorFile("ERROR", entity, "ODBFileUsageTest - Please check the o365 credentials");
					return;
				}
			}
			
			// Read from the data file only while no date is cached.
			if(toreadDate.equals(""))
			    toreadDate =  util.readDatefromDataIniFile(readDataFile,entity,"O365APIReport");

			String tempPath =  EgInstallInfo.getInstallDir ()+ "/lib/ODBFileUsageDtls.ps1" + " "+o365UsrName + " " + 
			                  O365Util.O365Encrypt(o365Password) + " " + proxyUser + " " + 
					          O365Util.O365Encrypt(proxyPass) + " " + prxy + " " + toreadDate+" "+reportingName;

			if (EgMainAgent.isPSSignedScriptEnabled)
				tempPath =  EgInstallInfo.getInstallDir ()+ "/bin/PSSignedScripts/lib/ODBFileUsageDtls.ps1" + " "+o365UsrName + " " + 
							O365Util.O365Encrypt(o365Password) + " " + proxyUser + " " + 
							O365Util.O365Encrypt(proxyPass) + " " + prxy + " " + toreadDate+" "+reportingName;

			String scriptName = "powershell.exe \""+tempPath;
			
			if(domainUsr.length() > 0 && domainPass.length() > 0 && domainNam.length() > 0 && !domainUsr.equalsIgnoreCase("none") && !domainPass.equalsIgnoreCase("none") && !domainNam.equalsIgnoreCase("none"))
			{
				scriptName = runAs+" "+"\"-file "+tempPath+"\"";
			}
			
			ArrayList output = egUtil.getExecOutputLinesFromeGRunas(scriptName);
			
			if(output != null && output.size() == 2)
			{
				String[] fields;
				
				ArrayList error = (ArrayList)output.get(1);	

				if(error != null && error.size() > 0)
				{					
					logToErrorFile("Error:",entity,error.toString());
					return;
				}																						
				
				ArrayList totalOutput = (ArrayList)output.get(0);

				if(totalOutput == null || totalOutput.size() <= 0)
				{
					return;
				}

				for(int i = 0; totalOutput.size() > i; i++)
				{
					String tempstr=totalOutput.get(i).toString().trim();
					
					// The text after '#' is trimmed, written to the data file under
					// "O365APIReport" for this entity, and used as the date on the next run.
					if(tempstr.startsWith("ReadedDate for the Date#"))
					{
						String dte_str = tempstr.substring("ReadedDate for the Date#".length()).trim();
						util.writeToFile(readDataFile, "O365APIReport", entity, dte_str);
						toreadDate = dte_str;
					}
					else
					{		
						if(tempstr.startsWith("measures"))
						{							
							fields = tempstr.split("~");
							
							// An empty field becomes -5; a line with fewer than four fields throws
							// and is caught below.
							totalFileCount = fields[1] != null && fields[1].length() > 0 ? fields[1].trim() : "-5";
							activeFiles = fields[2] != null && fields[2].length() > 0 ? fields[2].trim() : "-5";
							inactiveFiles = fields[3] != null && fields[3].length() > 0 ? fields[3].trim() : "-5";
						}

						// The prefix is removed and the rest is kept whole, e.g.
						// "TotalFilesDD~x~y" stores "x~y".
						if(tempstr.startsWith("TotalFilesDD~"))
						{							
							String totalFilesRow = tempstr.substring("TotalFilesDD~".length()).trim();
							
							Total_files_DD.add(totalFilesRow);
						}
						else if(tempstr.startsWith("ActivFilesDD~"))
						{
							String activeFilesRow = tempstr.substring("ActivFilesDD~".length()).trim();
							
							Active_file_DD.add(activeFilesRow);
						}								
					}
				}

				// "-5" parses to -5 when no measures line arrived.
				int tot_files_promsr = Integer.parseInt(totalFileCount);
				
				// Integer math truncates: previous 200 and now 250 gives (50*100)/200 = 25, while
				// previous 200 and now 201 gives 0. With no previous count the result is 0; with a
				// previous count but a missing current one it is -5.
				if(prev_TotFiles > 0 && tot_files_promsr >= 0)
					perExchg = ((tot_files_promsr - prev_TotFiles) * 100) / prev_TotFiles;
				else
					perExchg = (prev_TotFiles == 0) ? 0 : -5;		
			}
			
			ArrayList al = new ArrayList();
			
			al.add(new Double(totalFileCount));
			
			al.add(new Double(activeFiles));
			
			al.add(new Double(inactiveFiles));
			
			al.add(new Double(perExchg));					
			
			addNewMeasure(al);

			// Stored only after the row is added, so a failure earlier leaves the old value. A -5
			// stored here makes the next cycle report -5 for the change.
			prev_TotFiles = Integer.parseInt(totalFileCount);
			
		}
    	catch(Exception e)
		{
    		e.printStackTrace();
    		logToErrorFile("ERROR",entity,"Error Occured in ODBFileUsageTest "+e);
		}
	}

	@Override
	public void freeTest()
    {
    	Total_files_DD = new ArrayList();
    	Active_file_DD = new ArrayList();
    }
}
