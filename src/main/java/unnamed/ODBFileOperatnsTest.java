/*
 * Runs a PowerShell script that uploads a file to one location and downloads to another, then
 * reports three timing or rate values, each paired with an availability flag. Each call to
 * computeMeasures re-reads three paths from the agent ini file and applies the proxy settings on
 * the first run only. It looks up the domain once and caches it, then builds a command line,
 * running it as the domain user when one is configured. It parses a "measures~a~b~c" line from the
 * output and adds six values as one measure row.
 */
package unnamed;

import com.eg.IniFile;
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;

public class ODBFileOperatnsTest extends GenericTest
{
	EgUtilities egUtil = EgUtilities.createInstance();
	O365Util util = O365Util.getInstance();
	
	String O365_domain = "";
	
	String o365UsrName = "";
	String o365Password = "";
	String domainUsr = ""; 
	String domainPass = ""; 
	String domainNam = ""; 
	
	String prxyHost = "";
	String prxyPort = ""; 
	String proxyUser = ""; 
	String proxyPass = "";
	
	String loctnToUpload = "";
	String downloadLoc = "";
	
	/**
	 * Keys looked up in section "Sharepoint_online" by getPSPath; their order maps to pathOne,
	 * pathTwo and pathThree.
	 */
	String[] block = {"Dll_pathOne","Dll_pathTwo", "Dll_pathThree"};
	String pathOne = "";
	String pathTwo = "";
	String pathThree = "";
	
	String runAs = "";
	
	public ODBFileOperatnsTest(String [] argStr)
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
		
		loctnToUpload = getValueForParam("Location_to_upload_file");
		downloadLoc = getValueForParam("File_download_location");
		
		String installDir = EgInstallInfo.getInstallDir();
		// Built once per instance; computeMeasures appends the script as a "-file" argument only
		// when all three domain values are set and none is "none".
		runAs = installDir+"/bin/eGRunAS.exe "+domainUsr+" "+EgCrypt.oldencrypt(domainPass)+" "+domainNam+" powershell";		
	}
	
	@Override
	public void computeMeasures(Hashtable arg0) 
	{
		// Defaults: -5 marks a value as unavailable, with flag 0. They are reported as-is if the
		// output has no measures line or has an unexpected shape.
		String wtTimeAvailable = "0";
		String wtTime = "-5";
		String ustTimeAvailable = "0";
		String ustTime = "-5";
		String dstRateAvailable = "0";
		String dstRate = "-5";
		
		// Re-read on every cycle, so edits to the ini paths take effect on the next run.
		getPSPath();
		try
		{
			String prxy = "none";
			// A proxy URL is built only when both host and port differ from "none"; otherwise the
			// literal "none" is passed to the script.
			if(!prxyHost.equalsIgnoreCase("none") && !prxyPort.equalsIgnoreCase("none"))
			{
				prxy = "http://"+prxyHost+":"+prxyPort;	
				// Static flag shared by every test using O365Util, so the proxy script runs once
				// per process. The flag is cleared whatever that script outputs.
				if(O365Util.isFrstRunIE)
				{
					String proxyScript = EgInstallInfo.getInstallDir()+"/lib/UpdateIEProxySettings.ps1"+" "+prxyHost+":"+prxyPort;
					String proxyCmd = "powershell.exe \""+proxyScript;
					if(domainUsr.length() > 0 && domainPass.length() > 0 && domainNam.length() > 0 && !domainUsr.equalsIgnoreCase("none") && !domainPass.equalsIgnoreCase("none") && !domainNam.equalsIgnoreCase("none"))
					{
						proxyCmd = runAs+" "+"\"-file "+proxyScript+"\"";
					}
					
					egUtil.getExecOutputLinesFromeGRunas(proxyCmd);
					O365Util.isFrstRunIE = false;
				}								
			}
			
			// The domain is cached in the field, so the lookup repeats each cycle only until it
			// succeeds. An empty result logs an error and skips the cycle without adding measures.
			if(O365_domain == null || O365_domain.equals(""))
			{
				O365_domain = util.getInitialDomain(o365UsrName,o365Password,domainUsr,
									   domainPass,domainNam,proxyUser,proxyPass,prxyHost,prxyPort);
				
				if(O365_domain.length() == 0)
				{
					logToErrorFile("ERROR", entity, "ODBFileOperatnsTest - Please check the o365 credentials");
					return;
				}
			}

			// Arguments are space-separated, and the three ini paths are joined by '#' into one
			// argument, e.g. "a#b#c".
			String script =  EgInstallInfo.getInstallDir ()+ "/lib/ODBFileOperations.ps1" + " "+o365UsrName + " " + 
			                  O365Util.O365Encrypt(o365Password) + " " + proxyUser + " " + 
					          O365Util.O365Encrypt(proxyPass) + " " + prxy + " " + loctnToUpload +" "+ downloadLoc +" "+ pathOne+"#"+pathTwo+"#"+pathThree ;
			
			// Signed-script mode changes only the script's directory; the arguments stay the same.
			if (EgMainAgent.isPSSignedScriptEnabled)
				script =  EgInstallInfo.getInstallDir ()+ "/bin/PSSignedScripts/lib/ODBFileOperations.ps1" + " "+o365UsrName + " " + 
							O365Util.O365Encrypt(o365Password) + " " + proxyUser + " " + 
							O365Util.O365Encrypt(proxyPass) + " " + prxy + " " + loctnToUpload +" "+ downloadLoc +" "+ pathOne+"#"+pathTwo+"#"+pathThree;
			
			String cmd = "powershell.exe \""+script;
			
			if(domainUsr.length() > 0 && domainPass.length() > 0 && domainNam.length() > 0 && !domainUsr.equalsIgnoreCase("none") && !domainPass.equalsIgnoreCase("none") && !domainNam.equalsIgnoreCase("none"))
			{
				cmd = runAs+" "+"\"-file "+script+"\"";
			}
			
			ArrayList output = egUtil.getExecOutputLinesFromeGRunas(cmd);
			
			// The result is expected as two lists: index 0 holds output lines and index 1 holds
			// error lines.
			if(output != null && output.size() == 2)
			{
				String[] fields;
				
				ArrayList error = (ArrayList)output.get(1);	

				// Any error line ends the cycle with no measures added.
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
					// E.g. "measures~12.5~-5~3" gives wtTime 12.5 with flag 1, ustTime -5 with
					// flag 0, and dstRate 3 with flag 1. A later measures line overwrites an
					// earlier one.
					fields = totalOutput.get(i).toString().trim().split("~");
					
					if(fields[0].startsWith("measures"))
					{
						// each value is preceded by a flag that is 0 when the value is -5 (unavailable), else 1
						wtTimeAvailable = fields[1].equals("-5") ? "0" : "1";
						wtTime = fields[1];
						ustTimeAvailable = fields[2].equals("-5") ? "0" : "1";
						ustTime = fields[2];
						dstRateAvailable = fields[3].equals("-5") ? "0" : "1";
						dstRate = fields[3];
					}						
				}
			}

			ArrayList al = new ArrayList();
			
			// Values are added in fixed flag-then-value pairs for the three measures.
			al.add(new Double(wtTimeAvailable));	
			
			al.add(new Double(wtTime));			
			
			al.add(new Double(ustTimeAvailable));
			
			al.add(new Double(ustTime));
			
			al.add(new Double(dstRateAvailable));
			
			al.add(new Double(dstRate));			
			
			addNewMeasure(al);			
			
		}
    	catch(Exception e)
		{
    		e.printStackTrace();
    		// Any exception, such as a non-numeric field in new Double or a measures line with
    		// fewer than four fields, is logged and no row is added this cycle.
    		logToErrorFile("ERROR",entity,"Error Occured in ODBFileOperationsTest "+e);
		}
	}
	
	/**
	 * Each value is whatever IniFile.getValue returns for the key and is passed to the script
	 * unchanged.
	 */
	private void getPSPath()
	{
		IniFile ini = new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_tests.ini");

		String section = "Sharepoint_online";
		String modPath[] = new String[3];
		
		for(int i = 0; block.length > i; i++)
		{
			modPath[i] = ini.getValue(section, block[i]);
		}
		pathOne = modPath[0];
		pathTwo = modPath[1];
		pathThree = modPath[2];
	}
}
