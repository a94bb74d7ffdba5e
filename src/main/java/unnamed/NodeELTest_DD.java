/*
 * Turns Node.js event-loop readings from a NodeELTest into field-separated text lines and passes
 * them to the inherited addLine, then to uploadResults. Number_Of_Workers_dd writes one line per
 * worker that has an event-loop sample, then clears that sample, so it both reads and consumes the
 * shared worker map. EventLoop_avg_time_dd writes one line per blocked-at record, each behind
 * seven placeholder columns. Both methods need the passed EgTest to be a NodeELTest, call
 * uploadResults once after adding their lines, and catch any Exception into an error log instead
 * of passing it to the caller.
 */
package unnamed;

import com.eg.apm.NodeBlockedAt;
import com.eg.apm.NodeInfra;
import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is used to format the data from allocators.
 *  Number_Of_Workers_dd() function is used to create Nodejs eventloop dump files.
 *	EventLoop_avg_time_dd() function is used to create Nodejs Blocked dump files.
 **/

public class NodeELTest_DD extends EgTest_DD {

   /**
    * Static and looked up by name, so every class here that asks for "NODELOGGER" gets the same
    * SLF4J logger.
    */
   protected static final Logger logger = LoggerFactory.getLogger("NODELOGGER");
   /**
    * Put at the start of each log message so output from this class can be told apart in the
    * shared logger.
    */
   public String prefix = "[NodeELTest_DD]";

   
   /**
    * Passes the interval string unchanged to EgTest_DD and logs the start at warn level so it
    * shows even when debug is off.
    */
   public NodeELTest_DD(String intervalSeconds) {
       super(intervalSeconds);
 	  logger.warn("{} NodeELTest_DD is started",prefix);	       
       }

     
    public void Number_Of_Workers_dd(String methodName,String measureName, String targetHost, String reportingName,
                                            String targetPort, String siteName, String propertyName,
                                            String agentNameStr, String notificationDateTime, String agentIPStr,
                                            EgTest eg) {
	           

    	 
    	   logger.debug("{} methodName={} \t measureName={} \t targetHost={}  \t reportingName={} \t "+
    			      " portNo={}\t siteName={} \t info={}  \t msmtHost={}  \t msmtTime={}  \t state={}  \t ",prefix,methodName,measureName,targetHost,reportingName,targetPort,siteName,propertyName,agentNameStr,notificationDateTime,agentIPStr);
    	  
    	  try{
    			  // Any other property returns before uploadResults, so nothing is uploaded for
    			  // it. A null propertyName throws here and ends in the catch block below.
    			  if(!propertyName.equalsIgnoreCase("+Workers")){ return;  }
    			  
    			  // If eg is not a NodeELTest, the cast throws ClassCastException, which the catch
    			  // below logs.
    			  HashMap allWorkersdata     = ((NodeELTest)eg).getWorkers();
    			 
    			  if(allWorkersdata!=null){
    				  Iterator it_allworkersdata = allWorkersdata.entrySet().iterator();
    				  while (it_allworkersdata.hasNext()) {
              		   Map.Entry pair = (Map.Entry)it_allworkersdata.next();
              		   String key=(String)pair.getKey();
              		   NodeInfra value =(NodeInfra)pair.getValue();
              		   
              		   // Workers with no sample, including ones cleared by an earlier call, add no
              		   // line.
              		   if(value.getEventloop()!=null){
              		   
              		    // One line per worker has six fields: key, max, min, sum, num, lag, with a
              		    // separator between each and none at the end.
              		    addLine(key+fieldSep+ value.getEventloop().getMax()+fieldSep+
              				 value.getEventloop().getMin()+fieldSep+
              				 value.getEventloop().getSum()+fieldSep+
              				 value.getEventloop().getNum()+fieldSep+
              				 value.getEventloop().getLag()
              				 );
              		   
              		   logger.trace("{} DD Addline info :{} {} {} {} {} {} {} {} {} {} {}",prefix,key,fieldSep,value.getEventloop().getMax(),fieldSep,value.getEventloop().getMin(),fieldSep,value.getEventloop().getSum(),fieldSep,value.getEventloop().getNum(),fieldSep,value.getEventloop().getLag());
              		   // Clears the sample after it is written, so a later call skips this worker
              		   // until a new sample is set on it.
              		   value.setEventloop(null);
              		   }
              		   
              	   }
       			   // Runs once after the loop even if no line was added, but only when the map is
       			   // non-null and the property matched.
       			   boolean status = uploadResults(methodName,measureName,reportingName,targetPort,siteName,propertyName,agentNameStr,notificationDateTime,agentIPStr);
       			   logger.debug("{} while upload results status : {} ",prefix,status);
    				  
    			  }
    			  else{
    				  logger.debug("{}  data is not available",prefix);  
    			  }
    			  
    		
    		
    		}catch (Exception e) {
           logger.error("{}[Number_Of_Workers] while upload results {}",prefix,e);
       }
       }
    
    public void EventLoop_avg_time_dd(String methodName,String measureName, String targetHost, String reportingName,
    		  String targetPort, String siteName, String propertyName,
                  String agentNameStr, String notificationDateTime, String agentIPStr,
                  EgTest eg) {
	           

    	  logger.trace("{} methodName={} \t measureName={} \t targetHost={}  \t reportingName={} \t "+
    			      " portNo={}\t siteName={} \t info={}  \t msmtHost={}  \t msmtTime={}  \t state={}  \t ",prefix,methodName,measureName,targetHost,
    			      reportingName,targetPort,siteName,propertyName,agentNameStr,notificationDateTime
    			      ,agentIPStr);
    	  try{
    	  // A null array returns below without uploading. An empty array skips the loop but still
    	  // reaches uploadResults.
    	  NodeBlockedAt[] blockedData      	   = ((NodeELTest)eg).getBlockedAtData();
    	  if(blockedData==null)
    	  {   
    		  logger.debug("{} Array is empty",prefix);
    		  return ;
    		  
    	  }
    
    	  // placeholder values for the leading columns that are not reported here
    	  String null_val="-5.0";
   		  // The seven-column prefix is built once and copied into each row, because sbTemp appends
   		  // it rather than changing it.
   		  StringBuffer sb = new StringBuffer();
   		  sb.append(null_val);sb.append(fieldSep);
   		  sb.append(null_val);sb.append(fieldSep);
   		  sb.append(null_val);sb.append(fieldSep);
   		  sb.append(null_val);sb.append(fieldSep);
   		  sb.append(null_val);sb.append(fieldSep);
   		  sb.append(null_val);sb.append(fieldSep);
   		  sb.append(null_val);sb.append(fieldSep);
   		  logger.debug("{} Blocked data length=> {} ",prefix,blockedData.length);
   	
   		  for(int i=0; i<blockedData.length; i++){
   		      StringBuffer sbTemp = new StringBuffer();

    		   logger.debug("{} blockeddata Date: {}",prefix,blockedData[i].getDate());
             logger.debug("{} blockeddata exec time: {}",prefix,blockedData[i].getExecTime());
             logger.debug("{} blockeddata Date stack: {}",prefix,blockedData[i].getStack());
    		   
    		   String date_temp=blockedData[i].getDate();
    		   // The exec time is a double turned to text, e.g. 12.5 becomes "12.5".
    		   String exectime_temp=Double.toString(blockedData[i].getExecTime());
    		   String stack_temp=blockedData[i].getStack();
   			
    		   sbTemp.append(sb);
    		   sbTemp.append(date_temp);sbTemp.append(fieldSep);
    		   sbTemp.append(exectime_temp);sbTemp.append(fieldSep);
    		   // Every field, the stack included, ends with fieldSep, so a row is "-5.0" plus
    		   // separator seven times, then date, exec time and stack, each with its own
    		   // separator: ten fields and a trailing separator.
    		   sbTemp.append(stack_temp);sbTemp.append(fieldSep);
    		   
    		   addLine(sbTemp.toString());     	   
			}
    	  
   		boolean status = uploadResults(methodName,measureName,reportingName,targetPort,siteName,propertyName,agentNameStr,notificationDateTime,agentIPStr);
		logger.debug("{} while upload results status : {}",prefix,status);
    	  
      }catch (Exception e) {
      	// Catches failures from the cast, the loop and uploadResults alike, so the caller never
      	// sees an exception from this method.
      	logger.error("{} [EventLoop_avg_time] while upload results {}",prefix,e);
      }
      }
}
