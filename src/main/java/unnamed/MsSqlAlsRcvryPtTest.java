/*
 * Collects Always On replica recovery figures per database from a SQL Server instance and reports
 * six measures for each database, using -5 where a value is unavailable. The constructor
 * normalises the connection parameters, opens a connection through ConnectionManager and builds
 * the per-database query. Each computeMeasures cycle checks the server's major version and Always
 * On status before its first successful run, then runs the query on a new connection. Cumulative
 * values are differenced against the previous cycle's snapshot in prevHash, so per-database values
 * appear only from the second successful query cycle onward.
 */
package unnamed;

import com.eg.IPV6Helper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

public class MsSqlAlsRcvryPtTest extends GenericTest{
	/**
	 * The six measures, in reporting order: log bytes flushed per interval unit, growth of the log
	 * send queue, redo queue size, redo rate, pending recovery time and pending flush time.
	 */
	private static final int i_measureCount = 6;
	/**
	 * In the constructor, null, "NULL" and "none" (any case) become empty strings for each of
	 * these four parameters.
	 */
	private String user = new String(""), passwd=new String(""), instance = new String(""), domain = new String("");
	private boolean isNTLMv2;
	private String ssl = "false";
	public String useoption = "";
	private Properties infoProperties;
	/**
	 * Shared by all instances and filled once from EgTesterInfo, under syncLock.
	 */
	private static String fieldSep = new String("");
	private static String syncLock = new String("x");
	/**
	 * validCheckDone stays false while getVersion returns nothing, so the version lookup is
	 * retried on each cycle until it succeeds.
	 */
	private boolean isvalidTest=false,validCheckDone=false;
	private boolean isMessageLogged=false;
	private boolean isAlwysOnValidTest=false,alwysOnCheckDone  =false;
	private boolean isAlwysOnMsgLogged=false;
	
	private boolean gotResultSet=false,isFirstTme=true;
	/**
	 * Maps a trimmed database name to the four Doubles read in the previous successful cycle:
	 * flushed bytes, send queue size, redo queue size and redo rate.
	 */
	private Hashtable prevHash =new Hashtable();
	private String rcvryPointQry="";
	private int timeoutSecs=120; 

	public MsSqlAlsRcvryPtTest(String[] args) {
		super(args);
		setMeasureCount(i_measureCount);
		isNewDynamicInfoTest = true;
		user = getValueForParam("user");
		passwd = getValueForParam("password");
		instance = getValueForParam("instance");
		domain = getValueForParam("domain");
		ssl=getValueForParam("ssl");
		
		if(null==user || user.equalsIgnoreCase("NULL") || user.equalsIgnoreCase("none"))
			user = "";
		
		if(null==passwd || passwd.equalsIgnoreCase("NULL") || passwd.equalsIgnoreCase("none"))
			passwd = "";
		
		if(null==instance || instance.equalsIgnoreCase("NULL") || instance.equalsIgnoreCase("none"))
			instance = "";
		
		if(null==domain || domain.equalsIgnoreCase("NULL") || domain.equalsIgnoreCase("none"))
			domain = "";
		
		// Double-checked so that only the first instance pays for the EgTesterInfo lookup, and
		// concurrent constructors do not both load it.
		if (fieldSep.length() == 0) 
		{
			synchronized (syncLock) 
			{
				if (fieldSep.length() == 0) 
				{
					EgTesterInfo ins = new EgTesterInfo("agent");
					fieldSep = ins.getDDSeparator1();
					ins=null;
				}
			}
		}
		
		String isntlmv2=getValueForParam("isntlmv2");
				// Accepts "true", "yes" or "y" in any case, after trimming; anything else,
				// including null, turns NTLMv2 off.
				if(isntlmv2!=null && (isntlmv2.trim().equalsIgnoreCase("true") ||isntlmv2.trim().equalsIgnoreCase("yes") ||isntlmv2.trim().equalsIgnoreCase("y")))
			isNTLMv2=true;
		else
			isNTLMv2=false;
		
		// Only "y" and "yes" are rewritten to "true"; any other value, such as "true" or "no", is
		// passed on unchanged, and null stays null.
		if(ssl!=null)
		{
			 if(ssl.trim().equalsIgnoreCase("y") ||ssl.trim().equalsIgnoreCase("yes"))
				 ssl="true";

		}
		// A missing timeout gives 10 seconds, while a non-numeric one such as "abc" falls back to
		// 120.
		String timeoutStr=getValueForParam("timeout(seconds)");
		if(null==timeoutStr || timeoutStr.equalsIgnoreCase("NULL") || timeoutStr.equalsIgnoreCase("none"))
			timeoutStr="10";
		
		try{
			timeoutSecs =Integer.parseInt(timeoutStr);
		}catch(Exception e){
			timeoutSecs =120;
		}

		targetHost = IPV6Helper.getValidIPAddress(targetHost);
		// The returned useoption is reused by later getVersion and getConnection calls, so it must
		// be set before computeMeasures runs.
		useoption = ConnectionManager.establishConnection(entity, targetHost, user,
				passwd, instance, "master", portNo,ssl,isNTLMv2,domain,debug,timeoutSecs);
		infoProperties = ConnectionManager.getProperties(user,
				passwd,domain,isNTLMv2);
		
		StringBuffer strquery =new StringBuffer();
		
		// ROW_NUMBER, partitioned by database name and ordered by redo queue size descending,
		// combined with r<2 keeps one row per database: the replica state with the largest redo
		// queue. Rows whose redo rate is null are dropped. Column 6, the send rate, is selected
		// but not read.
		strquery.append("select * from (select a.instance_name,a.cntr_value log_flushed_in_bytes,b.log_send_queue_size,b.redo_queue_size,");
		strquery.append("b.redo_rate,b.log_send_rate,ROW_NUMBER() OVER(Partition by a.instance_name ORDER BY b.redo_queue_size desc ) AS R ");
		strquery.append(" from sys.dm_os_performance_counters a, sys.dm_hadr_database_replica_states b where	a.instance_name = db_name(b.database_id) and");
		strquery.append(" a.counter_name ='Log Bytes Flushed/sec' and a.object_name like '%:Database%' and b.redo_rate is not null ) c where c.r<2");

		rcvryPointQry=strquery.toString();

	}
	
	
	@Override
	public void computeMeasures(Hashtable param) {
		 Connection jdbcConn=null;
		Statement stmt =null; 
		ResultSet rs=null;
		
		ArrayList metrics= new ArrayList();
		Hashtable currHash=new Hashtable();
		
		// -5.0 is the "no value" marker used throughout the reported measures.
		double log_flushedInBytes=-5.0,log_sendQSize=-5.0,redoQsize=-5.0,
			   redoRate=-5.0;
		
		if(!validCheckDone){
			
			String productSeries="productSeries";
			
			HashMap versionHashmap=ConnectionManager.getVersion(entity,targetHost,useoption,infoProperties,debug,reportingName,portNo,instance,timeoutSecs);
			if(null==versionHashmap || versionHashmap.size() <=0 )
				return;
			
			// Only the major part of the version is kept, e.g. "11.0.2100" becomes "11", which
			// passes the check below.
			productSeries=(String)versionHashmap.get(productSeries);
			
			
			int index = productSeries.indexOf(".");
			productSeries= productSeries.substring(0,index);
		    Integer version = Integer.parseInt(productSeries);
		    int validTestVersion = version;
		    // A major version above 10 means SQL Server 2012 or later, matching the message logged
		    // below.
		    if (validTestVersion > 10) {
			isvalidTest = true;
		    }
		    else{
			isvalidTest = false;
		    }
		    
		    validCheckDone=true;
			
		}
	    
		if(!isvalidTest){ 
			// The message is logged once per test object, however many cycles are skipped.
			if(!isMessageLogged){
				isMessageLogged=true;
				logToErrorFile("Info :"," MsSqlAlsRcvryPtTest support from MsSql server 2012 onwards ",targetHost);
				}
			
			this.isNewDynamicInfoTest=true;
			return ;
		
		}
		
		
		// A fresh connection is opened each cycle and closed either on the early returns or in the
		// finally block.
		jdbcConn=ConnectionManager.getConnection(entity,targetHost,useoption,infoProperties,debug,timeoutSecs);
		if (jdbcConn == null){
			logToErrorFile("ERROR:",entity, " connection is null for targetHost :"+targetHost+" reportingName :"+reportingName+" Port :"+portNo+" Instance : "+instance);
			return;
		}
		
		try {
			stmt =jdbcConn.createStatement();
		} catch (Exception e1) {
			logToErrorFile("ERROR:",entity+" Failed to Create Statement targetHost :"+targetHost+" reportingName :"+reportingName+" Port :"+portNo+" Instance : "+instance ,e1.toString());   
			closeConn(jdbcConn);
			e1.printStackTrace();
			return;

		}

		
		double v_AlwaysOn = -5.0;
		// Runs until the query has run once. Only a value of exactly 1 enables the test. A failed query
		// leaves v_AlwaysOn at -5 for this cycle and the check runs again next cycle.
		if(!alwysOnCheckDone && isvalidTest){
		
			try {
				
				String isAlwaysOnEnabled="IsAlwaysOnEnable";
				String AlwaysOnStatus ="AlwaysOnStatus";
				// Only the first column, IsHadrEnabled, is read. Its padded char(20) text such as
				// "1" parses to 1.0 because Double.parseDouble ignores surrounding whitespace.
				String query = "SELECT CONVERT(char(20), SERVERPROPERTY('IsHadrEnabled')) "+isAlwaysOnEnabled+
						","+"CONVERT(char(20), SERVERPROPERTY('HadrManagerStatus')) "+AlwaysOnStatus;
				rs = stmt.executeQuery(query);
				while(rs.next()){
					String v_AlwaysOn_S = rs.getString(1);
					
					if(null != v_AlwaysOn_S && v_AlwaysOn_S.length() > 0){
						v_AlwaysOn = stringToDouble(v_AlwaysOn_S);
					}
				}
				
				rs =null;
				alwysOnCheckDone  =true;
		
			} catch (Exception e) {
				logToErrorFile("Error :"," MsSqlAlsRcvryPtTest Always on availability check query ",e.toString());
				e.printStackTrace();
			}
			if(v_AlwaysOn==1)
			   isAlwysOnValidTest=true;
			else
				isAlwysOnValidTest=false;
		}
	
		// Once the status query has succeeded, alwysOnCheckDone is true, so a server without
		// Always On is skipped for the lifetime of this object.
		if(!isAlwysOnValidTest && isvalidTest){ 
			if(!isAlwysOnMsgLogged){
				isAlwysOnMsgLogged=true;
				logToErrorFile("Info :"," MsSqlAlsRcvryPtTest support AlwaysOn Enabled MsSql server 2012 and Above versions Only ",targetHost);
			}
			closeStmt(stmt);
			closeConn(jdbcConn);
			
			this.isNewDynamicInfoTest=true;
			return ;
		
		}
		
		try {
			
			
			System.out.println(entity+":rcvryPointQry:"+rcvryPointQry+" targetHost :"+targetHost+" reportingName :"+reportingName+" Port :"+portNo+" :"+new Date());
			rs=stmt.executeQuery(rcvryPointQry);
			
			while(rs.next()){
				gotResultSet=true;
				String dbName =rs.getString(1);
				log_flushedInBytes =rs.getDouble(2);
				log_sendQSize =rs.getDouble(3);
				redoQsize =rs.getDouble(4);
				redoRate =rs.getDouble(5);
				
				if(null !=dbName)
					dbName =dbName.trim();
				
				ArrayList tempList= new ArrayList();
				tempList.add(new Double(log_flushedInBytes));
				tempList.add(new Double(log_sendQSize));
				tempList.add(new Double(redoQsize));
				tempList.add(new Double(redoRate));
				currHash.put(dbName,tempList);	// Each DB wise measures will be added to the hashtable using db name as key			                	   
			} 
			
			System.out.println(entity+":currHash:"+currHash+" targetHost :"+targetHost+" reportingName :"+reportingName+" Port :"+portNo+" :"+new Date());
			// On the first successful cycle there is no snapshot to difference against, so a
			// single unkeyed row of six -5 values is reported instead of per-database rows.
			if(isFirstTme && gotResultSet){
				metrics.add(new Double(-5.0));
				metrics.add(new Double(-5.0));
				metrics.add(new Double(-5.0));
				metrics.add(new Double(-5.0));
				metrics.add(new Double(-5.0));
				metrics.add(new Double(-5.0));
				addNewMeasure(metrics);
			}
			
			
			if(gotResultSet  && !isFirstTme && null !=currHash && currHash.size() >0){

				Enumeration enumeration = currHash.keys();

				while(enumeration.hasMoreElements()) {

					String dbName = (String) enumeration.nextElement();
					
					System.out.println(entity+":key:"+dbName+" targetHost :"+targetHost+" reportingName :"+reportingName+" Port :"+portNo+" :"+new Date());


						// prevHash is empty when the previous successful query returned no rows;
						// the else branch then adds one unkeyed row of -5 values per current
						// database.
						if(null !=prevHash && prevHash.size() >0 ){
					
							ArrayList prevList =(ArrayList)prevHash.get(dbName);
							ArrayList currList =(ArrayList)currHash.get(dbName);
							
							System.out.println(entity+":currList:"+currList+" targetHost :"+targetHost+" reportingName :"+reportingName+" Port :"+portNo+" :"+new Date());
							System.out.println(entity+":prevList:"+prevList+" targetHost :"+targetHost+" reportingName :"+reportingName+" Port :"+portNo+" :"+new Date());


							metrics= new ArrayList();

							// A database that was not present in the previous snapshot is skipped
							// this cycle and gets values next time.
							if(null == prevList)
								continue;
							
							double currlogBytesFlushed =((Double)currList.get(0)).doubleValue();
							double currlogSendQsize =((Double)currList.get(1)).doubleValue();
							double currredoQsize =((Double)currList.get(2)).doubleValue();
							double currredoRate =((Double)currList.get(3)).doubleValue();
							
							double prevlogBytesFlushed =((Double)prevList.get(0)).doubleValue();
							double prevlogSendQsize =((Double)prevList.get(1)).doubleValue();
							
							double difflogBytesFlushed=-5.0;
							double difflogSendQsize=-5.0;
							
							double pendinLogRcvryTime=0,pendinLogFlusdTime=0;
					
							// The flushed-bytes counter is cumulative. For example, prev 1,000,000
							// and curr 1,600,000 with timeSinceLastTest 60 give 10,000. A counter
							// drop makes getDiff return -5, which perSecCalc turns into 0.
							difflogBytesFlushed=perSecCalc(getDiff(currlogBytesFlushed,prevlogBytesFlushed));
							// Not divided by time. Prev 500 and curr 800 give 300; a shrinking
							// queue, such as prev 800 and curr 500, gives -5.
							difflogSendQsize=getDiff(currlogSendQsize,prevlogSendQsize);
								// Pending recovery time is the redo queue divided by the redo
								// rate, e.g. 2000 / 400 = 5. It stays 0 when either value is not
								// positive.
								if(currredoQsize >0 && currredoRate >0 )
							pendinLogRcvryTime=currredoQsize/currredoRate;

							// Send queue growth divided by the flush rate, e.g. 300 / 10,000 =
							// 0.03. It stays 0 unless both values are positive.
							if(difflogSendQsize>0 && difflogBytesFlushed >0)
								pendinLogFlusdTime=difflogSendQsize/difflogBytesFlushed;

							if(difflogBytesFlushed<0)
								difflogBytesFlushed =-5.0;
							
							if(difflogSendQsize<0)
								difflogSendQsize =-5.0;
							
							
							System.out.println(entity+":difflogBytesFlushed:"+difflogBytesFlushed+" targetHost :"+targetHost+" reportingName :"+reportingName+" Port :"+portNo+" :"+new Date());
							System.out.println(entity+":difflogSendQsize:"+difflogSendQsize+" targetHost :"+targetHost+" reportingName :"+reportingName+" Port :"+portNo+" :"+new Date());
							System.out.println(entity+":CurrredoQsize:"+currredoQsize+" targetHost :"+targetHost+" reportingName :"+reportingName+" Port :"+portNo+" :"+new Date());
							System.out.println(entity+":CurrredoRate:"+currredoRate+" targetHost :"+targetHost+" reportingName :"+reportingName+" Port :"+portNo+" :"+new Date());
							System.out.println(entity+":pendinLogRcvryTime:"+pendinLogRcvryTime+" targetHost :"+targetHost+" reportingName :"+reportingName+" Port :"+portNo+" :"+new Date());
							System.out.println(entity+":pendinLogFlusdTime:"+pendinLogFlusdTime+" targetHost :"+targetHost+" reportingName :"+reportingName+" Port :"+portNo+" :"+new Date());

							
							metrics.add(new Double(difflogBytesFlushed));
							metrics.add(new Double(difflogSendQsize));
							metrics.add(new Double(currredoQsize));
							metrics.add(new Double(currredoRate));
							metrics.add(new Double(pendinLogRcvryTime));
							metrics.add(new Double(pendinLogFlusdTime));
							
							System.out.println(entity+":measureList:"+metrics+" targetHost :"+targetHost+" reportingName :"+reportingName+" Port :"+portNo+" :"+new Date());
							addNewMeasure(dbName,metrics);
						}else{
							metrics= new ArrayList();
							metrics.add(new Double(-5.0));
							metrics.add(new Double(-5.0));
							metrics.add(new Double(-5.0));
							metrics.add(new Double(-5.0));
							metrics.add(new Double(-5.0));
							metrics.add(new Double(-5.0));
							
							addNewMeasure(metrics);
						}
				}
			}		
			// Runs only after a query that did not throw, so a failed cycle keeps the older
			// snapshot and the first-cycle flag as they were.
			prevHash=(Hashtable)currHash.clone();			
			gotResultSet=false;	
			isFirstTme=false;	
			
		} catch (Exception e) {
			logToErrorFile("Error :", entity + " computeMeasures"+" targetHost :"+targetHost+" reportingName :"+reportingName+" Port :"+portNo+" Instance : "+instance, e.toString());
			e.printStackTrace();
			// The finally block still closes the result set, statement and connection after this
			// return.
			return;
		}finally{

			if(null !=rs){
				closeRs(rs);
			}
			if (stmt != null){
				closeStmt(stmt);					
		    }

			if(jdbcConn !=null){
				closeConn(jdbcConn);
		    }
			
		}
	}
	
	/**
	 * 	 * string to double 
	 */
	private double stringToDouble(String val) {
		// Returns -5.0 for null or unparsable text, matching the sentinel used for the measures.
		double num=-5.0;
		try{
			num=Double.parseDouble(val);
		}
		catch(Exception ex){
			num=-5.0;
		}
		return num;
	}
	
	/**
	 * 	 * per second calculation for all specified metrics
	 */
	private double perSecCalc(double value) {
		// Non-positive inputs, including the -5 from getDiff, yield 0 rather than a negative rate.
		double num=0;
		
		if(value >0){
			
			num=value/timeSinceLastTest;
			
		}
		
		return num;
	}
	
	/**
	 * 	 * function to calculate Diff from current values and pervious Values
	 */
	private double getDiff(double currValue,double prevValue) {
		// For example, getDiff(800, 500) gives 300, while getDiff(500, 800) and any negative
		// previous value give -5.
		double num=-5.0;
		
		if(prevValue >=0 && currValue >=prevValue ){
			num=currValue-prevValue;
		}
		
		return num;
	}
	
	 /**************** Close ResultSet object ****************/
	private void closeRs(ResultSet rseT){
	    // Close failures are ignored silently here, unlike closeStmt and closeConn, which print
	    // the stack trace.
	    if (rseT != null) {
	      try {
	    	  rseT.close();
	    	  rseT = null;
	      }
	      catch (Exception e) {
	    	  
	      }
	    }
	  }
	/**************** Close Statement object ****************/
	private void closeStmt(Statement stmt){
	    if (stmt != null) {
	      try {
	    	  stmt.close();
	    	  stmt = null;
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	      }
	      catch (Throwable e) {
	        e.printStackTrace();
	      }
	    }
	  }
	/**************** close Connection ************************/
	
	private void closeConn(Connection sqlConn){
	    if (sqlConn != null) {
	      try {
	    	  sqlConn.close();
	    	  sqlConn = null;
	      }
	      catch (Exception e) {
	        e.printStackTrace();
	      }
	      catch (Throwable e) {
	        e.printStackTrace();
	      }
	    }
	  }


	/**
	 * Runs a single cycle with command-line parameters. A single run reaches at most the version
	 * and Always On checks and the first-cycle row of -5 values.
	 */
	public static void main(String[] args) {
    	MsSqlAlsRcvryPtTest cls = new MsSqlAlsRcvryPtTest(args);
    	Hashtable h1 = new Hashtable();
    	
    	cls.computeMeasures(h1);
	}


}
