/*
 * Turns the garbage-collection readings of each worker in a NodeGCtest into field-separated lines
 * for the inherited addLine, then calls uploadResults once. Reading a worker's GC sample also
 * clears it, so the worker map is consumed as it is written out.
 */
package unnamed;

import com.eg.apm.NodeInfra;
import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is used to format the data from allocators.
 *  Number_Of_Workers_dd() function is used to create Nodejs GC dump files.
 **/

public class NodeGCtest_DD extends EgTest_DD {

   /**
    * Same named logger as the other Node classes, so their output goes to one destination.
    */
   protected static final Logger logger = LoggerFactory.getLogger("NODELOGGER");
   public String prefix = "[NodeGCTest_DD]";

   
   public NodeGCtest_DD(String intervalSeconds) {
       super(intervalSeconds);
 	  logger.warn("{} NodeGCTest_DD is started",prefix);	       
       }

     
    /**
     * Writes nothing and uploads nothing unless propertyName matches "+Workers" and the worker map
     * is non-null. Any Exception is logged, not thrown.
     */
    public void Number_Of_Workers_dd(String methodName,String measureName, String targetHost, String reportingName,
                                            String targetPort, String siteName, String propertyName,
                                            String agentNameStr, String notificationDateTime, String agentIPStr,
                                            EgTest eg) {
	           

    	 
    	   logger.debug("{} methodName={} \t measureName={} \t targetHost={}  \t reportingName={} \t "+
    			      " portNo={}\t siteName={} \t info={}  \t msmtHost={}  \t msmtTime={}  \t state={}  \t ",prefix,methodName,measureName,targetHost,reportingName,targetPort,siteName,propertyName,agentNameStr,notificationDateTime,agentIPStr);
    	  
    	  try{
    			  // Any other property returns before the upload. A null propertyName throws and
    			  // is caught below.
    			  if(!propertyName.equalsIgnoreCase("+Workers")){ return;  }
    			  
    			  HashMap allWorkersdata     = ((NodeGCtest)eg).getWorkers();
    			
    			  if(allWorkersdata!=null){
    				  Iterator it_allworkersdata = allWorkersdata.entrySet().iterator();
    				  while (it_allworkersdata.hasNext()) {
              		   Map.Entry pair = (Map.Entry)it_allworkersdata.next();
              		   String key=(String)pair.getKey();
              		   NodeInfra value =(NodeInfra)pair.getValue();
              		   
              		   // Only workers with a GC sample give a line.
              		   if(value.getGc()!=null){
              		   
              		    // Ten fields: the key, then nine GC values, each with a separator after
              		    // it, so unlike the event-loop line this one ends in a separator.
              		    addLine(key+fieldSep+ value.getGc().getFull()+fieldSep+
              		    	  value.getGc().getMinor()+fieldSep+
              		    	  value.getGc().getInc()+fieldSep+
              		    	  value.getGc().getFullTime()+fieldSep+
              		    	  value.getGc().getIncTime()+fieldSep+
              		    	  value.getGc().getMinorTime()+fieldSep+
              		    	  value.getGc().getTime()+fieldSep+
              		    	  value.getGc().getTick()+fieldSep+
              		    	  value.getGc().getReleasedMem()+fieldSep
              				 );
              		   
              		   logger.trace("{} DD Addline info : {} {} {} {} {} {} {} {} {} {} {} {} {} {} {} {} {} {} {} {}",prefix,key,fieldSep,value.getGc().getFull(),fieldSep,value.getGc().getMinor(),fieldSep,value.getGc().getInc(),fieldSep,value.getGc().getFullTime(),fieldSep,value.getGc().getIncTime(),fieldSep,value.getGc().getMinorTime(),fieldSep,value.getGc().getTime(),fieldSep,value.getGc().getTick(),fieldSep,value.getGc().getReleasedMem(),fieldSep);
              		   // Clears the sample so the next call does not write it again unless a new
              		   // one is set.
              		   value.setGc(null);
              		   }
              		   
              	   }
       			   // Called even when no worker had a sample. When the map is null this is
       			   // skipped, with no log.
       			   boolean status = uploadResults(methodName,measureName,reportingName,targetPort,siteName,propertyName,agentNameStr,notificationDateTime,agentIPStr);
       			   logger.debug("{} while upload results status : {} ",prefix,status);
    				  
    			  }
    		
    		
    		}catch (Exception e) {
           logger.error("{}  [Number_Of_Workers_dd] while upload results {}",prefix,e);
       }
       }
}
