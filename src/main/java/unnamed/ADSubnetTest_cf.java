/*
 * Reads the SubnetsInformation lines for reportingName after collectMetrics() and reports one
 * measure row per line, with the first token as the descriptor and the later tokens as values. A
 * script error flagged for reportingName sets configError and returns before the lines are read.
 * Missing or empty output only prints a message.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * <p>Title: ADSubnetTest_cf</p>
 */
public class ADSubnetTest_cf extends ADConfigTestBase
{
	public ADSubnetTest_cf(String[] args)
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
			
			ArrayList subnetLines = (ArrayList)outputHash.get(reportingName + "SubnetsInformation");
			
			String thisLine = null;
			String SiteName = null;
			ArrayList thisLineTokens = null;
			int thisLineTokensSize = 0;
			
			if(subnetLines == null || subnetLines.size() == 0)
			{
				System.out.println("[" + entity + "] arryList is " + subnetLines + " , return!");
				return;
			}
			
			int lineCount = subnetLines.size();
			for(int i = 0; i < lineCount; i++)
			{
				thisLine = (String)subnetLines.get(i);
	
				// Lines lacking tokenStr are skipped without being tokenized.
				if(thisLine == null || thisLine.length() == 0 || thisLine.indexOf(ADConfigTestBase.tokenStr) < 0)
				{
					continue;
				}
				thisLineTokens = myTokenizer(thisLine);
				
				thisLineTokensSize = thisLineTokens.size();
				if(thisLineTokens != null && thisLineTokensSize > 0)
				{
					// The first token names the row and is not added as a value.
					SiteName = (String)thisLineTokens.get(0);
					ArrayList values = new ArrayList();
					for(int j = 1; j < thisLineTokensSize; j++)
					{
						String metricState = (String)thisLineTokens.get(j);
						// Index j must stay below measureCount, so a line yields at most
						// measureCount - 1 values, and extra tokens are dropped.
						if(j < measureCount) {
							values.add(metricState);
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
		ADSubnetTest_cf sTest = new ADSubnetTest_cf(args);
		// main runs one pass; the empty Hashtable is not read.
		sTest.computeMeasures(new Hashtable());
	}
}
