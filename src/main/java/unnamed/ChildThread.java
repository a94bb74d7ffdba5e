/*
 * Serves one accepted socket connection from a .NET profiler on its own thread, from handshake to
 * shutdown. open() sets a 250 ms read timeout, wraps the socket streams in UTF-8 reader and writer
 * objects and starts a thread that runs run(). run() reads a handshake, sets profilerType to BTM,
 * AZURE_BTM, CLR or AZURE_CLR, and registers with ServerSocketCreator. BTM connections go to
 * getDotNetTestDetails, which sends settings and thresholds and then stores blocks ending in
 * "[BLOCKEND];=;" in Repository. CLR connections go to getNonBtmTestDetails, which sends a rule
 * and then hands blocks ending in "[CLRDATA_END]" to a helper chosen by profilerType. Each read
 * loop ends on setTerminateFlag(true), on end of stream, or after 15 minutes with no data.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public class ChildThread implements Runnable
{
    private BufferedReader reader = null;
    private Writer writer = null;
    /**
     * Settings keyed by a unique key, filled in by polling ServerSocketCreator.getAllSettings in
     * getDotNetTestDetails; it starts empty, so that poll always sleeps at least once.
     */
    private Hashtable hMapSettings = new Hashtable();
    /**
     * Threshold lines keyed by descriptor, replaced on every settings poll by a clone of the
     * latest non-empty table, or by an empty table.
     */
    private Hashtable hThresholdDetails = new Hashtable();
    
    private Thread thread;
    private Socket socket = null;
    private String threadName = "";
    /**
     * Suffix of the per-thread debug output file; logToOutputFile raises it each time the current
     * file passes logFileSizeLimit.
     */
    private int fileCount = 1;
    private String logData = "";
    
    private String proccesThreadName = "";
    public static String syncObj = new String("jordan");
    public static com.eg.EgDateInfo dateInfo = new com.eg.EgDateInfo();
    /**
     * Once data has arrived at least once, a silence longer than this makes getDataFromSocket
     * close the socket and return null, which ends either read loop.
     */
    public static final long maxTimeOut = 15 * com.eg.EgConfigInfo.msecPerMin; // 15 min
    private static final int readTimeOut = 250; // ms a read waits before it counts as no data
    /**
     * Stays 0 until the first non-empty read; while it is 0 the idle timeout in getDataFromSocket
     * never fires.
     */
    private long lastDataRecivedTime = 0;
    private String profilerType = "";
    private String processId = "";
    
    /**
     * Follows the loitering flag of the last rule sent by sendClrConfig (1 enables it).
     */
    private boolean isObjectGraphEnabled = false;
    private long lastObjGraphCheckTime = 0;
    
    /**
     * Outgoing control blocks begin with one of these markers, and their fields are joined by
     * "~#~". Every block ends with endBlock, which appears to be how the profiler finds where a
     * block stops.
     */
    private static final String clrData = "-&eGCLRAdd&-";
    private static final String clrObjectGraphData = "-&eGCLRObjectData&-";
    private static final String clrRemove = "-&eGCLRRemove&-";
    private static final String endBlock = "#END_BLOCK#";
    
    private PrintWriter logWriter;
    private static final int errorFileSizeLimit = 5000000;  // 5MB
    private static final int logFileSizeLimit = 100000000;  // 100MB
    private String fileDir = EgInstallInfo.getInstallDir() + "/agent/logs/dotnetthread/";
    private String errorLogFilePath = fileDir + "error_log";
    
    /**
     * Volatile, so a flag set by another thread through setTerminateFlag is seen by the read
     * loops, which test it once per read.
     */
    private volatile boolean isTerminateThread = false;
    private static final long threadMaxSleepTime =  5 * 60 * 1000;/* 5 Min */;
    
  	
  	/**
  	 * Idle reads return within readTimeOut, so a running read loop notices the flag after at most
  	 * about 250 ms plus the time to handle the chunk it is on.
  	 */
  	public void setTerminateFlag(boolean isTerminate) {
  		isTerminateThread = isTerminate;
  	}//--END setTerminateFlag
    
    /**
     * Only stores the socket. open() must be called next, because it creates the reader, the
     * writer and the thread that everything else uses.
     */
    public ChildThread(Socket socket)
    {
        this.socket=socket;
        fileCount = 1;
    }//--END
    
    /**
     * Writes data in pieces of at most 10240 chars and flushes after each; 25000 chars go out as
     * 10240, 10240 and 4520. An empty string writes nothing. Exceptions are printed and swallowed,
     * so callers cannot tell whether a send failed.
     */
    private void sendDataToProfiler(String data) {
    	try {
    		int index = 1;
			int length = 10240;
			while (data.length() > length) {
				String displayData = data.substring(0, length);
				if(DTMProfilerHelper.debugFlag >= 1) {
					System.out.println("[" + threadName + "] sending data part - " + index + " : " + displayData);
				}
				writer.write(displayData);
				writer.flush();
				
				data = data.substring(length);
				index++;
			}//--END while
			
			if (data.length() > 0){
				if(DTMProfilerHelper.debugFlag >= 1) {
					System.out.println("[" + threadName + "] sending data part - " + index + " : " + data);
				}
				writer.write(data);
				writer.flush();
			}
    	} catch (Exception exp) {
    		exp.printStackTrace();
    	}	
	}//--END sendDataToProfiler

    /**
     * Reads until a recognised handshake arrives or about a minute passes. Each pass with nothing
     * recognised adds timeInterval plus readTimeOut (500 ms) to the counter, and the loop runs
     * while the counter is at most 60000, so it makes up to 121 passes. A null read, meaning end
     * of stream or idle close, fails at once.
     */
    private boolean authendicateProfiler() throws IOException
    {
        String fromServer = "";
        String sReceivedData = "";
        boolean isAuthendicated = false;
        try{
            long timeInterval = 250;
            long totalTimeElapsed = 0;
            while(totalTimeElapsed <= 60 * 1000) /* Run for one minute long time out */
            {
            	 sReceivedData = getDataFromSocket(reader, true);
                if(sReceivedData == null)
                {
                    System.out.println("[" + threadName + "] " +threadName+" ClientMsg is NULL !!");
                    return false;
                }//--END IF
                
                sReceivedData = sReceivedData.trim();                
                System.out.println("[" + threadName + "] authentication code received is " + sReceivedData);
                // A SYN handshake marker means a BTM profiler; the word "Azure" anywhere in the
                // same message makes it AZURE_BTM.
                if(sReceivedData.indexOf("eG_IIS_Monitor_SYN") > -1)
                {
                	profilerType = "BTM";
                	if(sReceivedData.indexOf("Azure") > -1) {
                		profilerType = "AZURE_BTM";
                	}//--END if
                	isAuthendicated =  true;                    
                    break;
                }//--END if
                else if(sReceivedData.indexOf("eG_IIS_Monitor_CLR_Ready") > -1)
                {
                    // A CLR ready message counts only if it carries "~#~"; the checks below can
                    // still revoke it. The loop breaks after this branch whatever the outcome.
                    isAuthendicated = sReceivedData.indexOf("~#~") > -1;

                    if (sReceivedData.indexOf("~#~") > -1) {
                    	// StringTokenizer treats '~' and '#' as separate delimiter chars and skips
                    	// empty tokens. So "X~#~1234", where X is the marker, yields two tokens
                    	// and processId "1234". With four or more tokens, the first is the virtual
                    	// agent, the second is skipped, and the third is the process id.
                    	StringTokenizer tokenList = new StringTokenizer(sReceivedData,"~#~");
                    	int tokenNum = tokenList.countTokens();

                    	if(tokenNum == 2) {
                    		profilerType = "CLR";
                        	processId = tokenList.nextToken();	//---- get Process--Id
                    	}//--END if
                    	else if(tokenNum >= 4) {
                    		profilerType = "AZURE_CLR";
                        	String virtualAgentId = tokenList.nextToken();	//---- Collecting virtual agent Name
                        	tokenList.nextToken();	//----- Skipping the second token
                        	processId = tokenList.nextToken();	//---- get Process--Id

                        	/** Setting processId to virtualAgent~#~processId **/
                        	processId = virtualAgentId + "~#~" + processId;
                    	}//--END else
                    	
                    	// Three tokens, or one, leave processId as the empty string it started as.
                    	// This fails authentication and leaves profilerType empty.
                    	if (!(processId != null && processId.trim().length() > 0)) {
    		    			isAuthendicated = false;
    		    		}//--END if
                    	processId = processId.trim();
                	}//--END if
                    break;
                }
                else{
                    // Anything else, including an empty read from a timeout, is ignored, and the
                    // loop waits before the next read.
                    Thread.sleep(timeInterval);
                    totalTimeElapsed += timeInterval + readTimeOut; // an empty read waited too
                }
            }//--END WHILE
        }//--END TRY
        catch(InterruptedException exp) {
        	
        	String errorMsg = EgInstallInfo.getStackTraceAsString(exp);
        	logToErrorFile("Error", "[" + threadName + "] ChildThread : ", errorMsg);

        }//--END CATCH
        
        return isAuthendicated;
    }

    /**
     * The thread name that open() gave this thread is the key this connection uses with
     * ServerSocketCreator, the helpers, Repository and the debug file names.
     */
    public void run()
    {       
        try
        {
            boolean isAuthendicated = false;
            threadName =  Thread.currentThread().getName(); 
            isAuthendicated =  authendicateProfiler();
            // A failed handshake drops the registration and closes the streams and the socket; no
            // data is exchanged.
            if(!isAuthendicated)
            {
                System.out.println("[ChildThread] " + threadName + " closing the connection; isAuthendicated -" + isAuthendicated);
                ServerSocketCreator.getInstance().removeConnection(socket, threadName, profilerType);
                closeIOObjects();
                socket.close(); 
            }//--END if
            else{

            	System.out.println("[ChildThread] " + threadName + " profilerType = " + profilerType);
            	// Both BTM kinds take a slot through assignToAvailableThread; only AZURE_BTM is
            	// also passed to setToLister. getDotNetTestDetails then blocks until the
            	// connection ends.
            	if(profilerType.equalsIgnoreCase("BTM") || profilerType.equalsIgnoreCase("AZURE_BTM")) {
	                ServerSocketCreator.getInstance().assignToAvailableThread(threadName, profilerType);
	                
	                if (profilerType.equalsIgnoreCase("AZURE_BTM")) {
	                	ServerSocketCreator.getInstance().setToLister(socket, this, profilerType);
	                }//--END if
	                getDotNetTestDetails();
            	}//--END if
            	else if(profilerType.equalsIgnoreCase("CLR") || profilerType.equalsIgnoreCase("AZURE_CLR")) {
            		
                	ServerSocketCreator.getInstance().setToLister(socket, this, profilerType);
                	getNonBtmTestDetails();
                }//--END if
            }//-- END IF
        }//--END TRY
        catch(Exception exp)
        {
        	// Any exception from the handshake or the dispatch removes the registration with
        	// ServerSocketCreator before the trace is printed.
        	ServerSocketCreator.getInstance().removeConnection(socket, threadName, profilerType);
            exp.printStackTrace();
        }//--END CATCH
    }//--END RUN
    
    
    /**
     * Needs at least five elements, in this order: rule name (String), min (Integer), max
     * (Integer), loitering (Boolean) and specific-process flag (Boolean). A shorter or null list
     * sends nothing, null wrappers become 0, and other element types fail the casts.
     */
    public void sendClrConfig(ArrayList unitDetail) {
    	if (unitDetail == null || unitDetail.size() < 5) {
    		return;
    	}//--END
    	
    	String deliminator = "~#~";
    	String ruleName = (String) unitDetail.get(0);
    	int min = getIntegerValue((Integer) unitDetail.get(1));
    	int max = getIntegerValue((Integer) unitDetail.get(2));
    	int enableLoitering = getIntegerValueOfBoolean((Boolean) unitDetail.get(3));
    	int useSpecificProcessFlag = getIntegerValueOfBoolean((Boolean) unitDetail.get(4));
    	
    	// Field order on the wire is rule, loitering, max, min, flag, so max comes before min.
    	// ["r", 10, 50, true, false] gives clrData~#~r~#~1~#~50~#~10~#~0~#~endBlock.
    	String dataBlock = clrData + deliminator + ruleName + deliminator + enableLoitering + deliminator + max + deliminator + min + deliminator + useSpecificProcessFlag + deliminator + endBlock;
    	sendDataToProfiler(dataBlock);
    	
    	/** Setting Object Graph flag from the loitering setting **/
    	if(enableLoitering == 1) {
    		isObjectGraphEnabled = true;
    		lastObjGraphCheckTime = System.currentTimeMillis();
    	}//--END IF
    	else {
    		isObjectGraphEnabled = false;
    	}//--END ELSE
    }//--END sendClrConfig
    
    /**
     * Routes a record to the helper matching profilerType; any other type stores nothing.
     */
    private void storeRawData (String vAgentId, String clrData) {
    	if (profilerType.equalsIgnoreCase("CLR")) {
    		DTMProfilerHelper.getInstance().storeRawData(vAgentId,clrData );
		}//--END if
		else if (profilerType.equalsIgnoreCase("AZURE_CLR")) {
			DTMAzureHelper.getInstance().storeRawData(vAgentId, clrData);
		}//--END else if
    }//--END storeRawData
    
    private void storeObjectGraphData (String vAgentId, StringBuilder objectGraphData) {
    	if (profilerType.equalsIgnoreCase("CLR")) {
    		DTMProfilerHelper.getInstance().storeObjectGraphData(vAgentId, objectGraphData);
		}//--END if
		else if (profilerType.equalsIgnoreCase("AZURE_CLR")) {
			DTMAzureHelper.getInstance().storeObjectGraphData(vAgentId, objectGraphData);
		}//--END if
    }//--END storeObjectGraphData

    /**
     * Runs the whole CLR session. It checks that CLR configuration is enabled, registers with the
     * helper, waits for a rule, sends it, then reads data until told to stop or the peer goes
     * away. Every early exit sends the removal block before closing and deregistering.
     */
    private void getNonBtmTestDetails() {
    	DTMHelperBase profilerHelper = null;
    	String deliminator = "~#~";
        try {
        	if (profilerType.equalsIgnoreCase("CLR")) {
        		profilerHelper = DTMProfilerHelper.getInstance();
        	}//--END IF
        	else if (profilerType.equalsIgnoreCase("AZURE_CLR")) {
        		profilerHelper = DTMAzureHelper.getInstance();
        	}//--END ELIF
        	
        	/** No Need to collect/send data, when CLR configuration is disabled **/
        	if(!DTMHelperBase.isClrConfigEnabled()) {
        		sendDataToProfiler(clrRemove + deliminator + endBlock);
				closeSocket(socket);
				closeIOObjects();
				ServerSocketCreator.getInstance().removeConnection(socket, threadName, profilerType);
				return;
        	}//--END IF
			
			/** Register this child thread with the helper to be able to process data **/
			profilerHelper.setChildThread(processId, threadName, this);
			ArrayList unitDetail = profilerHelper.getConfigForChildThd(processId);

			long maxSleep = 5 * 60 * 1000;
			long totalTimeElapsed = 0;
			long timeInterval = 5 * 1000;
			
			// Polls every 5 seconds while the rule is missing or has fewer than five elements, for
			// up to 60 sleeps (300000 ms). Each poll fetches before it sleeps, so the last fetch
			// is the one tested below.
			while (!(unitDetail != null && unitDetail.size() >= 5 )
						&& (totalTimeElapsed < maxSleep)){
				
				unitDetail = profilerHelper.getConfigForChildThd(processId);
				System.out.println("[" +threadName+"] Thread.sleep() for 5 sec");
				Thread.sleep(timeInterval);
				totalTimeElapsed += timeInterval;
			}//--END WHILE	
				
			/* This is to check again whether sleep time is over for getting connfigugattion */
			if (!(unitDetail != null && unitDetail.size() >= 5 )) {
				
				 System.out.println("[" +threadName+"] Terminating the connection..");
					
					sendDataToProfiler(clrRemove + deliminator + endBlock);
					closeSocket(socket);
					closeIOObjects();
					ServerSocketCreator.getInstance().removeConnection(socket, threadName, profilerType);
					return;
			}//--END IF
				
			sendClrConfig(unitDetail);
						
			StringBuilder rawClrData = new StringBuilder();
            
            StringBuilder objectGraphData = new StringBuilder();
            
            String prefixForObjectGraph = clrObjectGraphData+ deliminator + endBlock; 
            long threadTimeOutMAX = threadMaxSleepTime;
            String clrDelemiterEnd = "[CLRDATA_END]";
            String clrDelimiterStart = "[CLR]";
      	    boolean isRawData = false;
			
            boolean isLoggable = true;
            
            // Holds the text after the last end marker and carries it over, so a record split
            // across reads is joined before it is stored.
            StringBuilder reminingData = new StringBuilder();
            StringBuilder dataTemp = new StringBuilder();
			int dataLength = 0;
			StringBuilder dataReceived = new StringBuilder();
            String dataToProcess = "";
            String objectDelemiterEnd = "[CLROBJ_END]";
            String objectDelimiterStart = "[OBJ]";
            
            boolean ignore = true;
            // Resets the object-graph timer to the moment the read loop starts, replacing the
            // value sendClrConfig set.
            lastObjGraphCheckTime = System.currentTimeMillis();
            while (!isTerminateThread) {
            	dataTemp = new StringBuilder();
            	dataReceived = new StringBuilder();
            	// An empty string means the 250 ms read timed out. It passes through the branch
            	// below, appends nothing and loops again.
            	String msg = getDataFromSocket(reader, isLoggable);
                if (msg != null) {
                	// Chunks that contain either object marker are dropped whole and never reach
                	// the buffer.
                	if (msg.indexOf(objectDelimiterStart) == -1 && msg.indexOf(objectDelemiterEnd) == -1) {
                		logToOutputFile("[CLR] output .. SIZE " + msg.length(), threadName);
                    	dataLength += msg.length();
                    	// Removes "[CLR]" from this chunk before buffering; only the end marker is
                    	// used to split records.
                    	msg = findAndReplace(msg, clrDelimiterStart, "");
                    	reminingData.append(msg);
                    	msg = reminingData.toString();
                    	
                    	// lastIndexOf makes everything up to the final end marker one stored
                    	// entry. A buffer "A[CLRDATA_END]B[CLRDATA_END]C" stores
                    	// "A[CLRDATA_END]B[CLRDATA_END]" and keeps "C" for the next read.
                    	int index = msg.lastIndexOf(clrDelemiterEnd);
                    	if (index == -1) {
                    		continue;
                    	}//--END if
                    	
                    	int endPosition = index + clrDelemiterEnd.length();
            			dataTemp.append(msg.substring(0, endPosition));
            			dataReceived.append(dataTemp);
            			reminingData = new StringBuilder();
            			reminingData.append(msg.substring(endPosition));
            			
            			logToOutputFile("[CLR] storing data .. SIZE " + dataReceived.length() + " with label SIZE " + dataLength, threadName);
                    	
                    	// Stored entries look like "<getTime()>#@#<data>", keyed by this thread's
                    	// name.
                    	dataToProcess = getTime() + "#@#" +  dataReceived.toString();
                    	storeRawData(threadName, dataToProcess);
                    	dataToProcess = "";
                    	dataLength = 0;
                	}//--END
                }//--END IF
                else{
                	
                    // Null comes from end of stream or from the idle close in getDataFromSocket;
                    // both leave the loop after deregistering.
                    ServerSocketCreator.getInstance().removeConnection(socket, threadName, profilerType);
                    logToOutputFile("socket has been closed correctly from the client end", threadName );
                    break;
                }//--END ELSE                
            }//--END WHILE
             
            // Reached only when the loop stopped because of setTerminateFlag. The profiler is sent
            // the removal block before the socket and streams are closed.
            if(isTerminateThread) {
                System.out.println("[" + threadName + "] Closing Thread..");
                sendDataToProfiler(clrRemove + deliminator + endBlock);
                closeSocket(socket);
                closeIOObjects();
                ServerSocketCreator.getInstance().removeConnection(socket, threadName, profilerType);
            }//--END IF

        }//--END TRY
        catch(SocketException e ) {
        	
            ServerSocketCreator.getInstance().removeConnection(socket, threadName, profilerType);
            String errorStackTrace = EgInstallInfo.getStackTraceAsString(e);
            // The thread field comes from open(), so these messages give the same name as
            // threadName.
            logToErrorFile("Error", "ChildThread :SocketException while closing thread " + thread.getName(), errorStackTrace);

        }//--END CATCH_1 
        catch(IOException e){
        	
            ServerSocketCreator.getInstance().removeConnection(socket, threadName, profilerType);
            String errorStackTrace = EgInstallInfo.getStackTraceAsString(e);
            logToErrorFile("Error", "ChildThread :IOException for readLine is caught. Closing thread - " + thread.getName(), errorStackTrace);

        }//--END CATCH_2
        catch (Exception exp) {
	    	closeSocket(socket);
			closeIOObjects();
			ServerSocketCreator.getInstance().removeConnection(socket, threadName, profilerType);
        	String errorStackTrace = EgInstallInfo.getStackTraceAsString(exp);
        	logToErrorFile("Error", "ChildThread : Exception occured; closing thread: " + thread.getName(), errorStackTrace);

        }//--END CATCH_3
    }//--END getNonBtmTestDetails()
    
	/**
	 * Runs the whole BTM session. It waits for settings, sends them and any thresholds, then
	 * stores every complete block it reads in Repository until told to stop or the peer goes away.
	 */
	private void getDotNetTestDetails() {
    	try { 
            
            boolean ignore = true;
    		String dataTemp = "";
            int dataLength = 0;
            
            long maxSleep = 5 * 60 * 1000;
            long totalTimeElapsed = 0;
            long timeInterval = 5 * 1000;
            
            // Tests before sleeping, using <=, so it can sleep 61 times (up to 305000 ms) before
            // giving up. Thresholds are fetched again on each pass, so the set sent is the one
            // from the last poll.
            while ((hMapSettings == null || hMapSettings.size() == 0 ) && (totalTimeElapsed <= maxSleep)) {
                
                System.out.println("[" +threadName+"] sleeping for 5 secs");
                Thread.sleep(timeInterval);
                totalTimeElapsed += timeInterval;
                hMapSettings = ServerSocketCreator.getInstance().getAllSettings(profilerType);
                
                Hashtable thresholdDetails = ServerSocketCreator.getInstance().getAllDescriptorThreshold(profilerType);
                if(thresholdDetails != null && thresholdDetails.size() > 0) {
                	this.hThresholdDetails = (Hashtable) thresholdDetails.clone();
                	}//--END if
                	else {
                		this.hThresholdDetails = new Hashtable<String, String>();
                }//--END else
            }//--END WHILE
            
            if (hMapSettings == null || hMapSettings.size() == 0) {
                System.out.println("[" +threadName+"] closing thread "+threadName);                
                closeSocket(socket);
                closeIOObjects();
                ServerSocketCreator.getInstance().removeConnection(socket, threadName, profilerType);
                return; 
            }//--END IF
            
            // Builds one message from all settings. Each entry is "-&eGAdd&-", then the key, then
            // 14 fields joined by '#'. The ACK marker goes before the first entry, so the message
            // starts with it whatever order the Hashtable gives, and endBlock is added once at the
            // end.
            Set settingKeySet = hMapSettings.keySet();
            Iterator iterator = settingKeySet.iterator();
            String endBlock = "#END_BLOCK#";
            String fullConfigData = "";
            boolean firstConfig = true;
            
            while (iterator.hasNext()) {
                String uniqueKey = (String) iterator.next();
                Settings settings = ((Settings) hMapSettings.get(uniqueKey));
                String sData = settings.getUrlSegments()+"#"+settings.getMaxHealthyUrlsPerTestPeriod() + "#" +settings.getMaxSlowUrlsPerTestPeriod() + "#"+settings.getMaxErrorUrlsPerTestPeriod() + "#" + settings.getSlowUrlThreshold() + "#"+settings.getStalledUrlThreshold() + "#"+settings.getFilteredUrlPatterns() + "#"+settings.getHealthyUrlTrace() +
                        "#"+settings.getMaxSatalledUrlPerTestPeriod() +"#"+settings.getMethodExecCutOff() + "#"+settings.getSqlExecCutOff() + "#"+settings.getMaxSqlQueryPerTransaction() + "#"+settings.getShowCookies() + "#"+settings.getShowHeader();
                sData = "-&eGAdd&-"+uniqueKey+"#" +sData;
                
                if(firstConfig) {
                	sData = "eG_IIS_Monitor_ACK" + sData;
                	firstConfig = false;
                }//--END IF
                
                fullConfigData += sData;
            }//--END WHILE
            
            if(fullConfigData.trim().length() > 0){
            	fullConfigData += endBlock;            	
            }//--END IF
            
            if(DTMProfilerHelper.debugFlag >= 1){
            	System.out.println("[" + threadName + "] full Config data = " + fullConfigData);
            }//--END IF
			sendDataToProfiler(fullConfigData);
            
            /** Sending Threshold details to profiler **/
            settingKeySet = null;
            iterator = null;
            // Each threshold is sent as its own block, its value followed by endBlock, after the
            // settings block.
            if(hThresholdDetails != null && hThresholdDetails.size() > 0) {
                settingKeySet = hThresholdDetails.keySet();
                iterator = settingKeySet.iterator();
                while(iterator.hasNext()) {
                	String tDescriptor = (String) iterator.next();
                	String tdata = (String) hThresholdDetails.get(tDescriptor);
                	tdata += endBlock;
                	if(DTMProfilerHelper.debugFlag >= 1){
                    	System.out.println("[" + threadName + "] full thresoldData = " + tdata);
                    }//--END IF
                	sendDataToProfiler(tdata);
                }//--END While
            }//--END IF
            
            if(DTMProfilerHelper.debugFlag >= 1){
            	System.out.println("[" + threadName + "] Authentication Successfull Starting DataCollection Child Thread: " + threadName);
            }//--END IF
                        
            // Passed to getDataFromSocket as its logging switch, so "reading.." is logged only for
            // the read after a complete block, not during a partial one.
            boolean isCompleteBlock = false;
            StringBuilder reminingData = new StringBuilder();
            StringBuilder dataTemp1 = new StringBuilder();
			StringBuilder dataReceived = new StringBuilder();
            String dataToProcess = "";
            String delimiter = "[BLOCKEND];=;";
            while (!isTerminateThread) {

				dataTemp1 = new StringBuilder();
				dataReceived = new StringBuilder();
    			dataTemp = "";
            	dataTemp1.append(dataReceived);
    			dataReceived = new StringBuilder();
            	dataLength = 0;
                String msg = getDataFromSocket(reader, isCompleteBlock);               
				dataLength = 0;
				int position = 0;
				if (msg != null) {
							
					reminingData.append(msg);
					msg = reminingData.toString();
					
					// Same scheme as the CLR loop: all text up to the last "[BLOCKEND];=;" is
					// stored as one entry, and the tail waits in reminingData.
					int index = msg.lastIndexOf(delimiter);
					if (index == -1) {
						isCompleteBlock = false;
						continue;

					} //--END if

					isCompleteBlock = true;
					if(DTMProfilerHelper.debugFlag >= 1) {
		                 System.out.println("[ChildThread]: " + threadName + " complete data has been recieved: ");
		            }//END IF
					int endPosition = index + delimiter.length();
					dataToProcess = msg.substring(0, endPosition);
					reminingData = new StringBuilder();
					reminingData.append(msg.substring(endPosition));
					
					if (DTMProfilerHelper.isThreadDebug) {
						msg = "dataToProcess SIZE >>" + dataToProcess.length();
						if (reminingData.length() > 0) {
							msg += " ; remaining >>" + reminingData.length();
							}//--END if
							
						logToOutputFile(msg, threadName);
						}//--END if
										
						if(dataToProcess.length() == 0 )
						{
						    continue;
						    }//--END IF
							
						dataToProcess = getTime() +"#@#"+ dataToProcess;
						// Each entry is timestamped with "#@#" like CLR records, but goes to
						// Repository, not a profiler helper.
						Repository.getInstance().storeRawData(threadName, dataToProcess);
						
				}//--END IF
				else{
					ServerSocketCreator.getInstance().removeConnection(socket, threadName, profilerType);
					if(DTMProfilerHelper.debugFlag >= 1) {
		                 System.out.println("[" + threadName + "]: socket has been closed correctly from the client end");
		            }//--END IF
		            break; 
				}//--END ELSE                                              
			}//--END WHILE
			
            // On a requested stop this path closes and deregisters without sending any block to
            // the profiler, unlike the CLR path.
            if(isTerminateThread) {
                System.out.println("[" + threadName + "] Closing Thread..");
                closeSocket(socket);
                closeIOObjects();
                ServerSocketCreator.getInstance().removeConnection(socket, threadName, profilerType);
            }//--END IF

        }//--END TRY
        catch(SocketException e ) {
        	
            ServerSocketCreator.getInstance().removeConnection(socket, threadName, profilerType);
            String errorStackTrace = EgInstallInfo.getStackTraceAsString(e);
            logToErrorFile("Error", "ChildThread :SocketException while closing thread " + thread.getName(), errorStackTrace);

        }//--END CATCH_1 
        catch(IOException e){
            ServerSocketCreator.getInstance().removeConnection(socket, threadName, profilerType);
            String errorStackTrace = EgInstallInfo.getStackTraceAsString(e);
            logToErrorFile("Error", "ChildThread :IOException for readLine is caught. Closing thread - " + thread.getName(), errorStackTrace);

        }//--END CATCH_2
        catch (Exception exp) {
	    	closeSocket(socket);
			closeIOObjects();
			ServerSocketCreator.getInstance().removeConnection(socket, threadName, profilerType);
        	String errorStackTrace = EgInstallInfo.getStackTraceAsString(exp);
        	logToErrorFile("Error", "ChildThread : Exception occured; closing thread: " + thread.getName(), errorStackTrace);

        }//--END CATCH_3

    }//--END

    /**
     * Sets each stream to null after closing it, so a second call skips it; an exception is logged
     * and stops the rest.
     */
    private void closeIOObjects(){
        try{
            if(reader!= null){
                reader.close();
                reader = null;
            }//--END IF
            if(writer!=null){
                writer.close();
                writer = null;
            }//--END IF
        }//--END TRY
        catch(Exception e){
        	
        	String errorTrace = EgInstallInfo.getStackTraceAsString(e);
        	logToErrorFile("Error", "ChildThread : Exception occured while closing IO objects: " + thread.getName(), errorTrace);
        }
    }//--END 
    
    private void closeSocket(Socket socket) {
		try {
			if (socket != null) {
				socket.close();
			}//--END if
		} catch (IOException e) {

			logToErrorFile("Error", "ChildThread", EgInstallInfo.getStackTraceAsString(e));
		}//--END CATCH
	}//--END closeSocket

    /**
     * Call once, right after the constructor. The timeout makes an idle read end with
     * SocketTimeoutException instead of blocking, and the given name becomes threadName in run().
     * Failures are logged here and not rethrown to the caller.
     */
    public void open(String name) throws IOException
    {
        try
        {
            
            String sData = "";
            InputStream inpReader=socket.getInputStream();
            socket.setSoTimeout(readTimeOut);
            this.reader = new BufferedReader(new InputStreamReader(inpReader,"UTF-8"));
            writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(),"UTF-8") );
            thread = new Thread(this,name);
            if(DTMProfilerHelper.debugFlag >= 1) {
                 System.out.println("ChildThread: " + name+" got created");
            }//END IF
            thread.start();
        }//--END TRY
        catch(Exception exp)
        {
        	logToErrorFile("Error", "ChildThread : Open() ", EgInstallInfo.getStackTraceAsString(exp));
        }//--END CATCH
    }//--END OPEN
        
    /**
     * Returns at most 64000 chars, possibly less than one block. It returns "" when a read times
     * out or the connection is still within the idle window. It returns null at end of stream, and
     * after closing socket and streams once maxTimeOut passes with no data.
     */
    private String getDataFromSocket(BufferedReader reader, boolean isLoggable) throws IOException {        
        int bufferSize = 64000;
        int length = 0;
        String dataReceived = "";
        char[] inBuffer = new char[bufferSize];
        
        /** Log the read only when asked for and thread debugging is on **/
        
        if (isLoggable && DTMProfilerHelper.isThreadDebug) {
			logToOutputFile("reading..", threadName);
		}//--END if
        
        try {
            // BufferedReader.read returns -1 at end of stream, which falls into the null branch
            // below.
            length = reader.read(inBuffer);
        } catch (SocketTimeoutException e) {
            length = 0; // no data within readTimeOut
        }
        if(length > 0){
            lastDataRecivedTime = System.currentTimeMillis();
            dataReceived = new String(inBuffer, 0 , length);             
        }//--END IF
        else if(length == 0){
            long currentMillis = System.currentTimeMillis();
            // With data last seen at T, an empty read at T plus 15 minutes plus 1 ms closes the
            // connection. Before any data has arrived this never triggers.
            if (lastDataRecivedTime > 0 && (currentMillis - lastDataRecivedTime) > maxTimeOut){
            	logToOutputFile("Since, there is no data from profiler for 15 mints, Closing the thread explicitly !!",threadName );
            	closeSocket(socket);
            	closeIOObjects();
            	dataReceived = null;
            }//--END if
        }//--END ELSE IF
        else dataReceived = null; // end of stream: the client closed the socket
        
        return dataReceived;
    }//--END 
    
    /**
     * Does nothing when stack is null. The file is opened in append mode for each message and
     * closed after one line of the form "date type message: stack".
     */
    private synchronized void logToErrorFile(String messageType, String message, String stack)
	{
        /* stack to be printed ok*/
		if (stack == null){
			return;
		}
		
		String date = dateInfo.egetDate();

		try
		{
			
			/* log directory creation */
			File dir = new File(fileDir);
			
			if( !dir.exists() ){
				dir.mkdir();
			}//--END IF
			
			File logFile = new File(errorLogFilePath);
            
			if(!logFile.exists() ){
				logFile.createNewFile();
			}//--END IF
			
			// Size is checked before writing, so the file can pass 5,000,000 bytes by one entry.
			// It is then renamed to error_log.1, replacing the old one, so at most two error files
			// exist.
			if(logFile.length() > errorFileSizeLimit){
				
				String filePath = fileDir + "error_log.1";
				
				File file = new File(filePath);
				
				if (file.exists()){
					file.delete();
				}//--END IF
				EgInstallInfo.fileRename(logFile, file);
			}//--END IF

			this.logWriter = new PrintWriter(new FileWriter(errorLogFilePath, true));
		}//--END 
		catch (Exception e){
			System.err.println(
					"[ServerSocketCreator] Cannot open log file "
							+ errorLogFilePath);
			return;
		}//--END 

		try{
			String log = new String(date + " " + messageType + " " + message + ": "
					+ stack);
			logWriter.println(log);
			logWriter.close();
		}//--END TRY
		catch (Exception e){
			System.err
					.println(
							"[ServerSocketCreator] Error while writing into log file "
									+ errorLogFilePath);
		}//--END
		
		logWriter = null;
	}//--END logToErrorFile()
	
     /**
      * Writes only while thread debugging is on, one line per call, to
      * fileDir/<threadNum>_<fileCount>.txt. Thread "T1" fills T1_1.txt until it passes 100,000,000
      * bytes, then moves to T1_2.txt and keeps the old file.
      */
     private void logToOutputFile(String log, String threadNum) {
	   	
    	 if (log == null || !DTMProfilerHelper.isThreadDebug) {
    		 return;
    	 }//--END if
    	 
			/* log directory creation */
			File dir = new File(fileDir);

			// mkdir creates only the last directory, so if agent/logs is missing, opening the file
			// fails and the line is dropped with a console note.
			if( !dir.exists() ){
				dir.mkdir();
			}//--END IF
			String filePath = "";
			try {
				
				
				filePath = fileDir + threadNum + "_" + fileCount + ".txt";
				File outFile = new File(filePath);

				if (!outFile.exists()) {
					outFile.createNewFile();
				}//--END IF


				if (outFile.length() > logFileSizeLimit) {
					fileCount++;
					filePath = fileDir + threadNum + "_" + fileCount + ".txt";
					outFile = new File(filePath);
					outFile.createNewFile();
				}//--END IF

				this.logWriter = new PrintWriter(new FileWriter(filePath, true));

			}//--END 
			catch (Exception e) {
				System.err.println("Cannot open log file ");
				return;
			}//--END 
			
			String message  = getTime() + " " + log;
			logWriter.println(message);
			logWriter.flush();
			logWriter.close();
						
			logWriter = null;
    	}//-- END logToOutputFile

    
    /**
     * Gives day/month and time to the millisecond, with two spaces and no year, e.g. "07/03
     * 14:05:09.123". The format is built on every call, and null is returned if formatting throws.
     */
    private String getTime(){
    	String date = null;
    	try{
    		SimpleDateFormat enc = new SimpleDateFormat(
			"dd/MM  HH:mm:ss.SSS");
    		date = enc.format(Calendar.getInstance().getTime());	    	
    	}//--END TRY
    	catch(Exception e){
    	}
    	return date;
    }//--END 
    
  /**
   * Replaces every occurrence by repeatedly cutting inString after the match: ("[CLR]a[CLR]b",
   * "[CLR]", "") gives "ab". oldStr must be non-empty, since an empty one is found at index 0 each
   * pass without shortening inString.
   */
  public static  String findAndReplace( String inString, String oldStr,
        String newStr )
    //Replace all occurances of oldStr with newStr in
    //String inString.
    {
       // Get the length of the string
       int lenInString = inString.length();

       // The result will accumulate here
       StringBuffer result = new StringBuffer( lenInString );

       // Find the first occurance and copy characters
       //   preceding it to the result
       int index=inString.indexOf(oldStr);
       while ( index > -1)
       {

           if( index == 0)
           {
               result.append ( newStr );
           }
           else
           {
               String temp = inString.substring(0, index);
               result.append ( temp + newStr );
           }
          inString = inString.substring(index + oldStr.length());

           // Finding next occurance
          index=inString.indexOf(oldStr);
       }
       if(inString.length() > 0)
           result.append(inString);

       return result.toString();

    }//--END
  
  /**
   * null and false give 0, true gives 1.
   */
  private int getIntegerValueOfBoolean(Boolean value){
      	int returnVal = 0;
      	
      	try{
      		boolean isTrue = false;
			if (value != null) {
				isTrue = value;
			}//--END IF
			
			if (isTrue) {
				returnVal = 1;
			}//--END IF
      	}//--END TRY
      	catch(Exception e) {
      		returnVal = 0;
      		e.printStackTrace();
      	}//--END 
      	
      	return returnVal;
      }//--END getIntegerValueOfBoolean
  
  /**
   * A null Integer gives 0.
   */
  private int getIntegerValue(Integer value){
	int returnVal = 0;
	
	try{
		if (value != null) {
			returnVal = value.intValue();
		}//--END IF
		
	}//--END TRY
	catch(Exception e) {
		returnVal = 0;
		e.printStackTrace();
	}//--END 
	
	return returnVal;
  }//--END getIntegerValue

  
}//--END ChildThread
