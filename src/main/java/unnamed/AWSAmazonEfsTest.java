/*
 * Turns EFS metric values from getAWSMonitor into one measure row per file system and dimension.
 * The values are nested by name, then dimension name, then metric name. Each innermost table
 * yields a fixed eight-value list, passed to addNewMeasure under "name:dimension". Byte-based
 * metrics are divided by 1024, while ClientConnections and PercentIOLimit are kept as read.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

class AWSAmazonEfsTest extends AWSEc2CloudBase 
{
	

	private String nameSpace = "AWS/EFS";
	/**
	 * Metric names mapped to the statistic to request; ClientConnections alone uses Sum.
	 */
	private static Hashtable measureType = null;
	private String filterName = "FileSystemId";
	private String serviceName = "EFS";

	static
	{
		if (measureType == null)
		{
			measureType = new Hashtable();

			measureType.put("BurstCreditBalance", "Average");
			measureType.put("ClientConnections", "Sum");
			measureType.put("DataReadIOBytes", "Average");
			measureType.put("DataWriteIOBytes", "Average");
			measureType.put("MetadataIOBytes", "Average");
			measureType.put("PercentIOLimit", "Average");
			measureType.put("PermittedThroughput", "Average");
			measureType.put("TotalIOBytes", "Average");


		}
	}

	public AWSAmazonEfsTest(String[] args)
	{
		super(args);
		isNewDynamicInfoTest = true;
		setTestMetrics(nameSpace,serviceName,measureType,filterName);
	}

	public void computeMeasures(Hashtable mPdata) 
	{
		Hashtable value = getAWSMonitor();
	
		// Null or empty input only prints the value, and no measures are added.
		if (value == null || value.size() == 0)
		{
			System.out.println(reportingName + " [AWSAmazonEfsTest] value : " + value);
		}
		else
		{
			if (value != null && value.size() > 0)
			{
				Enumeration e = value.keys();
				while (e.hasMoreElements())
				{
					String name = (String)e.nextElement();
					Hashtable t = (Hashtable)value.get(name);
					if (t == null)
						continue;
					Enumeration intLevelEntry = t.keys();
					String statName = "";
					String key = "";
					while (intLevelEntry.hasMoreElements())
					{
						String dimName = (String)intLevelEntry.nextElement();
						// The key joins the name and dimension with a colon, or uses the name
						// alone when the dimension is empty, and is then trimmed.
						if(name != null && !dimName.equalsIgnoreCase(""))
						{
							key = name+":"+dimName;
						}
						else
						{
							key = name;
						}
						key = key.trim();
						// Each value stays -5.0 when its metric is absent from the table.
						double BurstCreditBalance = -5.0;
						double ClientConnections = -5.0;
						double DataReadIOKb = -5.0;
						double DataWriteIOKb = -5.0;
						double TotIOKb = -5.0;
						double MetaDataIO = -5.0;
						double PercIOLimit = -5.0;
						double PermittedThroughput = -5.0;

						Hashtable valueInn = (Hashtable)t.get(dimName);

						// A dimension without metric values adds no row.
						if (valueInn == null || valueInn.size() == 0)
							continue;
						Enumeration e1 = valueInn.keys();

						while (e1.hasMoreElements())
						{
							double metricValue = -5.0;
							String lKey = (String)e1.nextElement();
							if (lKey == null)
								continue;
							Double value1 = (Double)valueInn.get(lKey);
							if (value1 != null)
							{
								metricValue =value1;
							}

							if(lKey.equalsIgnoreCase("BurstCreditBalance"))
							{
								// For example, 2048 becomes 2.0.
								BurstCreditBalance = metricValue/1024;

							}
							else if(lKey.equalsIgnoreCase("ClientConnections"))
							{
								ClientConnections = metricValue;
							}
							else if(lKey.equalsIgnoreCase("DataReadIOBytes"))
							{
								DataReadIOKb = metricValue/1024;
							}
							else if(lKey.equalsIgnoreCase("DataWriteIOBytes"))
							{
								DataWriteIOKb = metricValue/1024;
							}
							else if(lKey.equalsIgnoreCase("MetadataIOBytes"))
							{
								MetaDataIO = metricValue/1024;
							}
							else if(lKey.equalsIgnoreCase("PercentIOLimit"))
							{
								PercIOLimit = metricValue;
							}
							else if(lKey.equalsIgnoreCase("PermittedThroughput"))
							{
								PermittedThroughput = metricValue/1024;
							}
							else if(lKey.equalsIgnoreCase("TotalIOBytes"))
							{
								TotIOKb = metricValue/1024;
							}


						}
						// Row order is positional: burst credit, connections, read, write, total,
						// metadata, percent limit, permitted throughput. Total comes before
						// metadata here.
						ArrayList s = new ArrayList();

						s.add(new Double(BurstCreditBalance));

						s.add(new Double(ClientConnections));

						s.add(new Double(DataReadIOKb));

						s.add(new Double(DataWriteIOKb));		

						s.add(new Double(TotIOKb));

						s.add(new Double(MetaDataIO));
						s.add(new Double(PercIOLimit));
						s.add(new Double(PermittedThroughput));

						addNewMeasure(key,s);
					}
				}
			}
		}
	}

	/**
	 * Builds a test from the arguments and runs one computation.
	 */
	public static void main(String[] args)
	{
		AWSAmazonEfsTest test = new AWSAmazonEfsTest(args);
		test.computeMeasures(new Hashtable());
	}	
}
