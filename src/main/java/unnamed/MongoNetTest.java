/*
 * Checks a MongoDB node and reports seven measures for it. The constructor reads and normalises
 * the connection parameters. computeMeasures then builds a client for the chosen authentication
 * mechanism, pings the database and, when a collection is named, reads every document in it,
 * timing each step. The fields carry the client and database from the connect step to the query
 * step, and the finally block closes the client after each run.
 */
package unnamed;

import com.mongodb.DB;
import com.mongodb.DBCursor;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This class connects to a MongoDB node using the MongoDB driver and
 * measures connection and query availability and times.
 * <p/>
 * 
 */

public class MongoNetTest extends GenericTest {

  //some args we need
  MongoClient mongo=null;
  /**
   * Set only after the client is built and cleared on failure, so the query step reads a
   * collection only from a database whose ping succeeded.
   */
  DB db =null;  
  String CollectionName=null;
  String dbName="admin";
  /**
   * Kept when portNo does not parse as an integer.
   */
  int portNumber=27017;
  String userName="";
  String passWord="";
  String authMechanism="";
  
  // class constructor
  public MongoNetTest(String[] args) {
    super(args);
    setMeasureCount(measureCount);
    CollectionName=getValueForParam("Collection_name");
    dbName=getValueForParam("Database_name");
    userName=getValueForParam("username");
    passWord=getValueForParam("password");
    
    // A blank or missing database name falls back to admin.
    if(dbName == null || dbName.trim().length() ==0){
    	dbName="admin";
    }
    
    // null, "NULL" or "none" in any case becomes empty, so the NONE mechanism then connects
    // without any credential.
    if(userName== null || userName.equalsIgnoreCase("NULL") ||userName.equalsIgnoreCase("none")){
    	userName="";
    }
    
    if(passWord== null || passWord.equalsIgnoreCase("NULL") ||passWord.equalsIgnoreCase("none")){
    	passWord="";
    }
    
    // Normalised to "none", which makes computeMeasures skip the collection query.
    if(CollectionName== null || CollectionName.equalsIgnoreCase("NULL") ||CollectionName.equalsIgnoreCase("none")){
    	CollectionName="none";
    }
    
    
    // parseInt throws on a null or non-numeric portNo, and the catch keeps the 27017 default.
    try{
    	portNumber=Integer.parseInt(portNo);
    }catch(Exception e){
    	logToErrorFile("WARN : ","MongoDbBaseTest ", " Port Number is null or empty. So assiging 27017 (default port) for targetHost : "+targetHost);
    }
    
    authMechanism=getValueForParam("Authentication_mechanism");
    // A missing mechanism is treated as NONE.
    if(authMechanism== null || authMechanism.equalsIgnoreCase("NULL") ||authMechanism.equalsIgnoreCase("none")){
    	authMechanism="NONE";
    }
    
    isNewDynamicInfoTest=true;
  }

  // implementation of computeMeasures() to perform this test
  @Override
  public void computeMeasures(Hashtable measureParameters) {
    
	  // -5 marks a value that was not measured. For example, a failed connection reports -5 for
	  // total time, connection time, query status, query time and record count.
	  double testStatus = 0; //100 or 0
	  double totalExcTime = -5; //in seconds
	  double connectionTime = -5;  //in seconds
	  double querystatus = -5; //100 or 0
	  double queryExcTime = -5; //in seconds
	  double totalnoOfRecord = -5; 
	  
    ArrayList measureList = new ArrayList();

    try {
    // Timing starts before the client is built, so connectionTime covers client creation plus the
    // ping round trip.
    long totalStartTime = System.currentTimeMillis();
    long        connectTime  = 0;
	long quReqstTime = 0;
	long quRspTime = 0;
    double connectionStatus = 0; //100 or 0

	try { 
       System.out.println(entity+" authMechanism::"+authMechanism);
		  // "NONE" with a userName still sends a credential built from userName and passWord;
		  // without a userName no credential is sent. createCredential
		  // leaves the mechanism to be negotiated with the server.
		  if(authMechanism.equalsIgnoreCase("NONE")){
			  if(userName.length() == 0){
				  mongo =  new MongoClient( new ServerAddress(targetHost,portNumber));
			  }else{
			  final MongoCredential credential = MongoCredential.createCredential(userName, dbName, passWord.toCharArray());
			  mongo =  new MongoClient( new ServerAddress(targetHost,portNumber), new ArrayList<MongoCredential>(){{add(credential);}});
			  }
			  }else if(authMechanism.equalsIgnoreCase("SCRAM-SHA-1")){
				  final MongoCredential credential = MongoCredential.createScramSha1Credential( userName, dbName, passWord.toCharArray() );
				  mongo =  new MongoClient(new ServerAddress(targetHost,portNumber), new ArrayList<MongoCredential>(){{add(credential);}});
			  }else if(authMechanism.equalsIgnoreCase("PLAIN")){
				  // The PLAIN credential takes "$external" as its source database. dbName is set
				  // back to admin before getDB runs, so the ping goes to admin.
				  dbName="$external";
				  final MongoCredential credential = MongoCredential.createPlainCredential(userName, dbName, passWord.toCharArray());
				  mongo =  new MongoClient(new ServerAddress(targetHost,portNumber), new ArrayList<MongoCredential>(){{add(credential);}});
				  dbName="admin";
			  }else if(authMechanism.equalsIgnoreCase("GSSAPI")){
				  final MongoCredential credential = MongoCredential.createGSSAPICredential( userName );
				  mongo =  new MongoClient(new ServerAddress(targetHost,portNumber), new ArrayList<MongoCredential>(){{add(credential);}});
			  }else if(authMechanism.equalsIgnoreCase("MONGODB-X509")){
				  final MongoCredential credential = MongoCredential.createMongoX509Credential(userName);
				  mongo =  new MongoClient(new ServerAddress(targetHost,portNumber), new ArrayList<MongoCredential>(){{add(credential);}});
			  }else{
				  // An unknown mechanism lands in the catch below and is reported with connection
				  // status 0.
				  throw new IllegalArgumentException("Unsupported Authentication_mechanism : "+authMechanism);
			  }
        db = mongo.getDB(dbName); 
        // Status becomes 100 only once the server has answered this command.
        db.command("ping");//mongo ping
        connectionStatus =100;

      }
      catch (Exception e) {
        // db is cleared and the client closed here, so the query step is skipped because
        // connectionStatus stays 0.
        connectionStatus=0;
        connectionTime = -5;
        e.printStackTrace();
        if(db!=null){ 
        	db=null;
        }
      	if(mongo!=null){
      		mongo.close();
      	}
      }	    
    
    try{
    long connectTimeE = System.currentTimeMillis();
    if (connectionStatus == 100) {
      testStatus=100;
      // Example: a ping finishing 250 ms after the start gives a connectionTime of 0.25 seconds.
      connectionTime = (connectTimeE-totalStartTime) / (double) 1000;
    } else {
      testStatus=0;
    }
    quReqstTime = System.currentTimeMillis();
    // The query runs only when the connection succeeded and a collection name other than "none"
    // was given.
    if(!(connectionStatus==100 && (!CollectionName.equalsIgnoreCase("none")) )){
    	
    }else{
      DBCursor cur = db.getCollectionFromString(CollectionName).find();
      System.out.println("cursor::"+cur);
      try{
      if(cur!=null){
    	  querystatus=100;
    	  totalnoOfRecord = 0;
    	  // The count is taken before the loop walks every document. queryExcTime therefore covers
    	  // both; for example, 1500 ms gives 1.5 seconds.
    	  totalnoOfRecord = cur.count();
    	  while(cur.hasNext()){
    		  cur.next();
      }  
      System.out.println(entity+"noOfRecord::"+totalnoOfRecord);
          quRspTime = System.currentTimeMillis();
          if(querystatus==100){
          queryExcTime = (quRspTime-quReqstTime) / (double)1000;
          }
         
           System.out.println(entity+"docExecTime::"+queryExcTime);
    	  
      }
      }catch (Exception e){
        // A query failure reports 0 for the query but leaves testStatus at 100, because testStatus
        // depends only on the connection.
        querystatus=0;
        e.printStackTrace();
      }
    }
    }
    catch (Exception ex) { 
      	String res = ex.toString();
      	logToErrorFile("INFO :",entity,"Exception occured in  targetHost "+targetHost + " Error::" + res + " reportingName :" +reportingName);
    }  
          
    // Total time is reported only for a connected run and otherwise stays -5.
    if(testStatus==100) {
        totalExcTime = (System.currentTimeMillis()-totalStartTime) / (double)1000 ;
    }
          
    //add all measures to the list
    measureList.add(new Double(testStatus));
    measureList.add(new Double(totalExcTime));
     
    measureList.add(new Double(connectionStatus));
    measureList.add(new Double(connectionTime));
    measureList.add(new Double(querystatus));
    measureList.add(new Double(queryExcTime));
    measureList.add(new Double(totalnoOfRecord));
    System.out.println("MongoNetTest"+" reportingName::"+reportingName+"  measureList::"+measureList);
    addNewMeasure(measureList);
    }
    catch (Exception ex) { 
        if(db!=null){
        	db=null;
        }
    	if(mongo!=null){
    		mongo.close();
    	}
        ex.printStackTrace();
      } finally {
          if(db!=null){
          	db=null;
          }
      	if(mongo!=null){
      		mongo.close();
      	}
      }
  }
  
  /**
   * Runs one check using the command-line arguments and an empty parameter table, and ignores any
   * exception.
   */
  public static void main(String[] args) {
      try {      
        MongoNetTest ham = new MongoNetTest(args);
        Hashtable h = new Hashtable(); 
        ham.computeMeasures(h);
       } catch (Exception ignore) {}
    }
}
