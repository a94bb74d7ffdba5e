/*
 * Reads the PartitionDetails lines for reportingName after collectMetrics() and reports one
 * measure row per line, keyed by the partition's DN. A script error recorded in scriptErrorHash
 * for reportingName sets configError and stops before any line is read. Lines are split with the
 * inherited myTokenizer, and only lines containing tokenStr are used.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * <p>Title: ADPartiTest_cf</p>
 */
public class ADPartiTest_cf extends ADConfigTestBase
{
	public ADPartiTest_cf(String[] args)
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
			
			ArrayList partitionLines = (ArrayList)outputHash.get(reportingName + "PartitionDetails");

			String thisLine = null;
			String DN = null;
			String metricState = null;
			ArrayList thisLineTokens = null;
			int thisLineTokensSize = 0;

			if(partitionLines == null || partitionLines.size() == 0)
			{
				System.out.println("[" + entity + "] arryList is " + partitionLines + " , return!");
				return;
			}

			int lineCount = partitionLines.size();
			for(int i = 0; i < lineCount; i++)
			{
				thisLine = (String)partitionLines.get(i);

				// Blank lines and lines without the separator are skipped.
				if(thisLine == null || thisLine.trim().length() <= 0 || thisLine.indexOf(ADConfigTestBase.tokenStr) < 0)
				{
					continue;
				}
				thisLineTokens = myTokenizer(thisLine);

				thisLineTokensSize = thisLineTokens.size();
				if(thisLineTokens != null && thisLineTokensSize > 0)
				{
					DN = (String)thisLineTokens.get(0);
					// DN is passed through findAndReplaceInfoString with "," and ";" before it
					// becomes the descriptor.
					DN = findAndReplaceInfoString(DN, ",", ";");
					
					ArrayList values = new ArrayList();
					for(int j = 1; j < thisLineTokensSize; j++)
					{
						metricState = (String)thisLineTokens.get(j);
						// Only the first value gets a default: null or "-" becomes "None".
						if (j == 1) {
							if (metricState == null || metricState.equals("-")) {
								metricState = "None";
							}
						}
						// Token j is kept only while j < measureCount, so a row holds at most
						// measureCount - 1 values; tokens [DN, -, a, b] with measureCount 3 give
						// [None, a].
						if(j < measureCount) {
							values.add(metricState);
						}
					}
					addNewMeasure(DN, values);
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
		ADPartiTest_cf pTest = new ADPartiTest_cf(args);
		pTest.computeMeasures(new Hashtable());
	}
}
