/*
 * Reads the SiteLinksEnumeration lines for reportingName after collectMetrics() and reports one
 * measure row per link, named by the first token. The last token is a distinguished name, and a
 * site name cut from it becomes the first value; the middle tokens follow. A script error flagged
 * for reportingName sets configError and returns before any line is read.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * <p>Title: ADSiteLinkTest_cf</p>
 */
public class ADSiteLinkTest_cf extends ADConfigTestBase
{
	public ADSiteLinkTest_cf(String[] args)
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
			
			ArrayList siteLinkLines = (ArrayList)outputHash.get(reportingName + "SiteLinksEnumeration");
			
			String thisLine = null;
			String linkName = null;
			String siteLink = null;
			ArrayList thisLineTokens = null;
			int thisLineTokensSize = 0;
			
			if(siteLinkLines == null || siteLinkLines.size() == 0)
			{
				System.out.println("[" + entity + "] arryList is " + siteLinkLines + " , return!");
				return;
			}
			
			int lineCount = siteLinkLines.size();
			for(int i = 0; i < lineCount; i++)
			{
				thisLine = (String)siteLinkLines.get(i);
	
				if(thisLine == null || thisLine.length() == 0 || thisLine.indexOf(ADConfigTestBase.tokenStr) < 0)
				{
					continue;
				}
				thisLineTokens = myTokenizer(thisLine);
				
				thisLineTokensSize = thisLineTokens.size();
				if(thisLineTokens != null && thisLineTokensSize > 0)
				{
					ArrayList values = new ArrayList();
					linkName = (String)thisLineTokens.get(0);
					// Example: "CN=L1,CN=SiteA,CN=Sites" drops everything up to the first comma,
					// leaving "CN=SiteA,CN=Sites", then takes the text between "CN=" and the next
					// comma, which is "SiteA".
					siteLink = (String)thisLineTokens.get(thisLineTokensSize - 1);
					// With only one comma, the second substring has no comma to end at and throws;
					// the catch logs it, and the remaining lines are not processed.
					if(siteLink.indexOf(",") > -1) {
						siteLink = siteLink.substring(siteLink.indexOf(",") + 1);
						values.add(siteLink.substring(siteLink.indexOf("CN=") + ("CN=").length(), siteLink.indexOf(",")));
					}
					// The last token is used only for the site name, never as a raw value; the
					// middle tokens still obey j < measureCount.
					for(int j = 1; j < (thisLineTokensSize - 1); j++)
					{
						String metricState = (String)thisLineTokens.get(j);
						if(j < measureCount) {
							values.add(metricState);
						}
					}
					addNewMeasure(linkName, values);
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
		ADSiteLinkTest_cf slTest = new ADSiteLinkTest_cf(args);
		slTest.computeMeasures(new Hashtable());
	}
}
