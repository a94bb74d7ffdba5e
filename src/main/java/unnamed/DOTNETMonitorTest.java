/*
 * Runs one IIS site's .NET transaction monitoring test: the constructor turns test parameters into
 * a Settings object and a '#'-joined config string, and computeMeasures drives each measurement
 * cycle. The first computeMeasures call per agent opens a shared server socket. The first call per
 * test confirms the site exists, either through the Azure helper or through appcmd and then a
 * VBScript listing, and broadcasts the site's settings; it reports nothing that cycle. Later calls
 * push changed per-descriptor thresholds, read the site's Measures from the Repository, trim them
 * to the busiest URLs, and emit one measure row per URL. stopTest undoes the registration, and the
 * last instance to stop also tears down the shared socket and helper singletons.
 */
package unnamed;

import com.eg.IPV6Helper;
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * Lifecycle order the code depends on: construct (parse settings), repeated computeMeasures (setup
 * on the first call, data on later calls), freeTest between cycles, and stopTest once at the end.
 */
public class DOTNETMonitorTest extends GenericTest
{

		/**
		 * Settings serialised as 14 '#'-separated values; it is embedded in the add message
		 * broadcast on the first cycle, so its field order must stay fixed. It stays empty if the
		 * constructor's try block fails before the final assignment.
		 */
		private String sConfig="";
        private String sSiteName = "";
        private String slow_url_threshold = "";
		private String stalled_url_threshold = "";
		private boolean isSiteAvailable = false;
		/**
		 * True until the first successful setup in computeMeasures; while true, computeMeasures
		 * only tries to register the site and freeTest leaves measureObj alone.
		 */
		public boolean isFirstTimePerTest=true;
		public static boolean firstTimePerAgent=true;
		/**
		 * Static lock object shared by every instance. Created with new String, so it is a
		 * distinct object rather than the interned literal.
		 */
		private static String syncString = new String("gandhi");
		public Settings settingsObj;
		/**
		 * Count of live instances in this JVM: incremented by each constructor and decremented by
		 * stopTest. Reaching zero triggers the shared socket teardown.
		 */
		private static int testinstances=0;
		private Measures measureObj = null;

		/**
		 * Maps a descriptor key (site prefix removed) to "slow*&*stalled" for each descriptor
		 * whose custom thresholds have already been broadcast. checkThreshold reads and updates
		 * it, getThreshold reads it, and stopTest resets it.
		 */
		private Hashtable prevThresholdHash = new Hashtable();
		private boolean isAgentless = false;
		/**
		 * Either "AZURE_BTM" or "BTM". It is passed with every ServerSocketCreator and Repository
		 * call, so both sides key this test's data by site name plus this type.
		 */
		private String profilerType = "";
	
		private String tenantId = "";
		private String clientId = "";
		private String clientPwd = "";

        /**
         * Reads every parameter once. Any Settings value that is unreadable or negative gets a
         * fixed default. The derived values are fixed here: later parameter changes are not
         * re-read by this code.
         */
        public DOTNETMonitorTest(String[] args )
        {
			super(args);
			isNewDynamicInfoTest = true;
			setMeasureCount(measureCount);
			isAgentless = meAgentless;
			testinstances++;
					
			String tmpStr=null;

			// A parameter that is null, blank, "none" or "null" (case-insensitive) counts as
			// absent and becomes "". The same rule is repeated for each credential below.
			tmpStr=getValueForParam("tenant_id");
			if (tmpStr == null || tmpStr.trim().length()==0 || tmpStr.trim().equalsIgnoreCase("none")
					|| tmpStr.trim().equalsIgnoreCase("null")) 
					tenantId = "";
			else
			{
				tenantId = tmpStr.trim();
			}

			tmpStr=getValueForParam("client_id");
			if (tmpStr == null || tmpStr.trim().length()==0 || tmpStr.trim().equalsIgnoreCase("none")
					|| tmpStr.trim().equalsIgnoreCase("null")) 
					clientId = "";
			else
			{
				clientId = tmpStr.trim();
			}

			// "client_password" is used as plain text. Only when it is absent does the code fall
			// back to "client_pwd", and that value is passed through EgCrypt.decrypt first.
			tmpStr=getValueForParam("client_password");
			if (tmpStr == null || tmpStr.trim().length()==0 || tmpStr.trim().equalsIgnoreCase("none")
				|| tmpStr.trim().equalsIgnoreCase("null"))
			{
				//backward
				tmpStr = getValueForParam("client_pwd");
				if (tmpStr == null || tmpStr.trim().length() == 0 || tmpStr.trim().equalsIgnoreCase("none")
					|| tmpStr.trim().equalsIgnoreCase("null"))
					clientPwd = "";
				else
					clientPwd = EgCrypt.decrypt(tmpStr.trim());
			}
			else
			{
				clientPwd = tmpStr.trim();
			}
			
			// All three Azure credentials must be non-empty to choose Azure mode. If any one is
			// missing, the test falls back to local IIS ("BTM") and agentless data delivery is
			// turned off.
			if (tenantId != null && tenantId.trim().length() > 0 && clientId != null && clientId.trim().length() > 0
				&& clientPwd != null && clientPwd.trim().length() > 0 )
			{
				profilerType = "AZURE_BTM";
				needAgentlessDD = true;
			}
			else {
				profilerType = "BTM";
				needAgentlessDD = false;
			}

			settingsObj = new Settings();
							
			String Healthy_URL_Trace = getValueForParam("Healthy_URL_Trace");
			String URL_Segments = getValueForParam("URL_Segments");
			String Max_Healthy_URLs_Per_Test_Period = getValueForParam("Max_Healthy_URLs_Per_Test_Period");
			String Max_Slow_URLs_Per_Test_Period = getValueForParam("Max_Slow_URLs_Per_Test_Period");
			String Max_Stalled_URLs_Per_Test_Period = getValueForParam("Max_Stalled_URLs_Per_Test_Period");
			String Max_Error_URLs_Per_Test_Period = getValueForParam("Max_Error_URLs_Per_Test_Period");
			slow_url_threshold = getValueForParam("Slow_URL_Threshold");
			stalled_url_threshold = getValueForParam("Stalled_URL_Threshold");
			String Filtered_URL_Patterns = getValueForParam("Filtered_URL_Patterns");

			String Method_Exec_CutOff = getValueForParam("Method_Exec_CutOff");
			String Sql_Exec_CutOff = getValueForParam("SQL_Exec_CutOff");
			String Max_Grouped_Urls_Per_Minute = getValueForParam("Max_Grouped_Urls_Per_Measure_Period");
			String Max_Sql_Queries_Per_Transaction = getValueForParam("Max_Sql_Queries_Per_Transaction");
			String Show_Cookies = getValueForParam("Show_cookies");
			String Show_Header = getValueForParam("Show_headers");

			tmpStr = getValueForParam("website_name");

			// The site name is only replaced when the parameter is meaningful, and it is stored
			// untrimmed. It may later be overwritten with the name as IIS or Azure reports it.
			if (tmpStr != null && !tmpStr.trim().equalsIgnoreCase("none")
				&& !tmpStr.trim().equalsIgnoreCase("null") && tmpStr.trim().length() > 0)
			{
				sSiteName = tmpStr;
			}
			if (Healthy_URL_Trace == null)
				Healthy_URL_Trace = "";
			try 
			{

				// Only "y", "yes" or "true" (any case) turn healthy URL tracing on (1); anything
				// else, including an empty value, sets 0.
				if((Healthy_URL_Trace.equalsIgnoreCase("y"))||
				   (Healthy_URL_Trace.equalsIgnoreCase("yes"))||
				   (Healthy_URL_Trace.equalsIgnoreCase("true")))
				{
									
					settingsObj.setHealthyUrlTrace(1);
				}
				else
				{
					settingsObj.setHealthyUrlTrace(0);
				}

				// Every numeric setting follows the same rule: a negative result from
				// getIntegerValue is replaced by that setting's default. For example, URL_Segments
				// of -1 becomes 3, and a Slow_URL_Threshold of -1 becomes 4000.
				int nTmp =  DTMHelperBase.getIntegerValue(URL_Segments);

				if (nTmp<0)
						nTmp = 3;
				settingsObj.setUrlSegments(nTmp);

				nTmp =  DTMHelperBase.getIntegerValue(Max_Healthy_URLs_Per_Test_Period);
				if (nTmp<0)
					nTmp = 10;
				settingsObj.setMaxHealthyUrlPerTestPeriod(nTmp);

				nTmp =  DTMHelperBase.getIntegerValue(Max_Slow_URLs_Per_Test_Period);

				if (nTmp<0)
					nTmp = 10;
				settingsObj.setMaxSlowUrlPerTestPeriod(nTmp);

				nTmp =  DTMHelperBase.getIntegerValue(Max_Error_URLs_Per_Test_Period);
				
				if (nTmp<0)
					nTmp = 10;
				settingsObj.setMaxErrorUrlPerTestPeriod(nTmp);

				nTmp =  DTMHelperBase.getIntegerValue(Max_Stalled_URLs_Per_Test_Period);

				if (nTmp<0)
					nTmp = 10;
				settingsObj.setMaxSatalledUrlPerTestPeriod(nTmp);


				// The string fields keep the raw parameter text. Only settingsObj receives the
				// defaulted number, which checkThreshold reads, while getThreshold works from the raw text.
				nTmp =  DTMHelperBase.getIntegerValue(slow_url_threshold);

				if (nTmp<0)
					nTmp = 4000;
				settingsObj.setSlowUrlThreshold(nTmp);

				nTmp =  DTMHelperBase.getIntegerValue(stalled_url_threshold);

				if (nTmp<0)
					nTmp = 60000;
				settingsObj.setStalledUrlThreshold(nTmp);
			
				if (Filtered_URL_Patterns == null)
					Filtered_URL_Patterns = "";

				settingsObj.setFilteredUrlPatterns(Filtered_URL_Patterns);
				
				nTmp =  DTMHelperBase.getIntegerValue(Method_Exec_CutOff);

				if (nTmp<0)
					nTmp = 250;
				settingsObj.setMethodExecCutOff(nTmp);

				nTmp =  DTMHelperBase.getIntegerValue(Sql_Exec_CutOff);

				if (nTmp<0)
					nTmp = 10;
				settingsObj.setSqlExecCutOff(nTmp);

				nTmp =  DTMHelperBase.getIntegerValue(Max_Grouped_Urls_Per_Minute);

				if (nTmp<0)
						nTmp = 50;

				settingsObj.setMaxGroupedUrlPerMeasure(nTmp);
				
				nTmp =  DTMHelperBase.getIntegerValue(Max_Sql_Queries_Per_Transaction);
				
				if (nTmp<0)
					nTmp = 100;
				
				settingsObj.setMaxSqlQueryPerTransaction(nTmp);
				
				
				// Unlike Healthy_URL_Trace, "y" is not accepted here; only "yes" or "true" yield
				// the string "true".
				String tmpShowCookies = "false";
				if(Show_Cookies!=null && Show_Cookies.trim().length() > 0)
				{
				   if(Show_Cookies.trim().equalsIgnoreCase("yes") || Show_Cookies.trim().equalsIgnoreCase("true"))
				   {
						tmpShowCookies = "true";
					}
				}
				settingsObj.setShowCookies(tmpShowCookies);

				String tmpShowHeader = "false";
				if(Show_Header!=null && Show_Header.trim().length() > 0)
				{
				   if(Show_Header.trim().equalsIgnoreCase("yes") || Show_Header.trim().equalsIgnoreCase("true"))
				   {
						tmpShowHeader = "true";
					}
				}
				settingsObj.setShowHeader(tmpShowHeader);
				
				
				// Built from the getters, so it carries the defaulted values, not the raw
				// parameters. The order is: segments, max healthy, max slow, max error, slow
				// threshold, stalled threshold, filter patterns, trace flag, max stalled, method
				// cutoff, SQL cutoff, max SQL queries, cookies, headers.
				sConfig = settingsObj.getUrlSegments() + "#" + settingsObj.getMaxHealthyUrlsPerTestPeriod() + "#" + settingsObj.getMaxSlowUrlsPerTestPeriod() + "#" + settingsObj.getMaxErrorUrlsPerTestPeriod() +  "#"+ settingsObj.getSlowUrlThreshold() + "#"+ settingsObj.getStalledUrlThreshold() + "#" + settingsObj.getFilteredUrlPatterns() + "#" + settingsObj.getHealthyUrlTrace() + "#" + settingsObj.getMaxSatalledUrlPerTestPeriod() + "#" + settingsObj.getMethodExecCutOff() + "#" + settingsObj.getSqlExecCutOff()+ "#" + settingsObj.getMaxSqlQueryPerTransaction()+ "#" + settingsObj.getShowCookies() + "#" + settingsObj.getShowHeader();
		
			} 
			catch (NumberFormatException nfe)
			{
				// A parse failure leaves every setting after the failing one, and sConfig, at
				// whatever they held before; nothing is re-defaulted here despite the log text.
				String errorMsg = EgInstallInfo.getStackTraceAsString(nfe);
				logToErrorFile("Error", entity,errorMsg);
				logToErrorFile("INFO", entity,"Setting default value for it !");
			} catch (Exception e) {
				String errorMsg = EgInstallInfo.getStackTraceAsString(e);
				logToErrorFile("Error", entity + " : constructor()", errorMsg);

			}
			
        }

		/**
		 * Called between cycles. Once setup is done, it clears the Measures object fetched in the
		 * last cycle and drops the reference, so the next cycle starts from fresh Repository data.
		 */
		@Override
		public void freeTest()
        {

			try {
				if (DTMProfilerHelper.debugFlag >= 2) {
					System.out.println("DOTNETMonitorTest: freeTest method getting called for siteName: " + sSiteName);
				}
				if (!isFirstTimePerTest) {
					if (measureObj != null) {
						System.out.println("DOTNETMonitorTest: clearAll() is called from test class for " + sSiteName);
						measureObj.clearAll();
					}
					measureObj = null;
				}
				
			} catch (Exception e) {
				String errorMsg = EgInstallInfo.getStackTraceAsString(e);
				logToErrorFile("Error", entity + " : freeTest()", errorMsg);
			}
		}

		/**
		 * Undoes this test's registration: Azure entry, threshold history, socket settings and
		 * Repository entry. The last instance to stop also closes the shared server socket and
		 * resets the per-agent flags, so a later computeMeasures call reopens it.
		 */
		@Override
		public void stopTest()
        {

			try {
				// The key must be built the same way as in computeMeasures ("tenant#@#client"), or
				// the Azure entry added there is never removed.
				if (profilerType.equalsIgnoreCase("AZURE_BTM")) {
					String key = tenantId + "#@#" + clientId;
					DTMAzureHelper.getInstance().removeData(reportingName, entity, key);
				}

				prevThresholdHash = new Hashtable();

				if (DTMProfilerHelper.debugFlag >= 2) {
					System.out.println("DOTNETMonitorTest: stopTest called siteName: " + sSiteName);
				}

				ServerSocketCreator.getInstance().removeSettings(sSiteName, profilerType);

				Repository.getInstance().initializeEntry(sSiteName, profilerType);
				measureObj = null;
				testinstances--;
				if (DTMProfilerHelper.debugFlag >= 2) {
					System.out.println("DOTNETMonitorTest: stop test called no of test instances remaining: " + testinstances);
				}

				// Teardown is skipped when DTMProfilerHelper.isClrConfigEnabled() is true; in that
				// case the socket and singletons outlive the last test.
				if (testinstances == 0) {
					DTMProfilerHelper.getInstance();
					if (!DTMProfilerHelper.isClrConfigEnabled()) {

						if (DTMProfilerHelper.debugFlag >= 2) {
							System.out.println("DOTNETMonitorTest: server socket closing: " + testinstances);
						}
						// Resetting profilerFirstTimePerAgent inside the same lock used in
						// computeMeasures keeps a concurrently starting test from seeing a
						// half-closed socket.
						synchronized (syncString) {
							ServerSocketCreator.getInstance().closeServerSocket(false);
							ServerSocketCreator.removeInstance();
							DTMProfilerHelper.removeInstance();
							DTMAzureHelper.removeInstance();
							firstTimePerAgent = true;
							DTMProfilerHelper.profilerFirstTimePerAgent = true;

							DTMProfilerHelper.isDotNetBTMEnabled = false;
						}
					}
				}	

			} catch (Exception e) {
				String errorMsg = EgInstallInfo.getStackTraceAsString(e);
				logToErrorFile("Error", entity, errorMsg);
			}

		}

		/**
		 * One measurement cycle. Exceptions are logged and swallowed, so a failed cycle simply
		 * reports nothing.
		 */
		@Override
		public void computeMeasures(Hashtable values)
		{
			try {
				// Double-checked under syncString so only one instance opens the socket. The flag
				// is cleared only when creation succeeds, so a failed attempt is retried on the
				// next cycle by any instance.
				if (DTMProfilerHelper.profilerFirstTimePerAgent) {
					synchronized (syncString) {
						if (DTMProfilerHelper.profilerFirstTimePerAgent) {
							System.out.println("[" + entity + "] starting server socket");
							boolean isSuccess = ServerSocketCreator.getInstance().createServerSocket();

							System.out.println("[" + entity + "]" + "isSuccess =" + isSuccess);
							if (isSuccess) {
								DTMProfilerHelper.profilerFirstTimePerAgent = false;
							}
						}

					}
				}

				if (DTMProfilerHelper.debugFlag == 1) {
					System.out.println("DOTNETMonitorTest: isFirstTimePerTest = " + isFirstTimePerTest);
				}

				// Setup cycle: it returns without emitting measures either way. If the site is not
				// found, isFirstTimePerTest stays true and setup is retried on the next cycle.
				if (isFirstTimePerTest)
				{
					System.out.println("["+entity+"] profilerType -"+profilerType);
					synchronized (syncString) {
						DTMProfilerHelper.isDotNetBTMEnabled = true;
					}
					
					// Azure mode registers the credential key, checks the site through the Azure
					// helper, and adopts the helper's spelling of the web app name when one is
					// returned.
					if (profilerType.equalsIgnoreCase("AZURE_BTM"))
					{
						String key = tenantId + "#@#" + clientId;
						DTMAzureHelper.getInstance().addToSetting(reportingName,entity, key);
						isSiteAvailable = getAzureSiteAvailability(tenantId,clientId ,clientPwd, sSiteName);
						if (isSiteAvailable )
						{
							String actualWebSiteName = DTMAzureHelper.getInstance().getActualWebAppName(tenantId, clientId, sSiteName);
							if (actualWebSiteName != null && actualWebSiteName.trim().length() > 0)
							{
								sSiteName = actualWebSiteName.trim();
							}
						}
					}
					else {
						// Local mode tries appcmd first and falls back to the VBScript listing. On
						// a match, both methods overwrite sSiteName with the name as IIS reports
						// it.
						isSiteAvailable = getSiteAvailabilityUsingAppCmd(targetHost, portNo, sSiteName);
						
						if (!isSiteAvailable) {
							isSiteAvailable = getSiteAvailability(targetHost, portNo, sSiteName);
						}
							
					}
					if (!isSiteAvailable) {
						System.out.println("[" +entity+"] "+"Could not find the " + targetHost + ":" + portNo + " in the IIS server for SiteName - " + sSiteName);
						return;
					}

					if (settingsObj != null)
					{
						ServerSocketCreator.getInstance().setSettingsInformation(sSiteName, settingsObj, profilerType);
					}
					
					// Example: site "Shop" with sConfig "3#10#…#false" gives
					// "-&eGAdd&-Shop#3#10#…#false#END_BLOCK#".
					String addMsg = "-&eGAdd&-" + sSiteName+ "#" + sConfig+ "#END_BLOCK#";
					
					System.out.println("Broadcasting from test class: " + addMsg );
					ServerSocketCreator.getInstance().broadcast(addMsg,profilerType);

					isFirstTimePerTest = false;
					return;
				}

				if (DTMProfilerHelper.debugFlag >= 3) {
					System.out.println("DOTNETMonitorTest: Timed at: " + getTime() + "." + "... compute measurement called for testinstance " + "monitoring site name: " + sSiteName);
				}

				// Runs before the Repository read, so threshold changes made by the user are
				// broadcast even in cycles that have no data.
				checkThreshold();
				// The zero argument and the profilerType select this site's entry in the shared
				// Repository. A null result means no data arrived and produces an all-zero
				// "Summary" row.
				measureObj = Repository.getInstance().getValue(sSiteName, 0, profilerType);
				if (measureObj == null) {
					if (DTMProfilerHelper.debugFlag >= 2) {
						System.out.println("DOTNETMonitorTest: No data found....");
					}
					sentEmptySummary();
					return;
				}
				if (DTMProfilerHelper.debugFlag >= 3)
					System.out.println("DOTNETMonitorTest: ready to collect data.........");

				Hashtable<String, RequestsMeasures> urlDetails = measureObj.getMeasurements();

				if ((urlDetails == null) || (urlDetails.size() == 0)) {
					System.out.println("DOTNETMonitorTest: No data found ");
					sentEmptySummary();
					return;
				}
				
				int maxGroupedUrl = settingsObj.getMaxGroupedUrlPerMeasure();

				if (DTMProfilerHelper.debugFlag >= 2) {
					System.out.println("DOTNETMonitorTest: maxGroupedUrl = " + maxGroupedUrl);
				}
				// When there are more grouped URLs than allowed (default 50), only the ones with
				// the highest average response time are kept.
				if (urlDetails.size() > maxGroupedUrl) {
					urlDetails = sortGroupedUrl(urlDetails, maxGroupedUrl);

				}
				if (DTMProfilerHelper.debugFlag >= 2) {
					System.out.println("DOTNETMonitorTest:The size of urlDetails: " + urlDetails.size());
				}
				
				for (String urls : urlDetails.keySet()) {

					if (DTMProfilerHelper.debugFlag >= 3) {
						System.out.println("DOTNETMonitorTest: urls :" + urls);
						System.out.println("'''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''");
					}
					if (urls == null)
						continue;
					// A URL with no measures gets no row, except "Summary", which still gets a
					// zero row so that descriptor does not vanish.
					RequestsMeasures requestMeasures = (RequestsMeasures) urlDetails.get(urls);
					if (requestMeasures == null) {
						if (urls.equalsIgnoreCase("Summary")   )
						{
							sentEmptySummary();
						}
						continue;
					}
					calculateMeasures(urls, requestMeasures);

				}
			} catch (Exception e) {
				String errorMsg = EgInstallInfo.getStackTraceAsString(e);
				logToErrorFile("Error", entity, errorMsg);
			}
		}

		/**
		 * Turns one URL's counters into the ordered measure row passed to addNewMeasure. The list
		 * positions must match the test's measure definitions, so entries must not be reordered.
		 */
		private void calculateMeasures(String urls, RequestsMeasures requestsMeasuresObj) {
			try
			{
			  
				double total_NoofRequests=requestsMeasuresObj.getTotalRequestCount();
				double total_ResponseTime= requestsMeasuresObj.getTotalRequestTime();
				// getAvgValue(count, time) returns time/count, or 0 when the count is 0. For
				// example, 4 requests taking 10000 in total give 2500.
				double total_AvgResponseTime=getAvgValue(total_NoofRequests,total_ResponseTime);
				
				double total_SlowNoofRequests=requestsMeasuresObj.getSlowRequestCount();
				double total_SlowExecutionTime= requestsMeasuresObj.getSlowRequestTime();
				double total_SlowAvgRequestTime=getAvgValue(total_SlowNoofRequests,total_SlowExecutionTime);
				
				double total_ErrorNoofrequests=requestsMeasuresObj.getErrorRequestCount();
				double total_ErrorExecutionTime=requestsMeasuresObj.getErrorRequestTime();
				double total_AvgErrorRequestTime=getAvgValue(total_ErrorNoofrequests,total_ErrorExecutionTime);

				double total_StalledNoofrequests=requestsMeasuresObj.getStalledRequestCount();
				double total_StalledExecutionTime=requestsMeasuresObj.getStalledRequestTime();
				double total_AvgStalledRequestTime=getAvgValue(total_StalledNoofrequests,total_StalledExecutionTime);

				double total_SQLNoofrequests=requestsMeasuresObj.getTotalSQLcount();
				double total_SQLExecuteTime=requestsMeasuresObj.getsqlStatementTime();
				double total_AvgSQLExecTime=getAvgValue(total_SQLNoofrequests,total_SQLExecuteTime);

				double entryspecific_NoofRequests=requestsMeasuresObj.getEntryPointTotalRequestCount();
				double entryspecific_ResponseTime= requestsMeasuresObj.getEntryPointTotalRequestTime();
				double entryspecific_AvgResponseTime=getAvgValue(entryspecific_NoofRequests,entryspecific_ResponseTime);

				double entryspecific_HealthyNoofRequests=requestsMeasuresObj.getEntryPointHealthyRequestCount();

				double entryspecific_SlowNoofRequests=requestsMeasuresObj.getEntryPointSlowRequestCount();
				double entryspecific_SlowExecutionTime= requestsMeasuresObj.getEntryPointSlowRequestTime();
				double entryspecific_SlowAvgRequestTime=getAvgValue(entryspecific_SlowNoofRequests,entryspecific_SlowExecutionTime);
				
				
				double entryspecific_ErrorNoofrequests=requestsMeasuresObj.getEntryPointErrorRequestCount();
				double entryspecific_ErrorExecutionTime=requestsMeasuresObj.getEntryPointErrorRequestTime();
				double entryspecific_AvgErrorRequestTime=getAvgValue(entryspecific_ErrorNoofrequests,entryspecific_ErrorExecutionTime);

				
				double entryspecific_StalledNoofrequests=requestsMeasuresObj.getEntryPointStalledRequestCount();
				double entryspecific_StalledExecutionTime=requestsMeasuresObj.getEntryPointStalledRequestTime();
				double entryspecific_AvgStalledRequestTime=getAvgValue(entryspecific_StalledNoofrequests,entryspecific_StalledExecutionTime);

				double normalCount = requestsMeasuresObj.getHealthyRequestCount();//Healthy count
				// Arguments are (total, part), so these are shares of all requests: 200 total and
				// 150 healthy give 150/200*100 = 75.
				double normalPercent = getAvgValue(total_NoofRequests, normalCount)*100; // Healthy percentage
				double slowPercent = getAvgValue(total_NoofRequests, total_SlowNoofRequests)*100; // slow percentage
				double errorPercent = getAvgValue(total_NoofRequests, total_ErrorNoofrequests)*100;// error percentage
				double stalledPercent = getAvgValue(total_NoofRequests, total_StalledNoofrequests) * 100;

				// -5 stays in the total rate slots when there are no requests or no elapsed
				// period; the entry-specific rates stay 0 in the same cases.
				double total_RequestsPerSec= -5;
				double total_ErrorPerSec=-5;
				double entryspecific_RequestsPerSec=0;
				double entryspecific_ErrorPerSec=0;
				
				// Elapsed time since the previous run, divided by 60; the rates below divide
				// counts by this value.
				double currTestPeriod = timeSinceLastTest / 60;// retrieving the Test period time

				if ((total_NoofRequests>0 && currTestPeriod>0))
				{ 
					// round(...,0) returns text, which is parsed back to a double. For example,
					// 125 requests over 2.5 gives "50" and then 50.0.
					String dispTotal_RequestsPerSec = round(total_NoofRequests / currTestPeriod, 0); // Total Request Per Sec

					String dispTotal_ErrorPerSec = round(total_ErrorNoofrequests / currTestPeriod, 0); // Total Error Per Sec

					String dispentryspecific_RequestsPerSec = round(entryspecific_NoofRequests / currTestPeriod, 0); // spec request per sec
					
					String dispentryspecific_ErrorPerSec = round(entryspecific_ErrorNoofrequests / currTestPeriod, 0); //spec error request per Sec

					total_RequestsPerSec = DTMProfilerHelper.getDoubleValueOfString(dispTotal_RequestsPerSec);
					total_ErrorPerSec = DTMProfilerHelper.getDoubleValueOfString(dispTotal_ErrorPerSec);
					
					entryspecific_RequestsPerSec = DTMProfilerHelper.getDoubleValueOfString(dispentryspecific_RequestsPerSec);
					entryspecific_ErrorPerSec = DTMProfilerHelper.getDoubleValueOfString(dispentryspecific_ErrorPerSec);

				}
				
				ArrayList measureList = new ArrayList();


				measureList.add(new Double(total_NoofRequests));//0 Requests-Total Requests [URLs]
				measureList.add(new Double(total_AvgResponseTime));//1 Requests- Total Response Time [sec]
				
				measureList.add(new Double(total_SlowNoofRequests));//2 Errors-Slow [URLs]
				measureList.add(new Double(total_SlowAvgRequestTime));//3 Errors-Avg. Slow Time [sec]

				measureList.add(new Double(total_ErrorNoofrequests));//4 Errors-Error [URLs] 
				measureList.add(new Double(total_AvgErrorRequestTime));//5 Errors-Avg. Error Time [sec]
				
				measureList.add(new Double(total_StalledNoofrequests));//6 Errors-Stalled [URLs]
				measureList.add(new Double(total_AvgStalledRequestTime));//7 Errors-Avg. Stalled Time [sec]

				
				measureList.add(new Double(total_SQLNoofrequests));//8 SQL Traffic: Requests
				measureList.add(new Double(total_AvgSQLExecTime));//9 SQL Traffic: Execution Time

				measureList.add(new Double(entryspecific_NoofRequests));//10 SpecEp Traffic: Requests
				measureList.add(new Double(entryspecific_AvgResponseTime));//11 SpecEp Traffic: Response Time

				measureList.add(new Double(entryspecific_SlowNoofRequests));//12 SpecEp Errors-Slow [URLs]
				measureList.add(new Double(entryspecific_SlowAvgRequestTime));//13 SpecEp Errors-Avg. Slow Time [sec]

				measureList.add(new Double(entryspecific_ErrorNoofrequests));//14 SpecEp Errors-Error [URLs]
				measureList.add(new Double(entryspecific_AvgErrorRequestTime));//15 SpecEp Errors-Avg. Error Time [sec]

				measureList.add(new Double(entryspecific_StalledNoofrequests));//16 SpecEp Errors-Stalled [URLs]
				measureList.add(new Double(entryspecific_AvgStalledRequestTime));//17 SpecEp Errors-Avg. Stalled Time[sec]

				measureList.add(new Double(normalCount));//18 Healthy Count
				measureList.add(new Double(normalPercent));//19 Healthy %
				measureList.add(new Double(slowPercent));//20 Slow %
				measureList.add(new Double(errorPercent));//21 Error Percent
				measureList.add(new Double(stalledPercent));//22 Stalled Percent
				
				
				// Rows grow with the configured measure count. Slots 23–25 are fixed -5.0 fillers,
				// slots 26–27 hold the total rates, and 28–30 are added only when measureCount
				// exceeds 28. With measureCount 31 the row has 23+5+3 = 31 entries.
				if (measureCount > 23)
				{
					measureList.add(new Double(-5.0));
					measureList.add(new Double(-5.0));
					measureList.add(new Double(-5.0));
					measureList.add(new Double(total_RequestsPerSec));//26 Total Requests per sec
					measureList.add(new Double(total_ErrorPerSec));//27 Error per Sec
					

					if (measureCount > 28)
					{
						//entryspecific values
						measureList.add(new Double(entryspecific_HealthyNoofRequests));//28 SpecEp Healthy Count
						measureList.add(new Double(entryspecific_RequestsPerSec));
						measureList.add(new Double(entryspecific_ErrorPerSec));
					}
				}
				if (DTMProfilerHelper.debugFlag >= 1)
				{
					System.out.println("DOTNETMonitorTest: descriptor - "+urls+" ; measureList - "+measureList);
				}
				addNewMeasure(urls, measureList);

			} catch (Exception e)
			{
				String errorMsg = EgInstallInfo.getStackTraceAsString(e);
				logToErrorFile("Error", entity, errorMsg);
			}
		}

		/**
		 * Emits a "Summary" row of exactly measureCount values, all 0 except slots 23–25, which
		 * are -5.0 to match the fillers written by calculateMeasures.
		 */
		private void sentEmptySummary()
		{
			ArrayList summaryMeasureList = new ArrayList();

			for (int i = 0; i < measureCount; i++)
			{
				if (i >=23  && i <= 25)
				{
					summaryMeasureList.add(new Double(-5.0));
				}
				else
				{
					summaryMeasureList.add(new Double(0));
				}
			}
	
			if (DTMProfilerHelper.debugFlag >=1)
			{
				System.out.println("DOTNETMonitorTest: "+"Summary"+" ; summaryMeasureList - "+summaryMeasureList);
			}
			addNewMeasure("Summary", summaryMeasureList);
		}

		/**
		 * Returns a new table holding only the maxGroupedUrl keys with the highest average
		 * response time. The caller invokes it only when the table is larger than maxGroupedUrl,
		 * so the copy loop stays in range.
		 */
		public Hashtable sortGroupedUrl(Hashtable urlDetails, int maxGroupedUrl) {
			Hashtable hash = new Hashtable();
			double[] avgRespTimes_local = null;
			String[] dispStat_local = null;
			String key = "";
			double totalResponseTime = 0.0;
			double noOfRequest = 0.0;
			
			// The clone is what gets enumerated and read, so the caller's table is never modified
			// here.
			Hashtable cloned = (Hashtable)urlDetails.clone();
			if (cloned == null )
				cloned = new Hashtable();
			
			int size = cloned.size();
			avgRespTimes_local = new double[size];
			dispStat_local = new String[size];

			Enumeration urlList = cloned.keys();
			int count = 0, i = 0, j = 0;
			double tmpD = 0;
			String tmpS;
			RequestsMeasures requestsMeasuresObj;
			while (urlList.hasMoreElements()) {
				key = (String) urlList.nextElement();
				requestsMeasuresObj = (RequestsMeasures) cloned.get(key);
				if (requestsMeasuresObj == null)
					continue;
				
				totalResponseTime = requestsMeasuresObj.getTotalRequestTime();
				noOfRequest=requestsMeasuresObj.getTotalRequestCount();
				
				
				double avgRespTime = getAvgValue(noOfRequest,totalResponseTime);
				
				dispStat_local[count] = key;
				avgRespTimes_local[count] = avgRespTime;
				count++;
			}
			count = dispStat_local.length;
			// Swap pass that moves larger averages toward the front, carrying the URL names along
			// in parallel. For example, averages [1,2,3] end as [3,2,1], together with their keys.
			for (i = 0; i < count; i++) {
				tmpD = avgRespTimes_local[i];
				for (j = 0; j < i; j++) {
					if (avgRespTimes_local[j] < tmpD) {
						double swapD = avgRespTimes_local[i];
						avgRespTimes_local[i] = avgRespTimes_local[j];
						avgRespTimes_local[j] = swapD;
						tmpS = dispStat_local[i];
						dispStat_local[i] = dispStat_local[j];
						dispStat_local[j] = tmpS;

					}
				}
			}
			// The first maxGroupedUrl names after sorting are copied, with their original
			// RequestsMeasures, into the result.
			for (i = 0; i < maxGroupedUrl; i++) {
				requestsMeasuresObj = (RequestsMeasures) cloned.get(dispStat_local[i]);
				hash.put(dispStat_local[i], requestsMeasuresObj);
			}

			return hash;

		}
		
		/**
		 * Compares each descriptor's configured thresholds with the site-wide defaults.
		 * Descriptors that went back to the defaults are broadcast as deletions; new or changed
		 * custom values are stored in prevThresholdHash and broadcast as additions. Failures are
		 * logged and skipped.
		 */
		private void checkThreshold()
		{
			
			Hashtable recentThresholdTable = new Hashtable();
			Hashtable modifiedThresholdTable = new Hashtable();
			String previousThresholdS = slow_url_threshold + "*&*" + stalled_url_threshold;
			try
			{
				// These are the defaulted numbers from settingsObj, not the raw parameter text
				// held in the string fields.
				int slowThres = settingsObj.getSlowUrlThreshold();
				int stalledThres = settingsObj.getStalledUrlThreshold();
				
				Enumeration e = results.keys();
				String infoKey = "";
				String thresholdS = "";
				String deletedKeys ="";
				while (e.hasMoreElements())
				{
					boolean isDefaultThreshold = true;
					infoKey = (String) e.nextElement();
					EgResultSet resultSet = (EgResultSet) results.get(infoKey);

					Threshold thresholds[] = resultSet.thresholds;

					if (thresholds != null && thresholds.length > 1)
					{
						// Only the second Threshold entry is consulted, and only when its upper
						// bound has at least two values.
						Threshold th = thresholds[1];
						
						double[] bounds = th.getUpperBound();
						if (bounds != null && bounds.length >= 2)
						{
							// The order within the bounds is stalled first, then slow. For
							// example, bounds {30000, 2000} against defaults 4000/60000 give
							// "2000*&*30000" and a non-default flag.
							int stalledValue = new Double(bounds[0]).intValue();
							int slowValue = new Double(bounds[1]).intValue();
							
							if (slowValue != slowThres || stalledValue != stalledThres)
								isDefaultThreshold = false;
							
							thresholdS = slowValue+ "*&*" + stalledValue;
							String infoKey_1 = infoKey;
							
							// The key is cut one character past the first separator (when the
							// separator is not at position 0), and a leading "+" is dropped, so
							// prevThresholdHash holds bare descriptor names.
							int index = infoKey.indexOf(siteAndInfoSeparator);
							if (index > 0)
							{
								infoKey_1 = infoKey.substring(index + 1);
							}
							if (infoKey_1.startsWith("+"))
							{
								infoKey_1 = infoKey_1.substring(1);
							}
							
							if (DTMProfilerHelper.debugFlag >=3)
							{
								System.out.println("[DOTNETMonitorTest] infoKey = "+infoKey_1);
								System.out.println("[DOTNETMonitorTest] isDefaultThreshold = "+isDefaultThreshold);	
								System.out.println("[DOTNETMonitorTest] prevThresholdHash.containsKey(infoKey) = "+prevThresholdHash.containsKey(infoKey_1));
							}
							
							// A descriptor back at the defaults is reported for deletion only if
							// it was previously sent; default descriptors never sent are ignored.
							if (isDefaultThreshold && prevThresholdHash.containsKey(infoKey_1))
							{
								deletedKeys += infoKey_1+"-#-";
								prevThresholdHash.remove(infoKey_1);
								continue;
							}
							else if (!isDefaultThreshold)
							{
								recentThresholdTable.put(infoKey_1,thresholdS);
							}
						}
					}
				}

				// Example: two reverted keys a and b give "-&eGDelThres&-Shop-#-a-#-b-#-".
				if (deletedKeys != null && deletedKeys.trim().length() > 0)
				{
					String msg = "-&eGDelThres&-"+ sSiteName + "-#-" + deletedKeys;
					ServerSocketCreator.getInstance().broadcast(msg, profilerType);
				}
				

				if (recentThresholdTable == null || recentThresholdTable.size() == 0)
				{
					//Still no threshold got changed or manually added....so need not have to send the changed threshold information.
					return;
				}
				if (DTMProfilerHelper.debugFlag >=3)
				{
					System.out.println("[DOTNETMonitorTest] recentThresholdTable - "+recentThresholdTable);
				}
				
				// When the history is empty, every custom threshold counts as new. Otherwise only
				// keys whose value is missing or differs (case-insensitive) are added and re-sent.
				if (prevThresholdHash == null || prevThresholdHash.size() == 0)
				{
					//first time
					prevThresholdHash = (Hashtable)recentThresholdTable.clone();
					modifiedThresholdTable = (Hashtable)recentThresholdTable.clone();
				}
				
				else		
				{
					//next time
					String currTh = null;
					String prevTh = null;
					String infoValue = null;
					for (String infoKey_2 : (Set<String>) recentThresholdTable.keySet())
					{
						
						if (infoKey_2 == null)
							continue;
						infoValue = (String)recentThresholdTable.get(infoKey_2);
					
						if (infoValue == null)
							continue;
					
						prevTh = (String)prevThresholdHash.get(infoKey_2);
					
						if (prevTh == null || prevTh.trim().length() == 0 || !infoValue.equalsIgnoreCase(prevTh))
						{
							prevThresholdHash.put(infoKey_2, infoValue);
							modifiedThresholdTable.put(infoKey_2, infoValue);
						}
					
					}
				}
				
				if (DTMProfilerHelper.debugFlag >=2)
				{
					System.out.println("[DOTNETMonitorTest] after : prevThresholdHash - "+prevThresholdHash);
					System.out.println("[DOTNETMonitorTest] after : modifiedThreshold - "+modifiedThresholdTable);
				}
				
				// Adding new threshold and its informationKeys in a format for the listening port
				if (modifiedThresholdTable != null && modifiedThresholdTable.size() > 0)
				{
					
					Iterator itr = modifiedThresholdTable.keySet().iterator();
					String infoKey_3 = null;
					String value_3 = null;
					String addThresholdMsg = "";
					while (itr.hasNext())
					{
						
						infoKey_3 = (String)itr.next();
						if (infoKey_3 == null)
							continue;
						
						// The value is read back from prevThresholdHash, which was just updated,
						// so it equals the new value from this cycle.
						value_3 = (String)prevThresholdHash.get(infoKey_3);
						if (value_3 != null && value_3.indexOf("*&*") > -1)
						{
							
							addThresholdMsg += infoKey_3+"*&*"+value_3+ "-&-";
						}
					}
					if (addThresholdMsg.length() != 0 )
					{
						

						if(addThresholdMsg.endsWith("-&-"))
						{
							
							addThresholdMsg = addThresholdMsg.substring(0,addThresholdMsg.length() - "-&-".length());
						}

						
						// Example: key k with "2000*&*30000" on site Shop gives
						// "-&eGAddThres&--#-Shop-#-k*&*2000*&*30000-#--&eGEND&-".
						addThresholdMsg = "-&eGAddThres&--#-"+ sSiteName + "-#-" + addThresholdMsg+"-#-"+"-&eGEND&-";
						
						
						// The message is stored with ServerSocketCreator as well as broadcast.
						ServerSocketCreator.getInstance().setDescriptorThreshold(sSiteName,addThresholdMsg,profilerType);
						ServerSocketCreator.getInstance().broadcast(addThresholdMsg, profilerType);
						
					}
				}	
			}
			catch (Exception e)
			{
				String errorMsg = EgInstallInfo.getStackTraceAsString(e);
				logToErrorFile("Error", entity, "Exception occured in checkThreshold() " +errorMsg);
				
			}
			
		}
		
		/**
		 * Returns one half of the stored "slow*&*stalled" pair for a descriptor. For example,
		 * "2000*&*30000" yields "2000" for SlowThreshold and "30000" for StalledThreshold. A
		 * descriptor with no stored pair gets the raw parameter text, and any other tValue gets
		 * "".
		 */
		public String getThreshold(String infoKey , String tValue)
		{
			String ret = "";
			if (tValue.equalsIgnoreCase("SlowThreshold"))
			{
				if (prevThresholdHash != null && prevThresholdHash.containsKey(infoKey))
				{
					String th = (String)prevThresholdHash.get(infoKey);
					ret = th.substring(0,th.indexOf("*&*"));
				}
				else
					ret = slow_url_threshold;
			}
			else if (tValue.equalsIgnoreCase("StalledThreshold"))
			{
				if (prevThresholdHash != null && prevThresholdHash.containsKey(infoKey))
				{
					String th = (String)prevThresholdHash.get(infoKey);
					ret = th.substring(th.indexOf("*&*") + 3);
				}
				else
					ret = stalled_url_threshold;
			}
			
			return ret;
		}

		/**
		 * Static synchronized, so Azure lookups from all instances run one at a time on the class
		 * lock. Any exception is printed and treated as not available.
		 */
		public synchronized static boolean getAzureSiteAvailability(String tenantId, String clientId, String clientPwd, String siteName) {
			boolean isAvailable = false;

			try {
				isAvailable = DTMAzureHelper.getInstance().isSiteAvailable(tenantId, clientId, clientPwd, siteName);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return isAvailable;
		}

		
		/**
		 * Fallback site check. It runs a bundled VBScript through cscript and scans its output for
		 * an entry matching this host, port and site. Error output is logged, but the standard
		 * output is still parsed.
		 */
		public boolean getSiteAvailability(String host_ip,String portNum,String siteName)
		{
		
		
			String command = "cscript.exe " + EgInstallInfo.getInstallDir() + "/lib/iissiteinfo.vbs";
		
			boolean isMatched = false;

			try {

				ArrayList allLines = EgUtilities.createInstance().getExecOutputLines(command);
				if (allLines != null && allLines.size() >= 2) {
					ArrayList outputLines = (ArrayList) allLines.get(0);
					ArrayList errLines = (ArrayList) allLines.get(1);
					if ((errLines != null) && (errLines.size() > 0))
					{
						logToErrorFile("Error", entity, "Error occured  while running the script. Please, make sure \"WebAdministration\" is installed in your environment !"+errLines);
						
					}
					if (outputLines == null || outputLines.size() == 0) 
					{
					
						return isMatched;
					}
					
					String infoSeparator = "#@#";
					// A host that is not a literal IPv4 address is replaced by the IPv4 address
					// resolved from the agent's host name, since the script's entries are compared
					// by IP.
					if (!IPV6Helper.validateIPV4(host_ip))
					{
						host_ip = IPV6Helper.getValidIPForHostName(getHostName());
					}

					int size = outputLines.size();
					
					String siteInfo = "";
					for (int i = 0; i < size; i++)
					{
						if (!isMatched)
						{
						
							siteInfo = (String)outputLines.get(i);
							
							if (DTMProfilerHelper.debugFlag >= 2)
								System.out.println("[DOTNETMonitorTest] : siteInfo - " + siteInfo);
							if (siteInfo == null || siteInfo.trim().length() == 0)
								continue;
							siteInfo = siteInfo.trim();
							
							//Ignoring the first line
							if (siteInfo.startsWith("[IIS_WEBSITES]"))
								continue;

							// A line may hold several site entries separated by "#@#". Each entry
							// is checked in turn, and the search stops at the first match.
							if (siteInfo.indexOf(infoSeparator) > -1)
							{
								ArrayList infoList = myTokenizer(siteInfo, infoSeparator);

								if (infoList == null || infoList.size() == 0)
								{
									continue;
								}
								int infoSize = infoList.size();
								for (int j = 0; j < infoSize; j++)
								{
									siteInfo = (String)infoList.get(j);
									if (siteInfo == null || siteInfo.trim().length() == 0)
										continue;
									
									isMatched = isSiteInfoMatches(siteInfo.trim(),host_ip,portNum,siteName);
									
									if (isMatched)
										break;
								}
								if (isMatched)
									break;
							}
							else 
							{
								siteInfo = siteInfo.trim();
								
								isMatched = isSiteInfoMatches(siteInfo, host_ip,portNum,siteName);
							
								if (isMatched)
									break;
							}
						}
						else {
							break;
						}
						
					}
				}
				if (!isMatched)
				{
					if (DTMProfilerHelper.debugFlag >= 1)	
						System.out.println("[DOTNETMonitorTest] : Site name not found or mismatch with the given ip - port !! for the component="+reportingName);
				}

			}
			catch (Exception e)
			{
				String errorMsg =EgInstallInfo.getStackTraceAsString(e);
				logToErrorFile("Error", entity + " getting exception while parsing the vb script", errorMsg);
			}
			return isMatched;
		}


		/**
		 * Splits one entry on "#~#" and needs at least four fields: host IP, port, an unused third
		 * field, and site name. On a match, sSiteName takes the configured spelling.
		 */
		private boolean isSiteInfoMatches(String siteInfo, String host_ip,String port,String siteName)
		{

			boolean isMatched = false;

			String infoSeperator = "#~#";

			ArrayList wordsList = myTokenizer(siteInfo,infoSeperator);

			if (wordsList != null && wordsList.size() >= 4)
			{
				String hostIP = (String)wordsList.get(0);
				String port1 = (String)wordsList.get(1);
				String configSiteName = (String)wordsList.get(3);

				if (DTMProfilerHelper.debugFlag >=2)
				{
					System.out.println("[DOTNETMonitorTest] : "+hostIP+ " - "+ port1+ " - "+ configSiteName);
				}
			
				// A host field of the literal text "null" matches any IP. Port and site name
				// comparisons ignore case, and only the site name is trimmed.
				if ((hostIP.equalsIgnoreCase("null") || host_ip.equalsIgnoreCase(hostIP)) && port.equalsIgnoreCase(port1))
				{
					if (siteName.equalsIgnoreCase(configSiteName.trim()))
					{
						isMatched = true;
						sSiteName = configSiteName;
					}
				}
				
			}
			return isMatched;
		}
		/**
		 * Primary site check. It runs appcmd "list sites" and accepts a site whose quoted name
		 * equals siteName and whose bindings contain this port on a wildcard, loopback IPv6, or
		 * one of the agent's own addresses.
		 */
		private boolean getSiteAvailabilityUsingAppCmd(String targetHost, String portNo, String siteName)
		{
			String appcmdcmd = "list sites";
			boolean isMatched = false;
			try
			{	
				String ipv4 = "";
				String ipv6 = "";
				// When the agent has several addresses of one family, the last one listed wins.
				for (String ip : EgMainAgent.ipAddresses)
				{
					if (ip == null || ip.trim().length() == 0)
						continue;

					if (IPV6Helper.validateIPV6(ip))
						ipv6 = ip;
					else if (IPV6Helper.validateIPV4(ip))
						ipv4 = ip;
				}
				if (ipv6 == null)
					ipv6 = "";
				// Brackets are added so the address matches how IPv6 addresses appear in bindings,
				// for example "[fe80::1]:80:".
				if (ipv6.length() > 0) {
					if (ipv6.indexOf("[") == -1)
						ipv6 = "[" + ipv6;
					if (ipv6.indexOf("]") == -1)
						ipv6 = ipv6 + "]";
				}
				
				IISHelper helper = new IISHelper(reportingName);

				ArrayList allLines = helper.executeAppCmd(appcmdcmd);

				if (allLines != null && allLines.size() >= 2)
				{
					ArrayList outputLines = (ArrayList)allLines.get(0);
					ArrayList errLines = (ArrayList)allLines.get(1);
					if ((errLines != null) && (errLines.size() >0))
					{
						logToErrorFile("Error", entity, "Error occured  while running the AppCmd.exe " +errLines);
						
					}
					String portInBinding = ":"+portNo+":";
					String line = "";
					int size = outputLines.size();
					for (int i = 0; i < size; i++)
					{
						line = (String)outputLines.get(i);
						if (line == null)
							continue;
						line = line.trim();
						if (line.length() == 0)
							continue;
						if (line.toLowerCase().startsWith("site") && line.indexOf(portInBinding) != -1)
						{
							int index = line.indexOf("\"");
							if (index != -1)
							{
								String tmp = line.substring(index + 1);
								int index1 = tmp.indexOf("\"");
								if (index1 != -1)
								{
									String webAppName = tmp.substring(0,index1);
									if (webAppName != null && webAppName.trim().length() != 0)
									{
										webAppName = webAppName.trim();
										if (webAppName.equalsIgnoreCase(siteName))
										{
											//Process the Binding Informations
											int index2 = line.indexOf("(");
											int index3 = line.indexOf(")");
											// The binding text is taken between the first "(" and
											// the first ")" of the line; a line where either is
											// missing, or out of order, is skipped.
											if (index2 != -1 && index3 != -1 && index3 > index2)
											{
												String bindinginfo = line.substring(index2+1,index3);
												if (bindinginfo != null && bindinginfo.length() != 0)
												{
													if ((bindinginfo.indexOf("*"+":"+portNo +":") > -1) ||
														(bindinginfo.indexOf("[::1]"+":"+portNo +":") > -1) ||
														(ipv4.length() > 0 && bindinginfo.indexOf(ipv4 + ":" + portNo + ":") > -1)  ||
														(ipv6.length() > 0 && bindinginfo.indexOf(ipv6 + ":" + portNo + ":") > -1) 
														)
													{
														isMatched = true;
														sSiteName = webAppName;
														break;
													}
												}
												else
												{
													System.out.println("["+entity+"] Couldn't able get the Binding Info for "+webAppName+ " from " +line);
												}
											}
										}
									}
								}
							}
						}
					}
					if (!isMatched)
					{
						System.out.println("["+entity+"] Couldn't able find the "+siteName +" : port "+portNo+ " using the appcmd.exe");
						
					}
				}
				else
				{
					System.out.println("["+entity+"] Couldn't able to run the AppCmd for "+ reportingName);
					
				}

			}catch (Exception e)
			{
				e.printStackTrace();
			}
			return isMatched;
		}



		/**
		 * Returns the site name, which may have been rewritten to the spelling reported by IIS or
		 * Azure during setup.
		 */
		public String getSiteId()
        {
			return(sSiteName);
		}

		
		/**
		 * Returns the Measures read in the latest cycle; it is null before the first data cycle
		 * and after freeTest or stopTest.
		 */
		public Measures getMeasures()
        {
			return(measureObj);
		}

        
		/**
		 * Uses the 12-hour HOUR field without zero padding, so 3:05:09 PM prints as "3:5:9". Used
		 * only in debug output.
		 */
		private String getTime()
        {
			GregorianCalendar currCal = new GregorianCalendar();
			String currSecs = Integer.toString(currCal.get(Calendar.SECOND));
			String currMins = Integer.toString(currCal.get(Calendar.MINUTE));
			String currHrs = Integer.toString(currCal.get(Calendar.HOUR));
			return(currHrs + ":" + currMins + ":" + currSecs);
		}

		/**
		 * Returns RequestTime divided by totalReques, or 0 when totalReques is zero or negative,
		 * so an empty bucket never divides by zero.
		 */
		private double getAvgValue(double totalReques, double RequestTime) {

			double returnVal = 0;

			try {

				if (totalReques > 0)
					returnVal = RequestTime / totalReques;
				else
					returnVal = 0;

			} catch (Exception e) {

				returnVal = 0;
			}
			return returnVal;

		}

        /**
         * Splits on a literal delimiter (not a regex) and trims each piece, keeping empty pieces.
         * For example, "a #~#b#~#" gives ["a","b",""]. A null or empty input yields an empty list.
         */
        public static ArrayList myTokenizer(String words, String delimiter) 
		{

			if (words == null || words.length() == 0)
				return new ArrayList();
			
			ArrayList arr = new ArrayList();
			String aa = null;
			
			int nIndex = 0;
			int nextIndex = 0;

			nextIndex = words.indexOf(delimiter);

			while(nextIndex >= 0)
			{
				aa = words.substring(nIndex,nextIndex);
				arr.add(aa.trim());
				nIndex = nextIndex+delimiter.length();
				nextIndex = words.indexOf(delimiter, nIndex);
				
			}

			arr.add((words.substring(nIndex)).trim());

			nIndex = 0;
			
			return arr;
		}

		/**
		 * Reports the agentless flag captured from meAgentless when the test was constructed.
		 */
		public boolean isAgentlessComponent()
		{
			return isAgentless;
		}
	
		
	}
