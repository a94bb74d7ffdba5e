/*
 * Collects, for a SQL Server instance, the up or down state of each Windows cluster member and,
 * for members that host availability group replicas, whether each replica is primary and whether
 * that role changed since the last run. The constructor normalises the parameters, prepares the
 * connection options through ConnectionManager and builds the replica query. Each computeMeasures
 * call then checks the server version, then whether AlwaysOn is enabled, each check done once per
 * object. It then joins two queries on the upper-cased server name and reports the results through
 * addNewMeasure. It keeps the run's table in prevHash so the next run can compute the change
 * value.
 */
package unnamed;

import com.eg.IPV6Helper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

//####################################  Test Description ####################################
//Application :MsSqlAlsMmbStatTest
//Extends : GenericTest
//Details : For Extracting Some essential Information About Always On Status for member 
//#########################################################################################

public class MsSqlAlsMmbStatTest extends GenericTest
{
    /**
     * Each reported list holds up to three values: the cluster node status, the primary-role value
     * and a change or placeholder value.
     */
    private static final int i_measureCount = 3; //Count of actual measures to procedure
    private String user      = new String ("");
    private String passwd    = new String ("");
    private String instance  = new String ("");  // instance name
    private String domain    = new String ("");  // if MsSql is configured on domain, it should be provided
    private String ssl       =  "false";  // To check connection over ssl
    private boolean isNTLMv2 =  false;    // check for NTLMv2 authentication
    public String useoption  =  "";       // Decides which driver to use

    private Properties infoProperties;

    /**
     * Static, so it is shared by every instance in the JVM and loaded from EgTesterInfo only while
     * it is still empty; sync0 is the shared lock object that guards that load.
     */
    private static String fieldSep = new String ("");
    private static String sync0 = new String ("x");
    /**
     * Result of the one-time version check: validCheckDone turns true once a version has been
     * read, and isMessageLogged keeps the unsupported-version message to a single log entry.
     */
    private boolean isvalidTest = false;
    private boolean validCheckDone = false;
    private boolean isMessageLogged = false;
    
    /**
     * The same one-time pattern for the AlwaysOn check: result, done flag and single-log flag.
     */
    private boolean isAlwysOnValidTest = false;
    private boolean alwysOnCheckDone = false;
    private boolean isAlwysOnMsgLogged = false;
    
    private boolean isFirstTime = true;  // flag to check for the first time
    /**
     * Measures from the previous successful run, keyed by measure name; computeMeasures compares
     * against it to derive the change value.
     */
    private Hashtable prevHash = new Hashtable ();
    private String primaryServQuery = "";
    /**
     * Used only if the timeout parameter cannot be parsed; a missing parameter gives 10 instead.
     */
    private int timeoutSecs = 120;
    
    //==============================================
    // Constructor Method
    //==============================================
    public MsSqlAlsMmbStatTest (String[] argv)
    {
    	super(argv);
        setMeasureCount(i_measureCount);
        isNewDynamicInfoTest = true;
        user          = getValueForParam ("user");
        passwd        = getValueForParam ("password");
        instance      = getValueForParam ("instance");
        domain        = getValueForParam ("domain");
        ssl           = getValueForParam ("ssl");
        
        // The literal values "NULL" and "none", in any case, count the same as a missing value and
        // become empty strings.
        if (user       == null || user.equalsIgnoreCase ("NULL") || user.equalsIgnoreCase ("none"))       {user = "";}
        if (passwd     == null || passwd.equalsIgnoreCase ("NULL") || passwd.equalsIgnoreCase ("none")) {passwd = "";}
        if (instance   == null || instance.equalsIgnoreCase ("NULL") || instance.equalsIgnoreCase ("none"))           {instance = "";}
        if (domain     == null || domain.equalsIgnoreCase ("NULL") || domain.equalsIgnoreCase ("none")) {domain = "";}

        // The outer test skips the lock once the separator is loaded; the inner test stops a
        // thread that waited on the lock from loading it a second time.
        if ( fieldSep.length () == 0 )
        {
            synchronized ( sync0 )
            {
                if ( fieldSep.length () == 0 )
                {
                    EgTesterInfo egObj = new EgTesterInfo ("agent");
                    fieldSep = egObj.getDDSeparator1 ();
                }
            }
        }
        String isntlmv2 = getValueForParam ("isntlmv2");
        // True, yes or y, in any case and with surrounding spaces, turns NTLMv2 on; anything else,
        // including a missing value, turns it off.
        if ((isntlmv2!= null) && ((isntlmv2.trim().equalsIgnoreCase ("true")) ||(isntlmv2.trim().equalsIgnoreCase ("yes")) || (isntlmv2.trim().equalsIgnoreCase ("y") )))
        {
            isNTLMv2 = true;
        }
        else
        {
            isNTLMv2 = false;
        }

        // Only y and yes are rewritten to "true"; any other value, "true" included, is passed to
        // the connection as given.
        if ((ssl!= null) && ((ssl.trim().equalsIgnoreCase ("y")) ||(ssl.trim().equalsIgnoreCase ("yes")) ))
        {
            ssl = "true";
        }
        
        String timeout = getValueForParam ("timeout(seconds)");
        // Missing value gives 10 seconds; a value that is not a whole number, such as "abc", drops
        // to the catch and gives 120.
        if (timeout == null || timeout.equalsIgnoreCase ("NULL") || timeout.equalsIgnoreCase ("none")) {timeout = "10";}
        try
        {
            timeoutSecs = Integer.parseInt (timeout);
        } catch (Exception e)
        {
            timeoutSecs = 120;
        }
        
        // The host is normalised before it is used for the connection probe and for every later
        // connection.
        targetHost = com.eg.IPV6Helper.getValidIPAddress (targetHost );
        //Get useoption to be used for establishing connection to the target
        useoption = ConnectionManager.establishConnection (entity, targetHost, user, passwd, instance, "master", portNo, ssl, isNTLMv2, domain, debug, timeoutSecs);
        //Connection properties for the target
        infoProperties = ConnectionManager.getProperties (user, passwd, domain, isNTLMv2);
        /***********************
         * query to get primary info
         */
        StringBuffer primSerbff = new StringBuffer ();
        // Pairs each replica with its current role and upper-cased group name; computeMeasures
        // reads columns 2 to 4 (server name, role, group).
        primSerbff.append ("select  ar.replica_id, ar.replica_server_name, ars.role_desc, ");
        primSerbff.append ("upper(ag.name)  group_name from sys.availability_replicas ar inner join ");
        primSerbff.append ("sys.dm_hadr_availability_replica_states ars on ar.replica_id=ars.replica_id inner join ");
        primSerbff.append ("sys.availability_groups ag on ar.group_id=ag.group_id");
        primaryServQuery =  primSerbff.toString();
        
    }


	/**
	 * Runs one collection cycle: one-time version and AlwaysOn gates, then cluster members, then
	 * replica roles. It builds measures keyed as member type/server:group or member type/member
	 * name and reports them through addNewMeasure. It opens a fresh connection each call and
	 * closes it before returning on every path after the statement is made.
	 */
	public void computeMeasures (Hashtable measureTable)
    {
        // Measures collected in this run
        Hashtable hash = new Hashtable ();
        
        Connection objCnn = null; // Connection Object
        Statement objSt  = null; // Statement Object
        ResultSet rs  = null; // Resultset Object
        
        /**************
		 * checking if it is valid testObj(for Ms sql version should g.t 10)
		 */
		if(!validCheckDone) {
		
			/**************
	 		* Getting version
	 		*/
			HashMap vMap = ConnectionManager.getVersion(entity, targetHost, useoption, infoProperties, debug, reportingName, portNo, instance, timeoutSecs);
			System.out.println("from[ConnectionManager]--versionMap :"+vMap);
	    
			// Returning here leaves validCheckDone false, so the version is fetched again on the
			// next run.
			if(vMap == null || vMap.size() ==0 || !vMap.containsKey("productSeries")) {
				return;
			}
			String productseries = (String)vMap.get("productSeries");
		    
			//spliting to get version
			int index =  productseries.indexOf (".");   // e.g major version and minor version
			// The major version is the text before the first dot: "11.0.2100" gives 11, which
			// passes, while "10.50.1600" gives 10, which fails.
			int majorVersion = Integer.parseInt(productseries.substring(0,index));	
			if(majorVersion >10){
				isvalidTest = true;
			}else {
				isvalidTest = false; 
			}
			validCheckDone = true;
		}
		// Because validCheckDone stays true, an unsupported server returns here on every later run
		// without connecting.
		if ( !isvalidTest )
		{
		    if (!isMessageLogged)
		    {
		    	isMessageLogged = true;
		    	logToErrorFile ("Info :", " MsSqlAlsMmbStatTest support from MsSql server 2012 onwards ", 
		    			targetHost);
		    }
		    isNewDynamicInfoTest = true;
		    return;
		}
        
          
        //-------------------------------------------------------------------------
        // Create Connection
        //-------------------------------------------------------------------------
        objCnn = ConnectionManager.getConnection (entity, targetHost, useoption, infoProperties, debug,timeoutSecs); //To establish connection to the target
        
        // Nothing has been opened yet, so there is nothing to close before returning.
        if ( objCnn == null ) // Check if connection created or not
        {
            logToErrorFile ("ERROR:", entity, " connection is null for " +
                          "targetHost :" + targetHost + " reportingName :" + reportingName
                          + " Port :"    + portNo

                          + " Instance : " + instance);

            return;
        }
        //-------------------------------------------------------------------------
        // Create Statement
        //-------------------------------------------------------------------------
        try
        {
            objSt = objCnn.createStatement ();  // Creating Statement
        }
        catch ( Exception ecs )
        {
            logToErrorFile ("ERROR:", entity + " Failed to Create Statement " +
                          "targetHost :" + targetHost + " reportingName :" + reportingName
                          + " Port :"    + portNo

                          + " Instance : " + instance, ecs.toString ());

            // The connection is closed here because the finally block further down does not cover
            // this early return.
            closeConn (objCnn);  // Closing Connection
            ecs.printStackTrace ();
            return;
        }
        
       
		double alwysOnStatus= -5.0;
        //get availability group status; will get a strings
        if ( !alwysOnCheckDone && isvalidTest)
        {
    		try
            {
    			StringBuffer hrstBuf = new StringBuffer ();
    			//Appending Database Query
    			hrstBuf.append ("SELECT CONVERT(char(20), SERVERPROPERTY('IsHadrEnabled')) IsAlwaysOnEnable,");
    			hrstBuf.append ("CONVERT(char(20), SERVERPROPERTY('HadrManagerStatus')) AlwaysOnStatus");
     			String always_on_status = "";
    			rs = objSt.executeQuery (hrstBuf.toString ());
    			while ( rs.next () )
                { 
    				always_on_status = rs.getString (1);
                    if ( (always_on_status != null) && always_on_status.length () > 0 )
                    {
                    	alwysOnStatus = stringToDouble (always_on_status);
                    }
                } 
    			rs = null;
    			alwysOnCheckDone = true;
    		
            }catch ( Exception es )
            {
                // On an exception alwysOnCheckDone stays false, so the query is retried next run,
                // and alwysOnStatus remains -5.0, which fails the gate for this run.
                logToErrorFile ("Error :", " MsSqlAlsMmbStatTest Always on availability check query ", es.toString ());
                es.printStackTrace ();
            }
            
            if (alwysOnStatus == 1.0)
            {
                isAlwysOnValidTest = true;
            }
            else
            {
                isAlwysOnValidTest = false;
            }
            // The check is marked done once the query has run, even if it returned nothing, so a
            // -5.0 result then stays in force for all later runs of this object.
        }
        
        // Closes everything itself because this return happens before the try whose finally block
        // closes the resources.
        if ( !isAlwysOnValidTest && isvalidTest )
		{
		    if (!isAlwysOnMsgLogged)
		    {
		    	isAlwysOnMsgLogged = true;
		    	logToErrorFile ("Info :", " MsSqlAlsMmbStatTest support AlwaysOn Enabled MsSql server 2012 and Above" +
		    			" versions Only ", targetHost);
		    }
		    isNewDynamicInfoTest = true;
		    closeRs (rs);
		    closeStmt (objSt);
		    closeConn (objCnn);
		    return;
		}
               
        try
        {
        	/******************
        	 * cluster_nodes measures
        	 */
        	Hashtable clustNodeTab = new Hashtable ();
        	StringBuffer bff = new StringBuffer ();
        	// One row per cluster member, giving its name, type and state.
        	bff.append ("select member_name, member_type_desc, member_state_desc from sys.dm_hadr_cluster_members");
        	rs = objSt.executeQuery (bff.toString ());
        	while (rs.next ())
			{
				String memberNam = rs.getString (1); 
				String membertyp = rs.getString (2);    //member type desc
				String memberstDesc = rs.getString (3);  //member state detail
				// Upper-casing lets the name match the upper-cased replica server names below.
				memberNam = memberNam.toUpperCase();
				double memstDesc = -5.0;
				ArrayList memDescList = new ArrayList ();
				
				// ONLINE or UP gives 1.0; any other state, such as DOWN, gives 0.0. A repeated
				// member name replaces the earlier entry.
				if (memberstDesc.equalsIgnoreCase ("ONLINE") || memberstDesc.equalsIgnoreCase ("UP"))
				{
					memstDesc = 1.0;
				}
				else
				{
					memstDesc = 0.0;
				}
				
				memDescList.add (membertyp);
				memDescList.add (new Double (memstDesc));
				clustNodeTab.put (memberNam, memDescList);
			}
        	
        	rs = null;
        	/***********End membersSection **************************/
        	/************mmbersAvilGroupsection *******************/
        	rs = objSt.executeQuery (primaryServQuery);
        
        	Hashtable avilGroup = new Hashtable ();
        	while (rs.next ())
			{
				String replica_Serv_name = rs.getString (2);
				String role = rs.getString (3);
				String availGroupName = rs.getString (4);
				String replicaservername = "";
				double rolestatus = -5.0;
				// A named instance such as "NODE1\INST2" reduces to "NODE1"; a backslash at
				// position 0 or no backslash keeps the whole trimmed name.
				int i = replica_Serv_name.indexOf ("\\");
				if (i>0)
				{
					replicaservername = replica_Serv_name.substring (0,i).trim ();
				}
				else
				{
					replicaservername = replica_Serv_name.trim ();
				}
				replicaservername = replicaservername.toUpperCase ();
				// PRIMARY gives 1.0 and any other role 0.0.
				if (role.equalsIgnoreCase ("PRIMARY"))
				{
					rolestatus=1.0;
				}
				else
				{
					rolestatus=0.0;
				}
				//only get memberName with availabilityGrup
				if(clustNodeTab != null && clustNodeTab.containsKey (replicaservername))
				{
					// Inner key such as "NODE1:AG1"; one member can collect several groups, and
					// replicas on servers that are not cluster members are dropped.
					String serverGroup = replicaservername+":"+availGroupName;
					if (avilGroup != null && avilGroup.containsKey (replicaservername))
					{
						Hashtable groupTab = (Hashtable)avilGroup.get (replicaservername);
						groupTab.put (serverGroup, new Double(rolestatus));
						avilGroup.put (replicaservername, groupTab);
					}
					else
					{
						Hashtable groupTab = new Hashtable ();
						groupTab.put (serverGroup, new Double(rolestatus));
						avilGroup.put (replicaservername, groupTab);
					}
				}

			} // ..... End Avail Group loop
        	
        	// Every cluster member yields at least one measure: one per group it hosts, or a
        	// single one if it hosts none.
        	Enumeration membNames = clustNodeTab.keys ();
        	while (membNames.hasMoreElements ())
			{
				String memberName = (String)membNames.nextElement ();
				// member belongs to one or more availability groups
				if (avilGroup.containsKey (memberName))
				{
					ArrayList clustList = (ArrayList)clustNodeTab.get (memberName);
					String memmbDesc = (String)clustList.get (0);
					double mbrNodeSt = 1.0;
					mbrNodeSt = ((Double)clustList.get (1)).doubleValue (); //cluster member node status value obtained from clustList
					Hashtable innehash = (Hashtable)avilGroup.get (memberName);
					
					Enumeration avilGroup_ens = innehash.keys ();
					while (avilGroup_ens.hasMoreElements ())
					{
						String server_group = (String)avilGroup_ens.nextElement ();
						double avlePrsvaul = ((Double) (innehash.get (server_group))).doubleValue ();
						// For example, an online member hosting the primary of AG1 gives the key
						// type/NODE1:AG1 with values [1.0, 1.0].
						String metric = memmbDesc+"/"+server_group; // member type / server:group
						ArrayList metricList = new ArrayList ();
						metricList.add (new Double (mbrNodeSt));
						metricList.add (new Double (avlePrsvaul));
						
						hash.put (metric, metricList);
					}
				}
				else    // member not in any availability group
				{
					ArrayList clustList = (ArrayList)clustNodeTab.get (memberName);
					String memmbDesc = (String)clustList.get (0);
					double mbrNodeSt = 1.0;
					mbrNodeSt = ((Double)clustList.get (1)).doubleValue ();
					// With no group there is no role to report, so both remaining values are -5.0,
					// giving for example [1.0, -5.0, -5.0].
					String nonmetric = memmbDesc + "/" + memberName; // member type / member name
					ArrayList nonmetricList = new ArrayList ();
					nonmetricList.add (new Double (mbrNodeSt));
					nonmetricList.add (new Double (-5.0));
					nonmetricList.add (new Double (-5.0));
					hash.put (nonmetric,nonmetricList);
				}
						
			}
        	
        	/**
			 * Now Compute Metrics
			 */
			//now checking for new metrics for the first time.
			if(isFirstTime) { 
				// insert all measures with status as '0' as there might be change in future
				//because of the addition of new metrics..we should be able to reset this alarm..
				Enumeration tabens = hash.keys();
				while(tabens.hasMoreElements()) {
					String measName = (String)tabens.nextElement();
					ArrayList valList = (ArrayList)hash.get(measName);
                    // On the first run, CLUSTER_NODE measures in a group get a change value of 0.0
                    // appended, because there is nothing to compare against yet.
                    if (measName.startsWith ("CLUSTER_NODE") && valList.size () == 2)
                    {
                        valList.add (new Double (0.0));
                    }  //clust_node new metric
					addNewMeasure(measName, valList);
				}
				// Cleared only after the loop finishes; an exception earlier in the try leaves it
				// true for the next run.
				isFirstTime = false;
			} else if(hash != null && hash.size()>0) { 
				//comparing for new metrics and computing the "status" metric	
				Enumeration tabens = hash.keys();
				while(tabens.hasMoreElements()) {
					String measName = (String)tabens.nextElement();
					//no previous values, so report all measures as -5
					if((prevHash==null)||(prevHash.size()<=0)) {
						ArrayList measList = new ArrayList();
						measList.add(new Double(-5.0));
						measList.add(new Double(-5.0));  //clust_node
						measList.add(new Double(-5.0)); //clust_node
						addNewMeasure(measName, measList);
						continue;
					} else {
						
						ArrayList nmeasList = (ArrayList)hash.get(measName);
						ArrayList oldList = (ArrayList)prevHash.get(measName);
						// A measure new since the last run is skipped now but kept in hash, so it
						// is compared and reported from the next run on.
						if(oldList == null) {
							continue;
						}
						if(measName.startsWith ("CLUSTER_NODE") && nmeasList.size () == 2)
						{
							double nuStat = -5.0;
							double oldStat = -5.0;
							double stat = -5.0;
							if(nmeasList.size () == 2)
							{
								nuStat = ((Double)nmeasList.get (1)).doubleValue ();
							}
							// Index 1 is the primary-role value, and a stored list has a third
							// entry only if a change value was appended. For example, previous
							// [1.0, 1.0, 0.0] and current [1.0, 0.0] give 0.0 against 1.0, so 1.0
							// is appended, giving [1.0, 0.0, 1.0].
							if(oldList.size () > 2)
							{
								oldStat = ((Double)oldList.get (1)).doubleValue ();
							}
							// If either role value is negative the change stays at -5.0.
							if(nuStat >= 0.0 && oldStat >= 0.0)
							{
								if(nuStat == oldStat)
									stat = 0.0;
								else stat = 1.0;
							}
							nmeasList.add(new Double(stat));
						}
						hash.put(measName, nmeasList);
						addNewMeasure(measName, nmeasList);
						
					}
				}
			}
			// The stored lists include any appended change values, which is what makes the size
			// check above work on the next run.
			prevHash = hash;// saving measures for next time	
			
        }
        catch (Exception e)
        {
            logToErrorFile ("Error :", entity
                          + " computeMeasures " +
                            "targetHost :" + targetHost
                          + " reportingName :" + reportingName
                          + " Port :" + portNo
                          + " Instance : " + instance, e.toString ());
            e.printStackTrace ();
        }
        finally
        {
            // Closed in the reverse order of creation; each helper ignores null and does not
            // throw.
            closeRs (rs);
            closeStmt (objSt);
            closeConn (objCnn);
        }
        
    }// ..... Main Function

	
	/**
	 * Returns -5.0 for null or unparseable text; surrounding whitespace is ignored by
	 * Double.parseDouble, so padded column text like "1   " gives 1.0.
	 */
	public double stringToDouble (String value)
    {
       double doubleValue = -5.0;
       try
       {
           doubleValue = Double.parseDouble (value);
       }
       catch ( Exception exception )
       {
           doubleValue = -5.0;
       }
       return doubleValue;
    }
   
    
    
    
    //---------------------------------------------------------------------------------
    // closeRs
    //---------------------------------------------------------------------------------
    private void closeRs (ResultSet rs)
    {
        // Any failure on close is ignored without logging.
        if ( rs != null )
        {
            try
            {
                rs.close ();
                rs = null;
            } catch ( Exception e )
            {}
        }
    }

    //---------------------------------------------------------------------------------
    // closeStmt
    //---------------------------------------------------------------------------------
    private void closeStmt (Statement s)
    {
        // Failures, including errors, are printed and not rethrown, so cleanup continues with the
        // connection.
        if ( s != null )
        {
            try
            {
                s.close ();
                s = null;
            } catch ( Exception e )
            {
                e.printStackTrace ();
            } catch ( Throwable th )
            {
                th.printStackTrace ();
            }
        }
    }

    //---------------------------------------------------------------------------------
    // closeConn
    //---------------------------------------------------------------------------------
    private void closeConn (Connection c)
    {
        if ( c != null )
        {
            try
            {
                c.close ();
                c = null;
            } catch ( Exception e )
            {
                e.printStackTrace ();
            } catch ( Throwable th )
            {
                th.printStackTrace ();
            }
        }
    }
    
    /**
     * Builds the test from command-line arguments and runs a single collection cycle.
     */
    public static void main (String[] args)
    {
        MsSqlAlsMmbStatTest s = new MsSqlAlsMmbStatTest (args);
        Hashtable h = new Hashtable ();
        s.computeMeasures (h);
    }


    
}
