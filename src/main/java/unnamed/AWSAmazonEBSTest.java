/*
 * Turns per-volume EBS data into measures. computeMeasures pairs the static details of each
 * volume, fetched per region through CloudEc2Helper, with the monitored values returned by
 * getAWSMonitor. Both sources are keyed first by volume ID and then by a second-level ID. Each
 * pair becomes one measure row under "volumeId:statId", and the rows of a volume are also folded
 * into a "volumeId:Summary" row through getTotalValue. Throughout, -5.0 marks a value with no
 * data, and getTotalValue skips any negative input so these gaps never enter a total. The dd_List
 * and dd_attachInst tables are rebuilt on each run under the same keys, for AWSAmazonEBSTest_DD to
 * read.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class AWSAmazonEBSTest extends AWSEc2CloudBase 
{
	/**
	 * Static string details of each measured row, keyed "volumeId:statId". AWSAmazonEBSTest_DD
	 * reads positions 0 to 2 as type, size and state. It is filled only when that detail list is
	 * non-empty.
	 */
	public Hashtable dd_List  = new Hashtable();
	/**
	 * Attached instance lists, keyed like dd_List. It is filled only when the row's numeric detail
	 * list has a fifth element.
	 */
	public Hashtable dd_attachInst  = new Hashtable();

	private String nameSpace = "AWS/EBS";
	/**
	 * Metric names mapped to the statistic to request. It is shared by all instances and passed to
	 * setTestMetrics in the constructor.
	 */
	private static Hashtable measureType = null;
	private String filterName = "VolumeId";
	private String serviceName = "EBS";
	private String excldRegion = "";
	private boolean isCollectData = false;

	static
	{
		if (measureType == null)
		{
			measureType = new Hashtable();
			measureType.put("VolumeReadBytes","Average");
			measureType.put("VolumeWriteBytes","Average");
			measureType.put("VolumeReadOps","Average");
			measureType.put("VolumeWriteOps","Average");
			measureType.put("VolumeTotalReadTime","Average");
			measureType.put("VolumeTotalWriteTime","Average");
			measureType.put("VolumeIdleTime", "Average");
			measureType.put("VolumeQueueLength","Average");
			measureType.put("VolumeThroughputPercentage","Average");
			measureType.put("VolumeConsumedReadWriteOps","Average");
			measureType.put("BurstBalance","Average");

		}
	}

	/**
	 * Drops drill-down data from the last run by swapping in empty tables; computeMeasures does
	 * the same at its start.
	 */
	public void freeTest()
	{
		dd_List  = new Hashtable();
		dd_attachInst  = new Hashtable();
	}

	/**
	 * Registers the EBS namespace, service name, statistic map and VolumeId filter with the base
	 * class before any computation.
	 */
	public AWSAmazonEBSTest(String[] args)
	{
		super(args);
		isNewDynamicInfoTest = true;
		setTestMetrics(nameSpace,serviceName,measureType,filterName);
	}

	public void computeMeasures(Hashtable mPdata) 
	{
		// Monitored values: volume ID, then second-level ID, then metric name, mapped to a Double.
		Hashtable value = getAWSMonitor();
		dd_List  = new Hashtable();
		dd_attachInst  = new Hashtable();

		CloudEc2Helper cloudHelper = CloudEc2Helper.getCloudEc2Helper();
		ArrayList regions = cloudHelper.getRegionDetails(cInfo);
		// Static volume data: volume ID, then second-level ID, mapped to a two-element list of
		// numeric details and string details.
		Hashtable mainList = cloudHelper.getEBSVolumeData(cInfo,regions);	
		// Proceeds if either source has data. Rows are driven by mainList, so a volume found only
		// in the monitored values gets no row.
		if ((value != null && value.size() != 0) || (mainList != null && mainList.size() != 0))
		{
			/////////////////	Volume Matching value and static info  /////////////////////

			if (mainList != null && mainList.size() >0)
			{
				Enumeration e = mainList.keys();
				while (e.hasMoreElements())
				{
					String volID = null;
					volID = (String)e.nextElement();
					Hashtable IntLevelMap = (Hashtable)mainList.get(volID);
					Hashtable IntLevelValue = null;
					if (value != null)
					{
						if (value.containsKey(volID))
						{
							IntLevelValue = (Hashtable)value.get(volID);
						}
					}					
					if(IntLevelMap!= null && IntLevelMap.size()>0)
					{
						// Per-type volume counts for the summary; any numeric type code other than
						// 0, 1 or 2 is counted in sc.
						double gp2 = 0.0;
						double io = 0.0;
						double st = 0.0;
						double sc = 0.0;
						// Counts every row of this volume, with or without data, and is the
						// divisor for the averaged summary values.
						double totcount = 0.0;

						// Totals start at -5.0 so that getTotalValue replaces, rather than adds
						// to, the first real value.
						double totVolReadBytes = -5.0;
						double totVolWriteBytes = -5.0;
						double totVolReadOpsRate = -5.0;
						double totVolWriteOpsRate = -5.0;
						double totVolTotalReadTime = -5.0;
						double totVolTotalWriteTime = -5.0;
						double totVolIdleTime = -5.0;
						double totVolQueueLength = -5.0;
						double totVolThroughputPer = -5.0;
						double totVolConsumedRWOps = -5.0;
						double totVolThroughputKb = -5.0;
						double totProvisioned = -5.0;
						double totProvIops = -5.0;
						double totalIops =-5.0;
						double totVolStorageIOPer = -5.0;
						double totBurstBalance = -5.0;
						double totAttachInstanceCount = -5.0;


						Enumeration e1 = IntLevelMap.keys();
						while (e1.hasMoreElements())
						{
							String statID = null;
							statID = (String)e1.nextElement();
							String key = "";
							if (volID != null && statID != null)
							{
								// The same key is used for the measure row and for both drill-down
								// tables, which is how the DD class finds them.
								key = volID + ":" + statID;
							}
							ArrayList dimEntry = (ArrayList)IntLevelMap.get(statID);
							ArrayList cHashKey = null;
							ArrayList sInfo = null;
							// Entries with fewer than two parts leave both detail lists null and
							// produce a row of -5.0 values.
							if (dimEntry != null && dimEntry.size() >= 2)
							{
								cHashKey = (ArrayList)dimEntry.get(0);

								sInfo = (ArrayList)dimEntry.get(1);
							}
							Hashtable volIntLevelValue = null;
							if (IntLevelValue != null)
							{
								if (IntLevelValue.containsKey(statID))
								{
									volIntLevelValue = (Hashtable)IntLevelValue.get(statID);
								}
							}
							String volSInfo = "";
							
							if (sInfo != null && sInfo.size()>0)
							{
								volSInfo  = (String)sInfo.get(0);
								dd_List.put(key,sInfo);
							}
							double volVolumeType = -5.0;
							double volSize = -5.0;
							double volReadBytes = -5.0;
							double volWriteBytes = -5.0;
							double volReadOpsRate = -5.0;
							double volWriteOpsRate = -5.0;
							double volTotalReadTime = -5.0;
							double volTotalWriteTime = -5.0;
							double volIdleTime = -5.0;
							double volQueueLength = -5.0;
							double volThroughputPer = -5.0;
							double volConsumedRWOps = -5.0;
							double volThroughputKb = -5.0;
							double volProvisioned = -5.0;
							double volType = -5.0;
							double volProvIops = -5.0;
							double volStorageIOPer = -5.0;
							double volumeStorageIOPer = -5.0;
							double volBurstBalance = -5.0;
							double volAttachInstanceCount = -5.0;
							double volEncrypted = -5.0;

							// volume type code: gp2=0, io1=1, st1=2, sc1=3, other=4
							double mainVolType=-5.0;
							if (volSInfo.equalsIgnoreCase("gp2"))
							{
								mainVolType = 0.0;
							}
							else if (volSInfo.equalsIgnoreCase("io1"))
								mainVolType = 1.0;
							else if (volSInfo.equalsIgnoreCase("st1"))
							{
								mainVolType = 2.0;
							}
							else if (volSInfo.equalsIgnoreCase("sc1"))
							{
								mainVolType = 3.0;
							}
							else
							{
								mainVolType = 4.0;

							}
							// Numeric details by position: 0 type code, 1 size, 2 provisioned
							// value, 3 provisioned IOPS, 4 attached instance list, 5 encrypted
							// flag. Positions 4 and 5 are read only when present.
							if (cHashKey != null && cHashKey.size() >0 && cHashKey.size()>=2)
							{
								Double vtype = (Double)cHashKey.get(0);
								if(vtype !=null)
								{
									volVolumeType = vtype;
									if(volVolumeType == 0.0)
										gp2 ++;
									else if(volVolumeType  == 1.0)
										io ++;
									else if(volVolumeType == 2.0)
										st ++;
									else
										sc ++;
								}

								Double vsize = (Double)cHashKey.get(1);	
								if(vsize !=null)
								{
									volSize = vsize;
								}

								Double vprov = (Double)cHashKey.get(2);	
								if(vprov !=null)		
								{
									volProvisioned = vprov;  		
									totProvisioned = getTotalValue(totProvisioned,volProvisioned); 
								}

								Double vType = (Double)cHashKey.get(3);	
								if(vType != null)		
								{
									volProvIops = vType;  		
									totProvIops = getTotalValue(totProvIops,volProvIops); 
								}

								ArrayList attachedInstances = null;
								if(cHashKey.size()>4)
								{
									attachedInstances = (ArrayList)cHashKey.get(4);
									// Instance count; for example, a list of two instance IDs
									// gives 2.0.
									volAttachInstanceCount = attachedInstances.size(); 
									dd_attachInst.put(key,attachedInstances);
									totAttachInstanceCount = getTotalValue(totAttachInstanceCount,volAttachInstanceCount); 
								}	
								if(cHashKey.size()>5)
								{
									// The encrypted flag becomes 1.0 or 0.0, and stays -5.0 when
									// there is no sixth element.
									if ((Boolean)cHashKey.get(5))
										volEncrypted=1.0;
									else
										volEncrypted=0.0;
								}	

							}
							if (volIntLevelValue != null && volIntLevelValue.size()>0)
							{			
								Enumeration intLevelEntry = volIntLevelValue.keys();
								while (intLevelEntry.hasMoreElements())
								{
									double val = -5.0;
									String lKey = "";
									lKey = (String)intLevelEntry.nextElement();
									if (lKey == null)
										continue;
									Double lVal = (Double)volIntLevelValue.get(lKey);
									if (lVal != null)
									{
										val =lVal;
									}						
									if(lKey.equalsIgnoreCase("VolumeReadBytes"))
									{
										// Negative byte and op values are skipped, so volReadBytes
										// keeps -5.0. Totals sum the raw value and are scaled once
										// after the loop.
										if(val >= 0.0)
										{
											volReadBytes =  val/1024;     
											totVolReadBytes =  getTotalValue(totVolReadBytes,val);
										}
									}
									else if(lKey.equalsIgnoreCase("VolumeWriteBytes"))
									{
										if(val >= 0.0)
										{
											volWriteBytes =  val/1024; 
											totVolWriteBytes =  getTotalValue(totVolWriteBytes,val); 
										}
									}
									else if(lKey.equalsIgnoreCase("VolumeReadOps"))
									{
										if(val >= 0.0)
										{
											// Read ops are divided by 300; for example, 600
											// becomes 2.0.
											volReadOpsRate =  val/300;     
											totVolReadOpsRate =  getTotalValue(totVolReadOpsRate,val); 
										}
									}
									else if(lKey.equalsIgnoreCase("VolumeWriteOps"))
									{
										if(val >= 0.0)
										{
											volWriteOpsRate =  val/300;     
											totVolWriteOpsRate =  getTotalValue(totVolWriteOpsRate,val); 
										}
									}
									else if(lKey.equalsIgnoreCase("VolumeTotalReadTime"))
									{
										// The time, idle, queue, throughput, consumed-ops and
										// burst metrics are taken as is, including -5.0 when the
										// value was null. In that case getTotalValue leaves the
										// total unchanged.
										volTotalReadTime =  val;    
										totVolTotalReadTime =  getTotalValue(totVolTotalReadTime,volTotalReadTime);  
									}
									else if(lKey.equalsIgnoreCase("VolumeTotalWriteTime"))
									{
										volTotalWriteTime =  val;   
										totVolTotalWriteTime =  getTotalValue(totVolTotalWriteTime,volTotalWriteTime); 
									}
									else if(lKey.equalsIgnoreCase("VolumeIdleTime"))
									{
										volIdleTime =  val;         
										totVolIdleTime =  getTotalValue(totVolIdleTime,volIdleTime); 
									}
									else if(lKey.equalsIgnoreCase("VolumeQueueLength"))
									{
										volQueueLength =  val;      
										totVolQueueLength =  getTotalValue(totVolQueueLength,volQueueLength); 
									}
									else if(lKey.equalsIgnoreCase("VolumeThroughputPercentage"))
									{
										volThroughputPer =  val;    
										totVolThroughputPer =  getTotalValue(totVolThroughputPer,volThroughputPer ); 
									}
									else if(lKey.equalsIgnoreCase("VolumeConsumedReadWriteOps"))
									{
										volConsumedRWOps =  val;    
										totVolConsumedRWOps =  getTotalValue(totVolConsumedRWOps,volConsumedRWOps); 
									}
									else if(lKey.equalsIgnoreCase("BurstBalance"))
									{
										volBurstBalance =  val;    
										totBurstBalance =  getTotalValue(totBurstBalance,volBurstBalance); 
									}


								}

								// Missing rates count as 0, so a volume with only reads or only
								// writes still gets a combined IOPS.
								double readOps ;
								double writeOps;
								if(volReadOpsRate == -5.0)
									readOps = 0.0;
								else
									readOps =  volReadOpsRate;
								if(volWriteOpsRate == -5.0)
									writeOps = 0.0;
								else
									writeOps =  volWriteOpsRate;							

								if(readOps >= 0.0 && writeOps >=0.0)
									volStorageIOPer = (readOps + writeOps);
								else
									volStorageIOPer = -5.0;
								// totalIops is a plain sum across rows and is not divided by
								// totcount below.
								totalIops =  getTotalValue(totalIops,volStorageIOPer); 

								double readSum ;
								double writeSum;
								if(volReadBytes == -5.0)
									readSum = 0.0;
								else
									readSum =  volReadBytes;
								if(volWriteBytes == -5.0)
									writeSum = 0.0;
								else
									writeSum =  volWriteBytes;		

								// Throughput is the KB sum of reads and writes; for example, 4.0 +
								// 6.0 gives 10.0.
								if(writeSum >= 0.0 && readSum >=0.0)
									volThroughputKb = (readSum + writeSum);
								else
									volThroughputKb = -5.0;

								totVolThroughputKb =  getTotalValue(totVolThroughputKb,volThroughputKb); 

								// Utilisation against provisioned IOPS, capped at 100. With 2.0 +
								// 3.0 ops and 10 provisioned it gives 50; with 4 provisioned it
								// gives 125, clipped to 100. Without a positive provisioned value
								// it stays -5.0.
								if(volStorageIOPer >=0.0 && volProvIops >0.0)
								{
									volumeStorageIOPer = (volStorageIOPer/volProvIops)*100;
								}

								if (volumeStorageIOPer > 100)
									volumeStorageIOPer = 100;

								totVolStorageIOPer =  getTotalValue(totVolStorageIOPer,volumeStorageIOPer); 
							}
							// The row layout is positional and matches the summary list below slot
							// for slot; inserting a value shifts every later one.
							ArrayList singleEntry = new ArrayList();

							singleEntry.add(new Double(volSize));
							singleEntry.add(new Double(volVolumeType));

							singleEntry.add(new Double(volConsumedRWOps));

							singleEntry.add(new Double(volIdleTime));
							singleEntry.add(new Double(volQueueLength));
							singleEntry.add(new Double(volReadBytes));
							singleEntry.add(new Double(volReadOpsRate));
							singleEntry.add(new Double(volThroughputPer));
							singleEntry.add(new Double(volTotalReadTime));
							singleEntry.add(new Double(volTotalWriteTime));
							singleEntry.add(new Double(volWriteBytes));
							singleEntry.add(new Double(volWriteOpsRate));
							singleEntry.add(new Double(volProvisioned));

							singleEntry.add(new Double(volStorageIOPer));
							singleEntry.add(new Double(volProvIops));
							singleEntry.add(new Double(volumeStorageIOPer));
							singleEntry.add(new Double(volThroughputKb));

							// measureCount decides how many optional values follow the 17 fixed
							// ones. These are burst balance, then attached count, then five -5.0
							// slots, the type code and the encrypted flag.
							if(measureCount > 17)
							{
								singleEntry.add(new Double(volBurstBalance));
							}
							if(measureCount > 18)
							{

								singleEntry.add(new Double(volAttachInstanceCount));
							}
							if(measureCount > 19)
							{

								singleEntry.add(new Double(-5.0));
								singleEntry.add(new Double(-5.0));
								singleEntry.add(new Double(-5.0));
								singleEntry.add(new Double(-5.0));
								singleEntry.add(new Double(-5.0));
								// mainVolType comes from the type string in the static details,
								// not from the numeric type code used for counting.
								singleEntry.add(new Double(mainVolType));
								singleEntry.add(new Double(volEncrypted));
							}

							addNewMeasure(key,singleEntry);
							totcount ++;	

						}

						// Totals were summed from raw values, so the 1024 and 300 scaling is
						// applied here once. For example, raw reads of 2048 and 1024 total 3072,
						// giving 3.0.
						if(totVolReadBytes >=0.0)
						{
							totVolReadBytes = totVolReadBytes/1024;
						}
						if(totVolWriteBytes >= 0.0)
						{
							totVolWriteBytes = totVolWriteBytes/1024;
						}
						if(totVolReadOpsRate >= 0.0)
						{
							totVolReadOpsRate = totVolReadOpsRate/300;  
						}
						if(totVolWriteOpsRate >= 0.0)
						{
							totVolWriteOpsRate = totVolWriteOpsRate/300;     
						}

						// With more than one row, most totals become averages; for example, 3.0
						// over two rows gives 1.5. Queue length, provisioned values, total IOPS,
						// burst balance and attached count stay sums.
						if (totcount > 1.0)
						{
							if(totVolReadBytes >= 0.0)
							{
								totVolReadBytes = totVolReadBytes/totcount;       
							}
							if(totVolWriteBytes >=0.0)
							{
								totVolWriteBytes = totVolWriteBytes/totcount;      
							}
							if(totVolReadOpsRate >=0.0)
							{
								totVolReadOpsRate = totVolReadOpsRate/totcount;      
							}
							if(totVolWriteOpsRate >=0.0)
							{
								totVolWriteOpsRate = totVolWriteOpsRate/totcount;      
							}
							if(totVolTotalReadTime >=0.0)
							{
								totVolTotalReadTime =  totVolTotalReadTime/totcount;    
							}
							if(totVolTotalWriteTime  >=0.0)
							{
								totVolTotalWriteTime =  totVolTotalWriteTime/totcount;   
							}
							if(totVolIdleTime  >=0.0)
							{
								totVolIdleTime =  totVolIdleTime/totcount;            
							}
							if(totVolThroughputPer >=0.0)
							{
								totVolThroughputPer =  totVolThroughputPer/totcount;   
							}
							if(totVolConsumedRWOps >=0.0)
							{
								totVolConsumedRWOps =  totVolConsumedRWOps/totcount;  
							}
							if(totVolThroughputKb >=0.0)
							{
								totVolThroughputKb =  totVolThroughputKb/totcount;  
							}
							if(totVolStorageIOPer >= 0.0)
							{
								totVolStorageIOPer = totVolStorageIOPer/totcount;    
							}

						}

						// Summary measures for the volume.
						ArrayList summ = new ArrayList();		

						// The size and type slots have no summary value.
						summ.add(new Double(-5.0));
						summ.add(new Double(-5.0));

						summ.add(new Double(totVolConsumedRWOps));

						summ.add(new Double(totVolIdleTime));
						summ.add(new Double(totVolQueueLength));
						summ.add(new Double(totVolReadBytes));
						summ.add(new Double(totVolReadOpsRate));
						summ.add(new Double(totVolThroughputPer));
						summ.add(new Double(totVolTotalReadTime));
						summ.add(new Double(totVolTotalWriteTime));
						summ.add(new Double(totVolWriteBytes));
						summ.add(new Double(totVolWriteOpsRate));
						summ.add(new Double(totProvisioned));

						summ.add(new Double(totalIops));
						summ.add(new Double(totProvIops));
						summ.add(new Double(totVolStorageIOPer));
						summ.add(new Double(totVolThroughputKb));

						if(measureCount > 17)
						{
							summ.add(new Double(totBurstBalance));
						}
						if(measureCount > 18)
						{

							summ.add(new Double(totAttachInstanceCount));
						}
						if(measureCount > 19)
						{

							// Only in the full layout does the summary carry the row count and
							// per-type counts, in the slots where rows carry placeholders.
							summ.add(new Double(totcount));
							summ.add(new Double(gp2));		
							summ.add(new Double(io));
							summ.add(new Double(st));

							summ.add(new Double(sc));
							summ.add(new Double(-5.0));

							summ.add(new Double(-5.0));
						}

						addNewMeasure(volID+":"+"Summary",summ);
					}
				}
			}
		}
		else
		{
			// Both sources are empty, so this only prints the monitored value and adds no
			// measures.
			System.out.println(reportingName + " [AWSAmazonEBSTest] value : " + value);
		}
	}



	/**
	 * Adds val into a running total, ignoring a negative val and treating a negative total as
	 * empty. Trace: (-5.0, 3.0) gives 3.0, (3.0, 2.0) gives 5.0, (5.0, -5.0) stays 5.0, and (-5.0,
	 * -5.0) stays -5.0.
	 */
	private double getTotalValue(double totValue, double val)
	{	
		double finTotVal = totValue;
		if(val >= 0.0)
		{

			if(totValue < 0.0)
			{
				finTotVal = val;
			}
			else
			{
				finTotVal = totValue + val;
			}

		}


		return finTotVal;
	}

	/**
	 * Builds a test from the command-line arguments and runs one computation.
	 */
	public static void main(String[] args)
	{
		AWSAmazonEBSTest test = new AWSAmazonEBSTest(args);
		test.computeMeasures(new Hashtable());
	}
}
