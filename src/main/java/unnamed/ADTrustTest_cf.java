/*
 * Reads the TrustList lines for reportingName after collectMetrics() and reports one measure row
 * per trust line, named by its first token with the following tokens as values. A script error
 * flagged for reportingName sets configError and returns first. An absent or empty list prints a
 * message and reports nothing. Any exception is logged to the error file with its stack trace.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * <p>Title: ADTrustTest_cf</p>
 */
public class ADTrustTest_cf extends ADConfigTestBase
{
	public ADTrustTest_cf(String[] args)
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
			
			ArrayList trustLines = (ArrayList)outputHash.get(reportingName + "TrustList");
			
			String thisLine = null;
			String trustName = null;
			ArrayList thisLineTokens = null;
			int thisLineTokensSize = 0;
			
			if(trustLines == null || trustLines.size() == 0)
			{
				System.out.println("[" + entity + "] arryList is " + trustLines + " , return!");
				return;
			}
			
			int lineCount = trustLines.size();
			for(int i = 0; i < lineCount; i++)
			{
				thisLine = (String)trustLines.get(i);
	
				// Only non-empty lines containing tokenStr are tokenized.
				if(thisLine == null || thisLine.length() == 0 || thisLine.indexOf(ADConfigTestBase.tokenStr) < 0)
				{
					continue;
				}
				thisLineTokens = myTokenizer(thisLine);
				
				thisLineTokensSize = thisLineTokens.size();
				if(thisLineTokens != null && thisLineTokensSize > 0)
				{
					trustName = (String)thisLineTokens.get(0);
					ArrayList values = new ArrayList();
					for(int j = 1; j < thisLineTokensSize; j++)
					{
						String metricState = (String)thisLineTokens.get(j);
						// With measureCount 3, tokens [T, a, b, c] give name T and values [a, b].
						if(j < measureCount)
						{
							values.add(metricState);
						}
					}
					addNewMeasure(trustName, values);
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
		ADTrustTest_cf tTest = new ADTrustTest_cf(args);
		// Runs one pass with an empty Hashtable, which computeMeasures does not read.
		tTest.computeMeasures(new Hashtable());
	}
}
