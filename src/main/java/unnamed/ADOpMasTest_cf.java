/*
 * Turns the OperationsMaster output lines read after collectMetrics() into one measure row of up
 * to five role-holder values, using the inherited outputHash, reportingName and measureCount. The
 * constructor sets the measure count and turns the config-info flag off. computeMeasures then
 * reads the lines, fills fixed slots and passes them to addNewMeasure. main runs one such pass
 * from the command line.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * <p>Title: ADOpMasTest_cf</p>
 */
public class ADOpMasTest_cf extends ADConfigTestBase
{
	public ADOpMasTest_cf(String[] args)
	{
		super(args);		
		setMeasureCount(measureCount);
		// Unlike the sibling tests in this package, this one passes false here.
		setConfigInfoTestFlag(false);	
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
						
			// Every slot starts as "-", so a role with no line or an empty value still reports
			// "-".
			String[] metricArray = new String[measureCount];
			
			for (int m = 0; m < measureCount; m++) {
				metricArray[m] = "-";
			}
			
			ArrayList masterLines = (ArrayList)outputHash.get(reportingName + "OperationsMaster");

			String thisLine = null;
			String value = null;

			// Fewer lines than measureCount is treated as incomplete output, and nothing is
			// reported.
			if(masterLines == null || masterLines.size() < measureCount)
			{
				System.out.println("[" + entity + "] arryList is " + masterLines + 
						" ; measureCount -- " + measureCount + ", return!");
				return;
			}
			
			int count = masterLines.size();
			for(int i = 0; i < count; i++)
			{
				thisLine = (String)masterLines.get(i);

				if(thisLine == null || thisLine.length() == 0 || thisLine.indexOf(":") < 0)
				{
					continue;
				}
				
				// The value is everything after the first colon, trimmed, so "PDCEmulator: dc1"
				// puts "dc1" in slot 0.
				value = thisLine.substring(thisLine.indexOf(":") + 1).trim();
				
				if(value.length() > 0)
				{
					// Role keys are matched anywhere in the line and checked in this order, so the
					// first key found decides the slot.
					if(thisLine.indexOf("PDCEmulator:") > -1)
					{
						metricArray[0] = value;
					}
					else if(thisLine.indexOf("RIDMaster:") > -1)
					{
						metricArray[1] = value;
					}
					else if(thisLine.indexOf("InfrastructureMaster:") > -1)
					{
						metricArray[2] = value;
					}
					else if(thisLine.indexOf("SchemaMaster:") > -1)
					{
						metricArray[3] = value;
					}
					else if(thisLine.indexOf("DomainNamingMaster:") > -1)
					{
						metricArray[4] = value;
					}
				}
			}
			
			ArrayList metricArrayList = new ArrayList();
			for(int i = 0; i < measureCount; i++) {
				metricArrayList.add(metricArray[i]);
			}
			// One measure row with no descriptor, holding all measureCount slots in order.
			addNewMeasure(metricArrayList);
		}
		catch(Exception e)
		{
			String err = EgInstallInfo.getStackTraceAsString(e);
			logToErrorFile("Error", entity, err);
		}
	}
	
	public static void main(String[] args)
	{
		ADOpMasTest_cf oMTest = new ADOpMasTest_cf(args);
		// The empty Hashtable is not read by computeMeasures.
		oMTest.computeMeasures(new Hashtable());
	}
}
