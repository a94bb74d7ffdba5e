/*
 * Reads the SitesInformation lines for reportingName after collectMetrics() and reports one
 * measure row per site line. A script error flagged for reportingName instead sets configError and
 * returns. Unlike the sibling tests, the descriptor here is the second token, not the first. Any
 * exception is logged to the error file with its stack trace.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * <p>Title: ADSiteInfoTest_cf</p>
 */
public class ADSiteInfoTest_cf extends ADConfigTestBase
{
	public ADSiteInfoTest_cf(String[] args)
	{
		super(args);		
		setMeasureCount(measureCount);
		setConfigInfoTestFlag(true);	
	}
	
	@Override
	public void computeMeasures(Hashtable hashtable) 
	{
		try
		{
			//this is needed always
			if(meAgentless)
			{
				return;
			}
			
			collectMetrics();
			
			if(((Boolean)scriptErrorHash.get(reportingName)).booleanValue()) {
				configError = true;
				return;
			}
			
			ArrayList siteLines = (ArrayList)outputHash.get(reportingName + "SitesInformation");
			
			String thisLine = null;
			String SiteName = null;
			String metricState = null;
			ArrayList thisLineTokens = null;
			int thisLineTokensSize = 0;
			
			if(siteLines == null || siteLines.size() == 0)
			{
				System.out.println("[" + entity + "] arryList is " + siteLines + " , return!");
				return;
			}
			
			int lineCount = siteLines.size();
			for(int i = 0; i < lineCount; i++)
			{
				thisLine = (String)siteLines.get(i);
	
				// Only non-empty lines containing tokenStr are split by myTokenizer.
				if(thisLine == null || thisLine.length() == 0 || thisLine.indexOf(ADConfigTestBase.tokenStr) < 0)
				{
					continue;
				}
				thisLineTokens = myTokenizer(thisLine);
				
				thisLineTokensSize = thisLineTokens.size();
				if(thisLineTokens != null && thisLineTokensSize > 0)
				{
					// A line with a single token keeps this empty name.
					SiteName = "";
					
					ArrayList values = new ArrayList();
					// The loop starts at 0, so token 0 is a value. Token 1 is taken as the name,
					// and the rest are added while j < measureCount; tokens [a, S1, b, c] with
					// measureCount 3 give name S1 and values [a, b].
					for(int j = 0; j < thisLineTokensSize; j++)
					{
						metricState = (String)thisLineTokens.get(j);
						if (j == 1) {
							SiteName = metricState;
						} else {
							if(j < measureCount) {
								values.add(metricState);
							}
						}
					}
					addNewMeasure(SiteName, values);
				}
			}
		}
		catch(Exception e)
		{
			String err = EgInstallInfo.getStackTraceAsString(e);
			logToErrorFile("Error", entity, err);
		}
	}
	
	public static void main(String[] args)
	{
		ADSiteInfoTest_cf sTest = new ADSiteInfoTest_cf(args);
		sTest.computeMeasures(new Hashtable());
	}
}
