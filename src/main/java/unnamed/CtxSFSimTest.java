package unnamed;

import com.eg.EgLangInfo;
import com.egurkha.util.EgUtilities;
import com.egurkha.util.LogFileReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/*
 *This policy simulates a user login to the StoreFront site URL.
 *For each configured published resource it runs the SFSimulator application (windows executable)
 *and builds the measures from the log file written by that executable.
 *
 */

public class CtxSFSimTest extends GenericTest
{
	private String siteURL			= "";
	private String pubishedAppName 	= "";
	private String logonUsername 	= "";
	private String logonPassword 	= "";
	private String logonDomainname 	= "";
	private int webRequestTimeout 	= 30;

	private String logFileLocation 	= "";
	private String encode 			= "UTF-8";
	private String logFileName 		= "SFSimulator.log";
	
	private ArrayList appsList 		= new ArrayList();
	public Hashtable logSummaryHash = new Hashtable();

	public CtxSFSimTest(String[] sysArgs)
	{
		super(sysArgs);
		setMeasureCount(measureCount);
		isNewDynamicInfoTest = true;
		String sfServicesURL = getValueForParam("StoreFront_url");
		if(sfServicesURL != null && sfServicesURL.trim().length()>0)
		{
			siteURL = sfServicesURL.trim();
			if(siteURL.toLowerCase().endsWith("web\\"))
			{
				siteURL = siteURL.substring(0, (siteURL.length()-1));
			}
			else if (siteURL.endsWith("/"))
			{
				siteURL = siteURL.substring(0, (siteURL.length()-1));
			}
			if(siteURL.length()> 0 && !siteURL.toLowerCase().endsWith("web"))
			{
				siteURL = siteURL + "Web";
			}
		}
		//read the Published Resource names
		String strResourceNames = getValueForParam("Published_Resource_names");
		if(strResourceNames != null && strResourceNames.trim().length() > 0)
		{
			// StringTokenizer skips empty fields, so "A,,B" yields two names. Tokens are not
			// trimmed, so " B" keeps its leading space. Duplicates are kept and run twice.
			StringTokenizer st =new StringTokenizer(strResourceNames,",");
			while(st.hasMoreTokens())
			{
				String tokenVal = st.nextToken();
				appsList.add(tokenVal);
			}
		}
		//read the username 
		String logonName = getValueForParam("Username");
		if(logonName != null && logonName.trim().length()>0)
		{
			logonUsername = logonName.trim();
		}
		//read the logon password 
		String logonPWD = getValueForParam("Password");
		if(logonPWD != null && logonPWD.trim().length()>0)
		{
			logonPassword = logonPWD.trim();
		}
		//read the domain name
		String strDomain= getValueForParam("Domain");
		if(strDomain != null && strDomain.trim().length()>0)
		{
			logonDomainname = strDomain.trim();
		}
		//read the Web_request_timeout
		String strTimeout= getValueForParam("Web_request_timeout");
		if(strTimeout != null && strTimeout.trim().length()>0)
		{
			try{
				webRequestTimeout = Integer.parseInt(strTimeout.trim());
			}catch(Exception e){webRequestTimeout = 30;}
		}
		
		//set the log file location
		logFileLocation = EgInstallInfo.getInstallDir() + "/agent/logs";
	} 

	@Override
	public void freeTest() 
	{
		logSummaryHash = new Hashtable();
	}
	
	@Override
	public void computeMeasures(Hashtable profileParams) 
	{
		try
		{
			logSummaryHash = new Hashtable();
			//set the log file location
			String strLog = logFileLocation+"/"+logFileName;
			//set the exe location
			String strExeLoc = EgInstallInfo.getInstallDir()+"/lib"+"/SFSimulator.exe";
			String strExeName	= " ";
			String	strAppName	= " ";
			//before execute the exe delete the ica file from logs directory
			deleteICAFile();
			int appssize = appsList.size();
			
			for(int i=0; i < appssize; i++) 
			{
				String targetAppName = (String)appsList.get(i);
				
				//delete the log file before execute the exe , for each resource here
				File logFile = new File(strLog);
				if(logFile != null && logFile.exists())
				{
					logFile.delete();	// will delete existing file
				}
				try
				{
					// This adds a fixed 2 second pause per resource before the executable starts.
					Thread.sleep(2 * 1000);
				}catch (Exception e){e.printStackTrace();}
				
				//Replace the space from the logFilelocation 
				String strNewLog = findAndReplaceInfoString(logFileLocation," ","~$~");
				//Replace the space from resource Name 
				String strNewAppName = findAndReplaceInfoString(targetAppName," ","~$~");
				
				// The password only ever appears on the command line in this encrypted form, and
				// that form is masked in the console print below.
				String strEncPassword = EgCrypt.oldencrypt(logonPassword);
				//Passed input arguments for the executable
				strExeName = " -URL "+siteURL+ " -UserName "+logonUsername+ " -Password "+strEncPassword+ " -Domain "+logonDomainname+ " -LogFilePath "+strNewLog+ " -LogFileName "+logFileName+ " -ResourceName "+strNewAppName+" -WebRequestTimeout "+webRequestTimeout;
				
					//Create the execCmd
					String execCmd = strExeLoc+""+strExeName; 
					//the password is masked in the console output
					System.out.println("[CtxSFSimTest] execCmd is "+execCmd.replace(" -Password "+strEncPassword, " -Password ******"));
					//executes the SFSimulator exe
					EgUtilities util = EgUtilities.createInstance();
					// The returned lines are not used. All measures come from the log file read
					// afterwards.
					util.getExecOutputLines(execCmd);
					
					// -5 marks a step whose line never appeared in the log. A status becomes 0
					// once its line is seen and 100 only on "Success".
					double siteURLStatus = -5.0d;
					double siteURLRespTime = -5.0d;
					double homeConfigStatus = -5.0d;
					double homeConfigRespTime = -5.0d;
					double authMethodsStatus = -5.0d;
					double authMethodsRespTime = -5.0d;
					double authMethodsExplicitLoginStatus = -5.0d;
					double authMethodsExplicitLoginRespTime = -5.0d;
					double authMethodsExplicitLoginAttemptStatus = -5.0d;
					double authMethodsExplicitLoginAttemptRespTime = -5.0d;
					double getResourceListAfterLoginStatus = -5.0d;
					double getResourceListAfterLoginRespTime = -5.0d;
					double downloadICAFileStatus = -5.0d;
					double downloadICAFileRespTime = -5.0d;
					double totalResponseTime = -5.0d;
					
					String emptyStr = "";
					
					//Prepare instance name (targetAppName)
					strAppName = targetAppName;
					
					String strSite = this.siteURL;
					String strUserName = logonDomainname+"\\"+logonUsername;
					ArrayList a1 =new ArrayList();
					a1.add(strSite);
					a1.add(strUserName);
					a1.add(strAppName); 
					// A repeated resource name replaces the earlier entry here but still adds a
					// second measure row.
					logSummaryHash.put(strAppName, a1);

					//read the Log file and makes the ArrayList from each line 
					ArrayList fileDataList = readFromLogFile();
					if(fileDataList == null)
					{
						fileDataList = new ArrayList();
					}
					int listDataCount = fileDataList.size();
					// Two empty trailing entries let a status line near the end look ahead safely.
					fileDataList.add(emptyStr);
					fileDataList.add(emptyStr);

					for(int j=0 ; j<listDataCount ; j++)
					{
						String str = (String)fileDataList.get(j);
						if(str == null || str.trim().length() == 0)
						{
							continue;
						}
						str = str.trim();
						// Lines without a colon are skipped. The status word is whatever follows
						// the last colon.
						int index = str.lastIndexOf(":");
						if(index < 0)
						{
							continue;
						}
						//Finding the site URL status
						if(str.indexOf("Load StoreFront Site Status") > -1)
						{
							siteURLStatus = 0.0d;
							String strSuccess = str.substring(index+1).trim();
							if(strSuccess.equalsIgnoreCase("Success"))
							{
								siteURLStatus = 100.0d;
								//Finding the site URL response time 
								String strResponseTime = (String)fileDataList.get(j+1);
								siteURLRespTime = getResponseTime(strResponseTime);
							}
						}
						//Finding Home Configuration Status
						else if(str.indexOf("Get Home Configuration Status") > -1)
						{
							homeConfigStatus = 0.0d;
							String strSuccess = str.substring(index+1).trim();
							if(strSuccess.equalsIgnoreCase("Success"))
							{
								homeConfigStatus = 100.0d;
								//Finding the Home Configuration response time 
								String strResponseTime = (String)fileDataList.get(j+1);
								homeConfigRespTime = getResponseTime(strResponseTime);
							}
						}
						//Finding Get Authentication Methods Status
						else if(str.indexOf("Get Authentication Methods Status") > -1)
						{
							authMethodsStatus = 0.0d;
							String strSuccess = str.substring(index+1).trim();
							if(strSuccess.equalsIgnoreCase("Success"))
							{
								authMethodsStatus = 100.0d;
								//Finding the Authentication Methods Status response time
								String strResponseTime = (String)fileDataList.get(j+1);
								authMethodsRespTime = getResponseTime(strResponseTime);
							}
						}

						//Finding Get Explicit Authentication Login Method Status
						else if(str.indexOf("Get Explicit Authentication Login Method Status") > -1)
						{
							authMethodsExplicitLoginStatus = 0.0d;
							String strSuccess = str.substring(index+1).trim();
							if(strSuccess.equalsIgnoreCase("Success"))
							{
								authMethodsExplicitLoginStatus = 100.0d;
								//Finding the Explicit Authentication Login Method response time
								String strResponseTime = (String)fileDataList.get(j+1);
								authMethodsExplicitLoginRespTime = getResponseTime(strResponseTime);
							}
						}
						//Finding the Explicit Login Attempt Method Status
						else if(str.indexOf("Explicit Login Attempt Method Status") > -1)
						{
							authMethodsExplicitLoginAttemptStatus= 0.0d;
							String strSuccess = str.substring(index+1).trim();
							if(strSuccess.equalsIgnoreCase("Success"))
							{
								authMethodsExplicitLoginAttemptStatus = 100.0d;
								//Finding the Explicit Login Attempt Method response time
								String strResponseTime = (String)fileDataList.get(j+1);
								authMethodsExplicitLoginAttemptRespTime = getResponseTime(strResponseTime);
							}
						}
						//Finding Get Resource List After Login Status
						else if(str.indexOf("Get Resource List After Login Status") > -1)
						{
							getResourceListAfterLoginStatus = 0.0d;
							String strSuccess = str.substring(index+1).trim();
							// A successful call records the response time. The status becomes 100
							// only if the second line after it contains "Resource found";
							// otherwise it stays 0.
							if(strSuccess.equalsIgnoreCase("Success"))
							{
								//Finding the Resource List After Login response time 
								String strResponseTime = (String)fileDataList.get(j+1);
								getResourceListAfterLoginRespTime = getResponseTime(strResponseTime);
								String strResourceFound = (String)fileDataList.get(j+2);
								if(strResourceFound.indexOf("Resource found") > -1)
									getResourceListAfterLoginStatus = 100.0d;
							}
						}
						//Finding Download ICA File Status
						else if(str.indexOf("Download ICA File Status") > -1)
						{
							downloadICAFileStatus= 0.0d;
							String strSuccess = str.substring(index+1).trim();
							if(strSuccess.equalsIgnoreCase("Success"))
							{
								downloadICAFileStatus = 100.0d;
								//Finding the Download ICA File response time
								String strResponseTime = (String)fileDataList.get(j+1);
								downloadICAFileRespTime = getResponseTime(strResponseTime);
							}
						}
					}
					
					
					//Finding the Total Response Time
					totalResponseTime = getTotalResponseTime(new double[]{siteURLRespTime,homeConfigRespTime, authMethodsRespTime, authMethodsExplicitLoginRespTime, authMethodsExplicitLoginAttemptRespTime,getResourceListAfterLoginRespTime, downloadICAFileRespTime});
					//Adding New Measure
						ArrayList listVect = new ArrayList();
						listVect.add(new Double(siteURLStatus));
						listVect.add(new Double(siteURLRespTime));
						listVect.add(new Double(homeConfigStatus));
						listVect.add(new Double(homeConfigRespTime));
						listVect.add(new Double(authMethodsStatus));
						listVect.add(new Double(authMethodsRespTime));
						listVect.add(new Double(authMethodsExplicitLoginStatus));
						listVect.add(new Double(authMethodsExplicitLoginRespTime));
						listVect.add(new Double(authMethodsExplicitLoginAttemptStatus));
						listVect.add(new Double(authMethodsExplicitLoginAttemptRespTime));
						listVect.add(new Double(getResourceListAfterLoginStatus));
						listVect.add(new Double(getResourceListAfterLoginRespTime));
						listVect.add(new Double(downloadICAFileStatus));
						listVect.add(new Double(downloadICAFileRespTime));
						listVect.add(new Double(totalResponseTime));
						addNewMeasure(strAppName, listVect);
			}// resource loop close point
			
			//deleting the .ica file
			deleteICAFile();
			
		}catch (Exception ex) {
			ex.printStackTrace();
			return ;
		} 
	}
	
	
	/**
	 * Takes the number between the last colon and "ms", converts ms to seconds and rounds to 2
	 * places. "Time: 1234 ms" gives 1.23. It returns -5 for null input or when "ms" does not come
	 * after the colon.
	 */
	public double getResponseTime(String str)
	{
		double reponseTime = -5.0d;
		if(str == null )
		{
			return reponseTime;
		}
		int strindex = str.lastIndexOf(":");
		int index = str.indexOf("ms");
		if(index > strindex)
		{
			String temp = str.substring((strindex+1),index);
			if(temp != null && temp.trim().length() > 0)
			{
				double roundOfReponseTime = EgLangInfo.getDoubleValue(temp.trim());
				// Zero or negative values are not divided, so 0 stays 0.
				if(roundOfReponseTime > 0.0d)
				{
					roundOfReponseTime = (roundOfReponseTime/1000.0d);
				}
				reponseTime = EgLangInfo.getDoubleValue(round(roundOfReponseTime,2));
			}
		}
		return reponseTime;
	}
	
	
	/**
	 * Only positive entries are summed, so -5 placeholders are ignored. {1.23, -5, 0.5} gives
	 * 1.73, and all -5 gives 0.
	 */
	public double getTotalResponseTime(double arr[])
	{
		double totalResponseTime = 0.0d;
		for(double d :arr)
		{
			if(d > 0.0d)
			{
				totalResponseTime += d;
			}
		}
		return EgLangInfo.getDoubleValue(round(totalResponseTime,2));
	}
	
	/**
	 * Returns null when the log file does not exist or reading fails. The file is read from offset
	 * 0.
	 */
	public ArrayList readFromLogFile()
	{
		//set the log file location
		String strLogLocation = logFileLocation+"/"+logFileName;
		ArrayList readLogDataList = null;

		File fileLocation = new File(strLogLocation);
		if(fileLocation != null && fileLocation.exists())
		{
			try
			{
				LogFileReader lfreader = new LogFileReader(strLogLocation,0L,encode);
				readLogDataList = lfreader.readAllLines();
			}catch(Exception ex){ex.printStackTrace();}
		}
		return readLogDataList;
	}
	

	/*
	 * deletes the .ica files from the log file location
	 */
	public void deleteICAFile()
	{
		File df = new File(logFileLocation);
		File[] names = df.listFiles();
		int fLength = names.length;
		for (int i=0; i<fLength; i++) 
		{
			File tmp = names[i];
			if (tmp.isDirectory() || !tmp.isFile()) 
			{
				continue;
			}
			String fName = tmp.getName();
			// This is a cheap prefilter. A name must contain ".ica" after its first character, and
			// the exact extension is checked below.
			if (fName == null || fName.trim().length() <= 0 || fName.indexOf(".ica") <= 0 )
			{
				continue;
			}
			String deleteFile = logFileLocation+"/"+fName;
			File f = new File(deleteFile);
			// "a.ica.bak" passes the prefilter but has extension "bak" and is kept.
			String strFileExtension_name = getFileExtension(f);
			if( strFileExtension_name.equalsIgnoreCase("ica"))
			{
				f.delete();
			}
   		}
	}
	
	/*
	 * returns the extension of the file name without the dot, or an empty string if there is none
	 */
	private String getFileExtension(File fileName) 
	{
		String applicationName = fileName.getName();
		String fileExtension = "";
		int lastIndex = applicationName.lastIndexOf(".");
		// A dot at index 0 is not treated as an extension, so ".ica" gives "".
		if (lastIndex > 0) 
		{
			fileExtension = applicationName.substring(lastIndex + 1);
		}
		return fileExtension;
	}
}
