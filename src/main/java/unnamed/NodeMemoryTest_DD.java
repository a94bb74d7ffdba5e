/*
 * Turns memory readings from a NodeMemoryTest into field-separated lines for the inherited addLine
 * and uploadResults. Number_Of_Workers_dd writes one line per worker with a memory sample,
 * including a derived heap-used percentage, and clears each sample after writing it.
 * Heap_used_pct_dd writes one line per heap dump file name, behind seven placeholder columns. Each
 * method calls uploadResults once after its lines are added and logs any Exception instead of
 * throwing it.
 */
package unnamed;

import com.eg.apm.NodeInfra;
import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is used to format the data from collectors.
 *  Number_Of_Workers_dd turns worker memory usage into data points and writes them as lines
 *	Heap_used_pct_dd writes heap dump file names as lines
 **/

public class NodeMemoryTest_DD extends EgTest_DD {

   /**
    * Looked up by the same name as in the other Node classes, so they all share one logger.
    */
   protected static final Logger logger = LoggerFactory.getLogger("NODELOGGER");
   public String prefix = "[NodeMemoryTest_DD]";

   
   public NodeMemoryTest_DD(String intervalSeconds) {
       super(intervalSeconds);
 	  logger.warn("{} is started",prefix);	       
       }

     
    /**
     * Acts only for the "+Workers" property and a non-null worker map. Otherwise it returns or
     * logs and uploads nothing.
     */
    public void Number_Of_Workers_dd(String methodName,String measureName, String targetHost, String reportingName,
                                            String targetPort, String siteName, String propertyName,
                                            String agentNameStr, String notificationDateTime, String agentIPStr,
                                            EgTest eg) {
	           

    	   logger.trace("{} methodName={} \t measureName={} \t targetHost={}  \t reportingName={} \t "+
    			      " portNo={}\t siteName={} \t info={}  \t msmtHost={}  \t msmtTime={}  \t state={}  \t ",prefix,methodName,measureName,targetHost,reportingName,targetPort,siteName,propertyName,agentNameStr,notificationDateTime,agentIPStr);
    	  
    	  try{
    			  if(!propertyName.equalsIgnoreCase("+Workers")){ return;  }
    			  
    			  HashMap allWorkersdata     = ((NodeMemoryTest)eg).getWorkers();
    			  
    			  if(allWorkersdata!=null){
    				  Iterator it_allworkersdata = allWorkersdata.entrySet().iterator();
    				  while (it_allworkersdata.hasNext()) {
              		   Map.Entry pair = (Map.Entry)it_allworkersdata.next();
              		   String key=(String)pair.getKey();
              		   NodeInfra value =(NodeInfra)pair.getValue();
              		   
              		   // Workers whose sample is null, e.g. already cleared by an earlier call,
              		   // are skipped.
              		   if(value.getMemoryUsage()!=null){
              		   
              		    // Fields are key, physical, max heap, heap used, free heap, used percent,
              		    // non-heap and a fixed "-5.0". The percent is heap_used*100/max_heap, e.g.
              		    // 50 used of 200 max gives 25. If the getters return integer types, the
              		    // division truncates, so 1 of 3 gives 33.
              		    addLine(key+fieldSep+ value.getMemoryUsage().getPhysical()+fieldSep+
              				 value.getMemoryUsage().getMax_heap()+fieldSep+
              				 value.getMemoryUsage().getHeap_used()+fieldSep+
              				 value.getMemoryUsage().getFree_heap()+fieldSep+
              				 (value.getMemoryUsage().getHeap_used()*100/value.getMemoryUsage().getMax_heap())+fieldSep+
              				 value.getMemoryUsage().getNon_heap()+fieldSep+
              				 "-5.0"
              				 );
              		   
              		   // The trace line works out the percentage again rather than reusing the
              		   // value written above.
              		   logger.trace("{} addLine info: {} {} {} {} {} {} {} {} {} {} {} {} {} {} {} {}",prefix,key,fieldSep,value.getMemoryUsage().getPhysical(),fieldSep,value.getMemoryUsage().getMax_heap(),fieldSep,value.getMemoryUsage().getHeap_used(),fieldSep,value.getMemoryUsage().getFree_heap(),fieldSep, (value.getMemoryUsage().getHeap_used()*100/value.getMemoryUsage().getMax_heap()) ,fieldSep,value.getMemoryUsage().getNon_heap(),fieldSep ,"-5.0");
              		   // Clears the sample after it is written, so the same reading is not sent
              		   // twice.
              		   value.setMemoryUsage(null);
              		   }
              		   
              	   }
      			   // Runs once after every worker has been visited, even if none gave a line.
      			   boolean status = uploadResults(methodName,measureName,reportingName,targetPort,siteName,propertyName,agentNameStr,notificationDateTime,agentIPStr);
      			   logger.debug("{} while upload results status : {}",prefix,status);
    				  
    			  }
    			  
    			  else{
    				  logger.debug("{} data is not available",prefix);  
    			  }
    			  
    		 
      }catch (Exception e) {
      	logger.error("{} while upload results {}",prefix,e);
      }
      }
    
    /**
     * Unlike the event-loop blocked method, this reaches uploadResults even when the list is null
     * or empty. Only an exception skips it.
     */
    public void Heap_used_pct_dd(String methodName,String measureName, String targetHost, String reportingName,
                         String targetPort, String siteName, String propertyName,
                         String agentNameStr, String notificationDateTime, String agentIPStr,
                         EgTest eg) {
	           

	   logger.trace("{} methodName={} \t measureName={} \t targetHost={}  \t reportingName={} \t "+
			      " portNo={}\t siteName={} \t info={}  \t msmtHost={}  \t msmtTime={}  \t state={}  \t ",prefix,methodName,measureName,targetHost,reportingName,targetPort,siteName,propertyName,agentNameStr,notificationDateTime,agentIPStr);
	  
	  try{
		  
		  // If eg is not a NodeMemoryTest, the cast throws and the catch below logs it.
		  ArrayList  memeoryDumpFilesList    = ((NodeMemoryTest)eg).getMemeoryDumpFilesList();

		 if(memeoryDumpFilesList!=null && memeoryDumpFilesList.size()>0 )
		 {
			 for( int i=0 ;i< memeoryDumpFilesList.size();i++ )
			 {
				 // placeholder values for the columns before the dump file name
				 String null_val="-5.0";
		   		  // Built fresh for each file name, so rows do not carry text over from one
		   		  // another.
		   		  StringBuffer sb = new StringBuffer();
		   		  sb.append(null_val);sb.append(fieldSep);
		   		  sb.append(null_val);sb.append(fieldSep);
		   		  sb.append(null_val);sb.append(fieldSep);
		   		  sb.append(null_val);sb.append(fieldSep);
		   		  sb.append(null_val);sb.append(fieldSep);
		   		  sb.append(null_val);sb.append(fieldSep);
		   		  sb.append(null_val);sb.append(fieldSep);
		   		  // Each element is cast to String, so a non-String entry throws and ends the loop
		   		  // early. The name is the eighth field, with no separator after it.
		   		  sb.append((String)memeoryDumpFilesList.get(i));
		   		
		   		  logger.debug(prefix + "Heap_used_pct_dd" +sb.toString());
		   		  
		   		  addLine(sb.toString());     	 
		   		  
			 }
		  
		 }
		
			boolean status = uploadResults(methodName,measureName,reportingName,targetPort,siteName,propertyName,agentNameStr,notificationDateTime,agentIPStr);
			logger.debug("{}  while upload results status : {}",prefix,status);
		  
		} 
    catch (Exception e) {
        // The exception is the only argument after the one placeholder's value, so SLF4J logs it
        // as the throwable with its stack trace.
        logger.error("{}  while upload results ",prefix,e);
    }
	  
	  }
}
