/*
 * Collects SQL Server database counters (active transactions, transaction and replication rates,
 * pending replication transactions, data file size, log flush waits, write transactions) either
 * from Windows performance counters through EgJNIUtil or from sys.dm_os_performance_counters over
 * JDBC. The constructor reads the test parameters, decides whether the performance-counter path
 * stays enabled, and for the SQL path sets up connection options once. Each cycle enters through
 * debugComputeMeasures: the counter path discovers instances, reads either the _Total row or every
 * instance row, and hands the values to addNewMeasure. The SQL path turns cumulative values into
 * rates by diffing them against the previous cycle's snapshot in prevHash. Discovery results,
 * instance lists and validation flags persist between cycles and steer later calls.
 */
package unnamed;

import com.eg.EgLangInfo;
import com.eg.IPV6Helper;
import com.egurkha.util.EgJNIUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

public class MsSqlDatabaseTest extends GenericTest {
	
	/**
	 * Main counter reader, created lazily and replaced whenever returnDefaults runs or the
	 * discovered instance set changes.
	 */
	EgJNIUtil egPerfUtil=null;
    /**
     * Default object name, used when no named instance is configured and as the fallback when the
     * named object yields no instances.
     */
    private static String obj= "SQLServer:Databases";
    /**
     * Object actually queried; for a named instance it is built from firstobj, the instance name
     * and restobj, each prefix and suffix passed through EgLangInfo.getPerfmonObject.
     */
    public String realobj= obj;
    /**
     * Set once the fallback to obj has found instances, so debugComputeMeasures stops rebuilding
     * realobj from the instance name each cycle.
     */
    public boolean discovered = false;
    private String instanceName = "default";
    private final static String firstobj="MSSQL$";
    private final static String restobj=":Databases";
    /**
     * The order here fixes the measure positions 0 to 6 used everywhere below; position 3 is
     * capped at Integer.MAX_VALUE, position 4 is divided by 1024, and the SQL branch maps counter
     * names to the same slots.
     */
    private static final String counters[]={
        "Active Transactions",
        "Transactions/sec",
        "Repl. Trans. Rate",
        "Repl. Pending Xacts",
        "Data File(s) Size (KB)",
        "Log Flush Waits/sec",
        "Write Transactions/sec"
    };
    
    /**
     * Single instance read in aggregate mode when discovery reported a _Total instance.
     */
    private static final String instances[] = {"_Total"};
    /**
     * Counter re-read per instance so the per-instance sum can replace the _Total value of
     * position 0.
     */
    private static final String buggyCounter[]={"Active Transactions"};
    
    /**
     * Both flags are recomputed by each discovery call; doesTotalExist decides between reading
     * _Total alone and summing the instances.
     */
    boolean discoverInstances = false;
    boolean doesTotalExist = false;
    /**
     * Last discovered instance names; row i of every counter result is matched to ins1[i].
     */
    public String ins1[] = null;
    private static final int numMeasures = 6;
    public boolean reportIndividuals = false;
    /**
     * Snapshots used to detect a change in the instance set between cycles; instCurr is only
     * filled when no _Total instance was found.
     */
    private ArrayList instPrev= new ArrayList();
	private ArrayList instCurr= new ArrayList();
    
    EgJNIUtil ddUtil = null;
    /**
     * Second reading of all counters for all instances, filled by runDD only in aggregate mode.
     */
    public double [ ] [ ] ddResults;
    /**
     * Replacement for negative readings in the aggregate counter path: -1 normally, -5 when the
     * test is passive.
     */
    private int defValue=-1;
    
    /**
     * Per-instance Active Transactions values, rebuilt each counter-path cycle and cleared by
     * freeTest.
     */
    public Hashtable activeTransMap = new Hashtable();
    
    //SQLServer
    private String user = "";
    private  String passwd ="";
    private String instance="";
    private String domain = "";
    /**
     * Values "y" and "yes" are normalized to "true" in the constructor; any other value is passed
     * on unchanged.
     */
    private String ssl = "false";
    private Connection connection = null;
    private boolean isNTLMv2 = false;
    /**
     * Connection option string returned by ConnectionManager.establishConnection and passed back
     * to every later ConnectionManager call.
     */
    private String useoption="";
    private boolean usePerfmon = true;
    private Properties infoProperties;
    /**
     * Previous cycle's rows keyed by instance name; rates are computed as the difference from
     * these lists.
     */
    private Hashtable prevHash = new Hashtable();
    
    /**
     * isvalidTest and validCheckDone cache the version check so it runs until it returns a result;
     * isMessageLogged keeps the unsupported-version message to one log entry.
     */
    private boolean isvalidTest = false;
    private boolean validCheckDone = false;
    private boolean isMessageLogged = false;
    /**
     * The Azure check runs on cycles until a non-empty version string is seen; isCloudAzureDb and
     * cloudInstanceName then change the query built each cycle.
     */
    private boolean isCloudAzureDbCheck = true;
    private boolean isCloudAzureDb = false;
    private String cloudInstanceName = "default";
    private int timeoutSecs = 120;
    
    /**
     * Reads every counter for every discovered instance through ddUtil into ddResults; it clears
     * ddResults and returns when nothing was discovered or when per-instance reporting is on.
     */
    private void runDD(){
        if(ins1 == null || (ins1.length == 0)) {
              ddResults = null;
              return ;
        }
        if(reportIndividuals) {
              ddResults = null;
              return ;
        }
        
        // The remote variant passes the NetBIOS name and "perfmon" so the read targets that host;
        // the other variant reads locally.
        if(isPerfmon){
              ddResults=ddUtil.getCounterValue(realobj, ins1, counters, nbtName,"perfmon");
        }else{
              ddResults=ddUtil.getCounterValue(realobj, ins1, counters);
        }
    }
    
    /**
     * Parses the test parameters, picks the perfmon or SQL path and prepares whatever that path
     * needs before the first cycle.
     */
    public MsSqlDatabaseTest(String[] aString){
   	 	super(aString);
   	 	setMeasureCount(measureCount);
   	 	
   	 // "default" and "none" keep realobj at obj; any other instance name switches it to the
   	 // named-instance object.
   	 instance=getValueForParam("instance");
   	 if(!instance.equalsIgnoreCase("default") && !instance.equalsIgnoreCase("none")){
   		 instanceName=instance;
   		 realobj = EgLangInfo.getPerfmonObject(firstobj)+instanceName+ EgLangInfo.getPerfmonObject(restobj);
   	 }
           user=getValueForParam("user");
           passwd=getValueForParam("password");
           domain=getValueForParam("domain");
           ssl=getValueForParam("ssl");
           portNo=getValueForParam("port");
           String details=getValueForParam("details");
           String usePerfmonStr = getValueForParam("usePerfmon");
           
           // The literals NULL and none, in any case, are treated like a missing value and become
           // empty strings.
           if(user == null || user.equalsIgnoreCase("NULL") || user.equalsIgnoreCase("none")){
                  user = "";
           }
           if(passwd == null || passwd.equalsIgnoreCase("NULL") || passwd.equalsIgnoreCase("none")){
                  passwd = "";
           }
           if(instance == null || instance.equalsIgnoreCase("NULL") || instance.equalsIgnoreCase("none")){
                  instance = "";
           }
           if(domain == null || domain.equalsIgnoreCase("NULL") || domain.equalsIgnoreCase("none")){
                  domain ="";
           }
           // Perfmon stays on unless the parameter is explicitly false or no; it can still be
           // switched off below by the OS check.
           if (usePerfmonStr != null && (usePerfmonStr.trim().equalsIgnoreCase("false") ||  usePerfmonStr.trim().equalsIgnoreCase("no"))) { 
               	usePerfmon = false; 
               }
          // true or yes selects one measure row per database instance instead of one aggregated
          // row.
          if(details.equalsIgnoreCase("true") || details.equalsIgnoreCase("yes"))  {
        	  reportIndividuals = true;
          } else {
              reportIndividuals = false;
          }
          String isNTLMvStr = getValueForParam("isntlmv2");
          if(isNTLMvStr != null && (isNTLMvStr.trim().equalsIgnoreCase("true") ||  isNTLMvStr.trim().equalsIgnoreCase("yes") ||  isNTLMvStr.trim().equalsIgnoreCase("y"))) { 
  				isNTLMv2  = true;
  			} else {
  				isNTLMv2 = false;
  			}
          
          if(ssl != null && (ssl.trim().equalsIgnoreCase("y") ||  ssl.trim().equalsIgnoreCase("yes"))) {
        	  ssl= "true";
          }
          // A missing, NULL, none or unparsable value all end at 120; for example "abc" fails
          // parseInt and yields 120.
          String timeoutSecsStr = getValueForParam("timeout(seconds)");
           if (timeoutSecsStr == null || timeoutSecsStr.equalsIgnoreCase("NULL") || timeoutSecsStr.equalsIgnoreCase("none")) {
             	timeoutSecsStr = "120";
          }
          try {
           	timeoutSecs = Integer.parseInt(timeoutSecsStr);
          }  catch(Exception e) {
           	timeoutSecs = 120;
          }
          // Performance counters are only used against Windows: agentless mode checks that the
          // alos parameter starts with WIN, otherwise the local os.name must start with WIN (for
          // example "LINUX" turns perfmon off).
          if(usePerfmon) {
              if(meAgentless) {
                  String tempStr = getValueForParam("alos");
                  if (tempStr != null) {
                      alos = tempStr.trim().toUpperCase();
                  }
                  System.out.println( entity + " meAgentless:"+ meAgentless + "alos::"+alos);
                  if(alos.equalsIgnoreCase("none")  || aluser.equalsIgnoreCase("NONE") || !alos.startsWith("WIN")) {
                	   usePerfmon = false;
                	   System.out.println( entity + " Manually usePerfmon::"+ usePerfmon);
                  }
              } else {
                  String osName = System.getProperty("os.name");
                  if (osName != null) {
                      osName = osName.trim().toUpperCase();
                  }
                  System.out.println( entity + " meAgentless:"+ meAgentless + "osName::"+osName);
                  if(!osName.startsWith("WIN")) {
                	  usePerfmon = false;
                	  System.out.println( entity + " Manually usePerfmon::"+ usePerfmon);
                  }
              }
          }
          // The SQL path resolves the host address and builds the connection options and
          // properties once; each cycle reuses them to open a fresh connection.
          if (!usePerfmon) {
              targetHost = IPV6Helper.getValidIPAddress(targetHost);
	   		  useoption =  ConnectionManager.establishConnection(entity, targetHost, user, passwd, instance, "master", portNo, ssl, isNTLMv2, domain, debug, timeoutSecs);
	   		  infoProperties = ConnectionManager.getProperties(user, passwd, domain, isNTLMv2);
          }
          // Local perfmon discovers instances now so the first cycle already has ins1 and
          // doesTotalExist.
          if(usePerfmon && !meAgentless){
        	  discoverInstances();
          }
           if(isPassive) {
                 defValue=-5;
           }         
    }
    
    /**
     * Discovers local instances of realobj; when a named-instance object yields nothing and the
     * fallback has not yet succeeded, it retries with obj and keeps obj on success.
     */
    private void discoverInstances(){
        ins1 = EgJNIUtil.discoverInstances(realobj);
        discoverInstances = false;
        // The _Total name comes from EgLangInfo and is compared case-insensitively to each
        // discovered name.
        String totalInstance = EgLangInfo.getPerfmonInstance("_Total");
        if(ins1==null && !discovered && !instanceName.equalsIgnoreCase("default") && !instanceName.equalsIgnoreCase("none")){
        	ins1 = EgJNIUtil.discoverInstances(obj);
            if (ins1 != null && ins1.length > 0) {
                realobj = obj;
                discovered = true;
            }
        }
        if (ins1 != null && (ins1.length > 0) ) {
              discoverInstances = true;
              // Reset before the scan so a _Total found in an earlier cycle does not survive a
              // discovery that lacks it.
              doesTotalExist = false;
              for (int i = 0; i < ins1.length; i++) {
                   if (ins1[i].equalsIgnoreCase(totalInstance)) {
                          doesTotalExist =  true;
                          break;                      	  
                   }
              }
        }
    }
    
    /**
     * Remote counterpart of discoverInstances using PDH against the given host; with a null host
     * nothing changes, so ins1 and the flags keep their previous values.
     */
    private void discoverInstances(String hostname) {
    	if(hostname != null) {
    		ins1 = EgJNIUtil.discoverPdhInstancesWithTotal(realobj, hostname);
    		discoverInstances = false;
	        if(ins1==null && !discovered && !instanceName.equalsIgnoreCase("default") && !instanceName.equalsIgnoreCase("none")){
	        	ins1 = EgJNIUtil.discoverPdhInstancesWithTotal(obj, hostname);
	            if (ins1 != null && ins1.length > 0) {
	                realobj = obj;
	                discovered = true;
	            }
	        }
    		if (ins1 != null && (ins1.length > 0) ) {
    			discoverInstances = true;
    			doesTotalExist = false;
    			String totalInstance = EgLangInfo.getPerfmonInstance("_Total");
    			for (int i = 0; i < ins1.length; i++) {
    				if (ins1[i].equalsIgnoreCase(totalInstance)) {
    					doesTotalExist =  true;
    					break;                      	  
    				}
    			}
    		}
    	}
    }
    
    /**
     * Stops and replaces both counter readers, re-checks the remote host and clears doesTotalExist
     * so the next cycle rediscovers instances; called whenever a cycle fails to get data.
     */
    private void returnDefaults(){
            if(egPerfUtil!=null)
                  egPerfUtil.stop();
            egPerfUtil=null;
            if(ddUtil!=null)
                  ddUtil.stop();
            ddUtil=null;
            
            egPerfUtil=new EgJNIUtil();
            ddUtil=new EgJNIUtil();
            if(isPerfmon && nbtName != null) {
            	EgJNIUtil.isHostAvailable(nbtName);
            }
            doesTotalExist = false;
    }

    /**
     * Drops the per-cycle results; instPrev is kept, so the next cycle still compares against the
     * last instance set.
     */
    public void freeTest() {
    	activeTransMap = new Hashtable();
    	instCurr = new ArrayList();
    	ddResults= null;
    }

    public void computeMeasures(Hashtable aHT) {
    	debugComputeMeasures(aHT, false);
    }
	
    /**
     * Runs one collection cycle: the perfmon branch discovers instances and reads counters, the
     * else branch queries SQL Server; every exit path either adds measures or returns with none.
     */
    public void debugComputeMeasures(Hashtable aHT, boolean debugMode) {
            ArrayList values; 
            
            boolean discover = false;
            double values1[][] = null; 
            if(usePerfmon) {
            	// Rebuilt every cycle so only instances read in this cycle appear in the map.
            	activeTransMap = new Hashtable();
	            // Until the fallback object has been found, realobj is recomputed from the
	            // instance name each cycle, undoing a change made by an earlier failed cycle.
	            if(discovered!=true) {
	            	  if(!instanceName.equalsIgnoreCase("default") && !instanceName.equalsIgnoreCase("none")) {
	                	realobj = EgLangInfo.getPerfmonObject(firstobj)+instanceName+ EgLangInfo.getPerfmonObject(restobj);
	                  } else {
	                  realobj = obj;
	                  }
	            }
	            // Remote reads need the NetBIOS name; without it the cycle records an error and
	            // resets the readers.
	            if(isPerfmon){
	                  checkNbt();
	                  if (nbtName == null) {
	                      errorMsg = "MsSqlDatabaseTest: Failed to get the NETBios name for  "+targetHost;
	                      setErrorMessage(errorMsg);
	                      returnDefaults();
	                      return;
	                   }
	                  if(egPerfUtil==null) {
	                	  EgJNIUtil.isHostAvailable(nbtName);
	                     egPerfUtil=new EgJNIUtil();
	                     ddUtil=new EgJNIUtil();
	                  }
	            } else if (!meAgentless) {
	            	if(egPerfUtil==null) {
	                	 egPerfUtil=new EgJNIUtil();
	                } 
	                 if(ddUtil==null) {
	                	 ddUtil=new EgJNIUtil();
	                 }
	            }
	            // Per-instance mode never reads the _Total row alone, so it always goes through
	            // discovery.
	            if(reportIndividuals) {
	            	doesTotalExist = false;
	            }
	            // Discovery runs when per-instance rows are wanted or no _Total is known; the
	            // discover flag keeps it from running a second time further down.
	            if(reportIndividuals || !doesTotalExist){
	            	if(isPerfmon){
	      				  discoverInstances(nbtName);
	      			}else if (!meAgentless) {
	      				  discoverInstances();
	      			}
	                  discover = true;
	            } 
	            
	            // Aggregate mode with a _Total instance: one row of seven counters is read for
	            // _Total.
	            if(!reportIndividuals ) {
	            	if (doesTotalExist) {
	            		
	    				if(isPerfmon){
	    					values1=egPerfUtil.getCounterValue(realobj,instances, counters, nbtName,"perfmon");
	    				} else if (!meAgentless) {
	    					values1=egPerfUtil.getCounterValue(realobj,instances, counters);
	    				}
	    				if(values1 == null) { 
	    		            returnDefaults();
	    		            return;
	    		        }
	    		         values = new ArrayList();
	    		         // checkLength turns any value at or above 999999999999999 into -5 before
	    		         // the negative check below.
	    		         values1[0][0] = checkLength(values1[0][0]);
	    		         values1[0][1] = checkLength(values1[0][1]);
	    		         values1[0][2] = checkLength(values1[0][2]);
	    		         values1[0][3] = checkLength(values1[0][3]);
	    		         values1[0][4] = checkLength(values1[0][4]);
	    		         values1[0][5] = checkLength(values1[0][5]);
	    		         values1[0][6] = checkLength(values1[0][6]);
	    		         // Negative readings become defValue; position 6 is handled later and only
	    		         // when a seventh measure is configured.
	    		         if(values1[0][0]<0){
	    		                values1[0][0]=defValue;
	    		         }
	    		         if(values1[0][1]<0){
	    		                values1[0][1]=defValue;
	    		         }
	    		         if(values1[0][2]<0){
	    		                values1[0][2]=defValue;
	    		         }
	    		         if(values1[0][3]<0){
	    		                values1[0][3]=defValue;
	    		         }
	    		         if(values1[0][4]<0){
	    		                values1[0][4]=defValue;
	    		         }else if(values1[0][4]>0){ 					//Dataspace size
	    		                values1[0][4]=values1[0][4]/1024;
	    		         }
	    		         if(values1[0][5]<0){
	    		                values1[0][5]=defValue;
	    		         }
	    		         // A separate, temporary reader is used for the per-instance Active
	    		         // Transactions read and stopped right after.
	    		         EgJNIUtil eUtil = new EgJNIUtil();
	    		         String[] instArr = null;
	    		          
	    		         // Local mode rediscovers instances directly; agentless perfmon uses PDH
	    		         // discovery against targetHost.
	    		         if (!meAgentless) {
	    		        	 instArr = EgJNIUtil.discoverInstances(realobj) ;
						 } else if (isPerfmon) {
							 instArr = EgJNIUtil.discoverPdhInstancesWithTotal(realobj, targetHost);
						 }
	    		         if (instArr != null && instArr.length > 0) {
	    		        	 	double newvValues[][] = null;
	    		        	    if(isPerfmon){
	  	                          newvValues=eUtil.getCounterValue(realobj,instArr, buggyCounter, nbtName,"perfmon");
	  	                    } else if (!meAgentless) {
	  	                    	newvValues=eUtil.getCounterValue(realobj,instArr, buggyCounter);
	  	                    } 
	  	                    // Sums Active Transactions over the non-_Total instances with a value
	  	                    // of 0 or more; for db1=3, db2=-1, _Total=7 the sum is 3, only db1
	  	                    // enters the map, and 3 replaces the _Total reading. If no instance
	  	                    // qualifies, the _Total value is kept.
	  	                    if(newvValues != null) {
	  	                    	double sumActive = 0;
	  	                    	boolean isnewActiveTrans = false;
	  	                    	String totalInstance = EgLangInfo.getPerfmonInstance("_Total");
	  	                    	for(int i = 0; i < instArr.length; i++ ) {
	  	                    		if (!instArr[i].equalsIgnoreCase(totalInstance) && newvValues[i][0]>=0) {
	  	                    			isnewActiveTrans = true;
	  	                    			sumActive = sumActive + newvValues[i][0];
	  	                    			activeTransMap.put(instArr[i], new Double(newvValues[i][0]));
	  	                    		}
	  	                    	}
	  	                    	 if(isnewActiveTrans) {
	  	                    		 values1[0][0] = sumActive;
	  	                    	 }
		    		        	  
	  	                    }
	    		         }
	    		         eUtil.stop();
						 eUtil = null;
	    		         // The length check is repeated because the summed Active Transactions
	    		         // value may now exceed the limit.
	    		         values1[0][0] = checkLength(values1[0][0]);
	    		         values1[0][1] = checkLength(values1[0][1]);
	    		         values1[0][2] = checkLength(values1[0][2]);
	    		         values1[0][3] = checkLength(values1[0][3]);
	    		         values1[0][4] = checkLength(values1[0][4]);
	    		         values1[0][5] = checkLength(values1[0][5]);
	    		         values1[0][6] = checkLength(values1[0][6]);
	    		         values.add(new Double(values1[0][0]));
	    		         values.add(new Double(values1[0][1]));
	    		         values.add(new Double(values1[0][2]));
	    		         // A Repl. Pending Xacts value at or above Integer.MAX_VALUE is reported
	    		         // as -5.
	    		         if(values1[0][3]>=Integer.MAX_VALUE) {
	    		        	 values1[0][3] = -5;
	    		         }
	    		         values.add(new Double(values1[0][3]));
	    		         values.add(new Double(values1[0][4]));
	    		         values.add(new Double(values1[0][5]));
	    		         // The seventh measure is added only when measureCount exceeds 6, with
	    		         // negatives replaced by defValue.
	    		         if(measureCount > 6) {
	    		        	 if(values1[0][6]<0){
		    		                values1[0][6]=defValue;
		    		         }
	    		        	 values.add(new Double(values1[0][6]));
	    		         }
	    		         // The aggregate row is recorded, the second reading runs, and the cycle
	    		         // ends here.
	    		         addNewMeasure(values);
	    		         runDD();
	    		         return;
	            	} 
	            }
	            // Discovery is only repeated here if it was not already done above in this cycle.
	            if(!discover){
	            	   if(isPerfmon) {
						  discoverInstances(nbtName);
					   } else if (!meAgentless) {
					      discoverInstances();
					   }
	            }
	            // With no instances, aggregate mode resets the readers and both instance snapshots
	            // are cleared so the next discovery counts as a change.
	            if(ins1==null || (ins1.length == 0)) {
	                  if(!reportIndividuals){
	                        returnDefaults();
	                  }
	                  instCurr = new ArrayList();
	                  instPrev = new ArrayList();
	                  return;
	          	}
	            // instCurr is refilled only when the discovered list has no _Total; otherwise it
	            // stays empty for this cycle.
	            instCurr = new ArrayList();
	            if (!doesTotalExist) {
	            	if(ins1 != null && ins1.length > 0 ) {
	            		for (int i = 0; i<ins1.length; i++) {
	            			instCurr.add(ins1[i]);
	            		}
	            	}
	            }
	            // The two containsAll checks compare the sets regardless of order, so a reordered
	            // list is not a change; on any difference both readers are recreated and the new
	            // set becomes instPrev.
	            if(!instPrev.containsAll(instCurr) || !instCurr.containsAll(instPrev)){
	                  if(egPerfUtil!=null){
	                        egPerfUtil.stop();
	                  }
	                  if(ddUtil!=null){
	                        ddUtil.stop();
	                  }
	                  egPerfUtil=new EgJNIUtil();
	                  ddUtil=new EgJNIUtil();
	                  if(isPerfmon){
	                    EgJNIUtil.isHostAvailable(nbtName);
	                  }
	                  instPrev =  (ArrayList)instCurr.clone();
	          	}
	            // Reads all seven counters for every discovered instance; row i of values1 belongs
	            // to ins1[i].
	            if(isPerfmon){
	        	  values1=egPerfUtil.getCounterValue(realobj,ins1,counters,nbtName,"perfmon");  
	            }else if (!meAgentless){
	            	values1=egPerfUtil.getCounterValue(realobj,ins1,counters);
	            }
	         
	            if(values1 == null) {
	            	if(!reportIndividuals) {
	            		 returnDefaults();
	            	}
	            	return;
	            }
	            String totalInstance = EgLangInfo.getPerfmonInstance("_Total");
			         // Aggregate mode without _Total: each measure is the sum over non-_Total
			         // instances of positive values only, for example Transactions/sec of 0, 4.5
			         // and 2 gives 6.5; positive Active Transactions values are also stored per
			         // instance.
			         if(!reportIndividuals){
			               double total[] = new double[measureCount];
			               for (int j=0;j<total.length;j++){
			              total[j]=0;
		                   for(int i=0; i< ins1.length; i++) {  
		                	   if (!(ins1[i].equalsIgnoreCase(totalInstance)) && !(values1[i][j] <= 0)) {
		                	         if(j==0) {
		                                activeTransMap.put(ins1[i], new Double(values1[i][j]));
		                             }
		                	         total[j]=total[j]+values1[i][j];
		                	   }
		                   }
		             }
			         values = new ArrayList();
			               
			                  total[0] = checkLength(total[0]);
			                  total[1] = checkLength(total[1]);
			                  total[2] = checkLength(total[2]);
			                  total[3] = checkLength(total[3]);
			                  total[4] = checkLength(total[4]);
			                  total[5] = checkLength(total[5]);
			                  if(measureCount > 6) {
			                         total[6] = checkLength(total[6]);
			                  }
			                  // This is an else-if chain, so at most one adjustment is made: a
			                  // positive total[4] is converted to MB only when totals 0 to 3 are
			                  // all non-negative.
			                  if(total[0]<0){
			                         total[0]=defValue;
			                  }else if(total[1]<0){
			                         total[1]=defValue;
			                  }else if(total[2]<0){
			                         total[2]=defValue;
			                  }else if(total[3]<0){
			                         total[3]=defValue;
			                  }else if(total[4]<0){ 					
			                         total[4]=defValue;
			                  }else if(total[4]>0){ 
			                         total[4]=total[4]/1024;
			                  }else if(total[5]<0){
			                         total[5]=defValue;
			                  }
			                  
			                  values.add(new Double(total[0]));
			                  values.add(new Double(total[1]));
			                  values.add(new Double(total[2]));
			                  if(total[3]>=Integer.MAX_VALUE) {
			    		        	 total[3] = -5;
			    		          }
			                  values.add(new Double(total[3]));
			                  values.add(new Double(total[4]));
			                  values.add(new Double(total[5]));
			                  if(measureCount > 6) {
			    		        	 if(total[6]<0){
			    		                total[6]=defValue;
			    		          }
			    		        	 values.add(new Double(total[6]));
			    		          }
			                  addNewMeasure(values);
			                  runDD();  
			                  return;
			           }
			           // Per-instance mode: each non-_Total instance gets its own row, with
			           // negatives as -5, data file size in MB and Repl. Pending Xacts capped.
			           for(int i=0; i< ins1.length; i++){
			                  if (!(ins1[i].equalsIgnoreCase(totalInstance))) {
			                         values = new ArrayList();
			                         for(int j=0;j<measureCount;j++){
			                         	values1[i][j] = checkLength(values1[i][j]);
			                                if(values1[i][j]<0){
			                                       values1[i][j]=-5;
			                                }
			                                if(j==4 && values1[i][j]>0) {
			                                	values1[i][j]=values1[i][j]/1024;
			                                }
			                                if(j==3 &&values1[i][j]>=Integer.MAX_VALUE) {
			                                	values1[i][j] = -5;
			                                 }
			                                values.add(new Double(values1[i][j]));
			                          }
			                         addNewMeasure(ins1[i],values);
			                  }
			           }      
	            }else {
	    	            // The version check repeats each cycle until it returns rows; an empty or
	    	            // null result ends the cycle without marking the check as done. A first
	    	            // value of "1" marks the server as supported.
	    	            if(!validCheckDone) {
	             			ArrayList list = ConnectionManager.checkVersion( entity, targetHost, useoption, infoProperties, debug, timeoutSecs);
	             			if(list != null && list.size() > 0) {
	             				validCheckDone = true;
	             				String str = (String)list.get(0);
	                 			if(str.equalsIgnoreCase("1")) {
	                 			isvalidTest = true;
	                	 		}
	             			} else {
	             				return;
	             			}
	              		}
	             		// On an unsupported server every cycle returns here, logging the message
	             		// once and setting isNewDynamicInfoTest.
	             		if(!isvalidTest) {
	             			if(!isMessageLogged) {
	             				isMessageLogged = true;
	             			logToErrorFile("Info :"," MsSqlDatabaseTest support from MsSql server 2005 onwards ", targetHost);
	             			}
	             			isNewDynamicInfoTest = true;
	                 		return;
	             		}
	    	    		Statement st = null;
	    	    		ResultSet rs = null;
	    	    		// A new connection is opened each cycle and closed both after reading and
	    	    		// in the finally block.
	    	    		connection = ConnectionManager.getConnection(entity, targetHost, useoption,infoProperties, debug, timeoutSecs);
	    	    		if(connection == null ) {
	    	    			logToErrorFile("ERROR:",entity," connection is null for targetHost :"+targetHost+" reportingName :"+ reportingName+ " Port :"+portNo+" Instance : "+instance);
	    	    			return ;
	    	    		}
	    	    		try {
	    	    			st = connection.createStatement();
	    	    		}catch(Exception e) {
		    	    		logToErrorFile("ERROR:",entity +" Failed to Create Statement targetHost :"+targetHost+" reportingName :"+ reportingName+ " Port :"+portNo+" Instance : "+instance,e.toString());
		    	    		closeStmt(st);
			      		    closeConn(connection); 
	    	    			e.printStackTrace();
		    	    		return;
	    	    		}
	    	    		
	    	    		// check for Azure db
	        	   		if(isCloudAzureDbCheck) {
	        	   			// For an Azure version string, the first counter row's object_name is
	        	   			// parsed for the text between $ and :, which becomes
	        	   			// cloudInstanceName; the check is not repeated once a non-empty
	        	   			// version string was seen.
	        	   			HashMap map = ConnectionManager.getVersion(entity, targetHost, useoption, infoProperties, debug, reportingName, portNo, instance, timeoutSecs);
	        	   			if(map != null && map.size() > 0 && map.containsKey("versionString")) {
	                 			
	                 			String versionStr = (String)map.get("versionString");
	                 			if(versionStr != null && versionStr.trim().length() > 0) {
	                 				if(versionStr.toUpperCase().indexOf("AZURE") > -1) {
	                 	        		String query1 = "select top 1 * from sys.dm_os_performance_counters";                	        		
	                 	        		try {
	                 	        			rs = st.executeQuery(query1);
			                 	        	while(rs.next()) {
			                 	        	String objectname = rs.getString(1);      	        		
			                 	        		cloudInstanceName = findInstance(objectname);      	        		
			                 	        	}
			                 	        	closeRs(rs);	                	        	
	                 	        		} catch(SQLException se) {
	                 	        			se.printStackTrace();
	                 	        		}
	                 	        		isCloudAzureDb = true;
	                 				}
	                 				isCloudAzureDbCheck = false;
	                 			}
	        	   			}
	        	   		} 
	    	    		String query = "";
	    	    		// Both the named-instance object and the default object are requested; the
	    	    		// instance name is passed through escapeSql before being placed in the
	    	    		// literal.
	    	    		if (isCloudAzureDb) {
	    	    			query = "select object_name,counter_name,instance_name,cntr_value from sys.dm_os_performance_counters where counter_name in ('Active Transactions','Transactions/sec','Repl. Trans. Rate','Repl. Pending Xacts','Data File(s) Size (KB)','Log Flush Waits/sec','Write Transactions/sec') and object_name in ('MSSQL$"+escapeSql(cloudInstanceName)+ ":Databases','SQLServer:Databases')";
	    	    		} else {
	    	    			query = "select object_name,counter_name,instance_name,cntr_value from sys.dm_os_performance_counters where counter_name in ('Active Transactions','Transactions/sec','Repl. Trans. Rate','Repl. Pending Xacts','Data File(s) Size (KB)','Log Flush Waits/sec','Write Transactions/sec') and object_name in ('MSSQL$"+escapeSql(instance)+ ":Databases','SQLServer:Databases')";
	    	    		}
	    	    		
	    	    		try {
	    	    			rs = st.executeQuery(query);
	    	    			Hashtable tmpHash = new Hashtable();
	    	    			String counterName = "";
	    	    			String instanceCName = "";
    	        		// Rows are grouped by instance_name into seven slots that start at -5,
    	        		// using the same positions as counters; rows with the same instance name
    	        		// from both objects share one list and the later row's value wins.
    	        		while(rs.next()) {	
    	        			counterName = rs.getString(2).trim();
    	        			instanceCName = rs.getString(3).trim(); 
    	        			ArrayList list = (ArrayList)tmpHash.get(instanceCName);
    	        			if(list == null) {
    	        				list = new ArrayList();
    	        				list.add(new Double(-5));
                            	list.add(new Double(-5));
    	        				list.add(new Double(-5));
                            	list.add(new Double(-5));
    	        				list.add(new Double(-5));
                            	list.add(new Double(-5));
                            	list.add(new Double(-5));
                            	if(counterName.equalsIgnoreCase("Active Transactions")) {
    	        					double cValue = checkLength(rs.getDouble(4));
    	        					list.set(0, new Double(cValue));
    	        				} else if(counterName.equalsIgnoreCase("Transactions/sec")) {
    	        					double cValue = checkLength(rs.getDouble(4));
    	        					list.set(1, new Double(cValue));
    	        				} else if(counterName.equalsIgnoreCase("Repl. Trans. Rate")) {
    	        					double cValue = checkLength(rs.getDouble(4));
    	        					list.set(2, new Double(cValue));
    	        				} else if(counterName.equalsIgnoreCase("Repl. Pending Xacts")) {
    	        					double cValue = checkLength(rs.getDouble(4));
    	        					list.set(3, new Double(cValue));
    	        				} else if(counterName.equalsIgnoreCase("Data File(s) Size (KB)")) {
    	        					double cValue = checkLength(rs.getDouble(4));
    	        					if(cValue > 0) {
			                			cValue= cValue / 1024;
    	        					}
    	        					list.set(4, new Double(cValue));
    	        				} else if(counterName.equalsIgnoreCase("Log Flush Waits/sec")) {
    	        					double cValue = checkLength(rs.getDouble(4));
    	        					list.set(5, new Double(cValue));
    	        				} else if(counterName.equalsIgnoreCase("Write Transactions/sec")) {
    	        					double cValue = checkLength(rs.getDouble(4));
    	        					list.set(6, new Double(cValue));
    	        				}
    	        				tmpHash.put(instanceCName, list);
    	        			} else {
    	        				if(counterName.equalsIgnoreCase("Active Transactions")) {
    	        					double cValue = checkLength(rs.getDouble(4));
    	        					list.set(0, new Double(cValue));
    	        				} else if(counterName.equalsIgnoreCase("Transactions/sec")) {
    	        					double cValue = checkLength(rs.getDouble(4));
    	        					list.set(1, new Double(cValue));
    	        				} else if(counterName.equalsIgnoreCase("Repl. Trans. Rate")) {
    	        					double cValue = checkLength(rs.getDouble(4));
    	        					list.set(2, new Double(cValue));
    	        				} else if(counterName.equalsIgnoreCase("Repl. Pending Xacts")) {
    	        					double cValue = checkLength(rs.getDouble(4));
    	        					list.set(3, new Double(cValue));
    	        				} else if(counterName.equalsIgnoreCase("Data File(s) Size (KB)")) {
    	        					double cValue = checkLength(rs.getDouble(4));
    	        					if(cValue > 0) {
			                			cValue= cValue / 1024;
    	        					}
    	        					list.set(4, new Double(cValue));
    	        				} else if(counterName.equalsIgnoreCase("Log Flush Waits/sec")) {
    	        					double cValue = checkLength(rs.getDouble(4));
    	        					list.set(5, new Double(cValue));
    	        				} else if(counterName.equalsIgnoreCase("Write Transactions/sec")) {
    	        					double cValue = checkLength(rs.getDouble(4));
    	        					list.set(6, new Double(cValue));
    	        				}
    	        				tmpHash.put(instanceCName, list);
    	        			}
    	        		}
    	        		// Closing here and again in finally is harmless because the close helpers
    	        		// check for null and swallow errors.
    	        		closeRs(rs);
						closeStmt(st);
						closeConn(connection);
						//Iterate the hash map
						if(tmpHash != null) {
							Enumeration enu = tmpHash.keys();
							while(enu.hasMoreElements()) {
								String name = (String)enu.nextElement();
								// Aggregate mode keeps only the literal "_Total" key; per-instance
								// mode keeps every other key.
								if((!reportIndividuals && name.equalsIgnoreCase("_Total")) || (reportIndividuals && !name.equalsIgnoreCase("_Total"))){
									 // On the first cycle prevHash is empty, so every selected
									 // name is reported as all -5; later, a name absent from the
									 // previous snapshot is not reported for that cycle.
									 if( (prevHash  != null) && (prevHash.size() > 0)) {
											ArrayList prevList = (ArrayList)prevHash.get(name);
											ArrayList crrentList = (ArrayList)tmpHash.get(name);
											if ((prevList != null) && (crrentList != null)) {
												double ccvalue2 = (Double)crrentList.get(1);
												double ccvalue3 = (Double)crrentList.get(2);
												double ccvalue6 = (Double)crrentList.get(5);
												double ccvalue7 = (Double)crrentList.get(6);
												
												double pcvalue2 = (Double)prevList.get(1);
												double pcvalue3 = (Double)prevList.get(2);
												double pcvalue6 = (Double)prevList.get(5);
												double pcvalue7 = (Double)prevList.get(6);
												
												double returnValue2 = 0.0;
												
												double returnValue3 = 0.0;
												
												double returnValue6 = 0.0;
												
												double returnValue7 = 0.0;
												  
												// Positions 1, 2, 5 and 6 are reported as rates of
												// change; positions 0, 3 and 4 are reported as read.
												returnValue2 = getDiff( ccvalue2,  pcvalue2);
												 
												returnValue3 = getDiff( ccvalue3,  pcvalue3);
												
												returnValue6 = getDiff( ccvalue6,  pcvalue6);
												
												returnValue7 = getDiff( ccvalue7,  pcvalue7);
												
												  
												double activeTrans =(Double) crrentList.get(0);
												double replPendingXact = (Double) crrentList.get(3);
												double dataFileSize = (Double) crrentList.get(4);
												
												if(replPendingXact >= Integer.MAX_VALUE) {
													replPendingXact = -5;
												}
												if(returnValue2 < 0) {
													returnValue2 = -5;
												}
												if(returnValue3 < 0) {
													returnValue3 = -5;
												}
												
												if(returnValue6 < 0) {
													returnValue6 = -5 ;
												}
												if(returnValue7 < 0) {
													returnValue7 = -5 ;
												}
												if(activeTrans < 0) {
													activeTrans = -5 ;
												}
												
												if(dataFileSize < 0) {
													dataFileSize = -5 ;
												}
												
												ArrayList valuesList = new ArrayList();
												valuesList.add(new Double(activeTrans));
												valuesList.add(new Double(returnValue2));
												valuesList.add(new Double(returnValue3));
												valuesList.add(new Double(replPendingXact));
												valuesList.add(new Double(dataFileSize));
												valuesList.add(new Double(returnValue6));
												if(measureCount > 6) {
													valuesList.add(new Double(returnValue7));
												}
												if(reportIndividuals) {
													addNewMeasure(name,valuesList);
												} else {
													addNewMeasure(valuesList);
												}
							                   
						                 	
			                 				} 
									} else {
										 ArrayList valuesList = new ArrayList();
										 valuesList.add(new Double(-5));
										 valuesList.add(new Double(-5));
										 valuesList.add(new Double(-5));
										 valuesList.add(new Double(-5));
										 valuesList.add(new Double(-5));
										 valuesList.add(new Double(-5));
										 if(measureCount > 6) {
											 valuesList.add(new Double(-5));
										 }
										// set -5 to all
										 if(reportIndividuals) {
												addNewMeasure(name,valuesList);
											} else {
												addNewMeasure(valuesList);
											}
									}
									
								} 
							}
						}
						// This cycle's rows become the baseline for the next cycle's rates; after
						// an exception the old baseline is kept.
						prevHash = (Hashtable) tmpHash.clone();
						
	    	    		}catch(Exception e) {
		    	    		logToErrorFile("Error :",entity +" computeMeasures targetHost :"+targetHost+" reportingName :"+ reportingName+ " Port :"+portNo+" Instance : "+instance,e.toString());
		    	    		e.printStackTrace();
		    	    		return;
	    	    		}  finally {
			      			closeRs(rs);
			      			closeStmt(st);
			      			closeConn(connection); 
			      		}
	    	    		
	            }
	      }

// doubles single quotes so the value can sit inside a SQL string literal
private String escapeSql(String value) {
	// A null value is returned as null.
	if(value == null) {
		return null;
	}
	return value.replace("'", "''");
}

/**
 * Extracts the instance part of an object name, for example "MSSQL$PROD:Databases" gives "PROD"; a
 * name without $ gives an empty string, and null or blank input is returned unchanged.
 */
private String findInstance(String objectname) {
	if(objectname != null && objectname.trim().length() > 0) {
		if (objectname.indexOf("$") > -1) {
			objectname = objectname.substring(objectname.indexOf("$")+1, objectname.indexOf(":")).trim();
		} else{ // if $ is not present
			objectname = "";
		}
		
	}
	return objectname;
}

/**
 * Returns the increase per elapsed unit, for example current 1500, previous 900 and
 * timeSinceLastTest 60 give 10. A negative previous value or a current value below the previous
 * one gives -5, and a non-positive elapsed time leaves the raw difference.
 */
private double getDiff(double ccvalue2, double pcvalue2) {
	double returnValue = -5;
	 
	if(pcvalue2 >= 0 && ccvalue2 >= pcvalue2 ) {
		returnValue=ccvalue2 - pcvalue2;
		if(timeSinceLastTest > 0)
		returnValue=returnValue/(timeSinceLastTest);
		if(returnValue < 0) {
			returnValue = -5;
		}
	}
	return returnValue;
}

/**
 * Values at or above 999999999999999 are treated as invalid and replaced by -5; everything else
 * passes through unchanged.
 */
private double checkLength(double num){
        if(num>=999999999999999d) {
               return -5;
        }else
                return num;
              
}

	/**
	 * Stops both counter readers and drops them, so the next cycle creates new ones.
	 */
	public void stopTest() {
         if(egPerfUtil!=null) 
                egPerfUtil.stop();
         egPerfUtil=null;
         if(ddUtil!=null) 
             ddUtil.stop();
         ddUtil=null;
	}
	
	/**
	 * Close errors on the result set are ignored so cleanup can continue with the statement and
	 * connection.
	 */
	private void closeRs(ResultSet rs) {
	      if(rs != null) {
	        try {
	          rs.close();
	          rs= null;
	        }catch(Exception e) {
	                
	        }
	      }
	}
	private void closeStmt(Statement st) {
		      if(st != null) {
		        try {
		          st.close();
		          st= null;
		        } catch(Exception e) {
		        	e.printStackTrace();
		        } catch(Throwable th) {
		        	th.printStackTrace();
		        }
		      }
	}
	private void closeConn(Connection conn) {
		  if(conn != null) {
			        try {
			          conn.close();
			          conn= null;
			        } catch(Exception e) {
			        	e.printStackTrace();
			        } catch(Throwable e) {
			        	e.printStackTrace();
			        }
		      }
	}
		

}
