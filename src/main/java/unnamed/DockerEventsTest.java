/*
 * Counts container lifecycle events reported by the daemon's HTTP events API between successive
 * computeMeasures calls. The first call only records a start time; each later call requests
 * /events for the window since then, parses each returned line as JSON with Gson into a
 * "~!~"-separated record, and tallies create, destroy, start, stop and die/oom actions into six
 * measures. In agentless mode the window follows the server's clock, read once from the date
 * command and then advanced by the agent's elapsed time. executeRemoteApiCommand does the HTTP GET
 * with optional basic credentials and returns the body line by line.
 */
package unnamed;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

public class DockerEventsTest extends DockerBase{
	private  SimpleDateFormat sdfDate = new SimpleDateFormat ( "yyyy-MM-dd" ) ;
	private  SimpleDateFormat sdfTime = new SimpleDateFormat ( "HH:mm:ss" ) ;
	/**
	 * Makes the first computeMeasures call a baseline-only pass; the two times below carry the
	 * window start between calls, in milliseconds.
	 */
	boolean firstTime = true;
	long previousServerTime = 0;
	long previousAgentTime = 0;
	public ArrayList al_EventsDetails = new ArrayList();
	public ArrayList al_CreateEventDetails = new ArrayList();
	public ArrayList al_DeleteEventDetails = new ArrayList();
	public ArrayList al_StartEventDetails = new ArrayList();
	public ArrayList al_StopEventDetails = new ArrayList();
	public ArrayList al_DieEventDetails = new ArrayList();
	public ArrayList al_totalEvents = new ArrayList();
	/**
	 * Replaced at the end of each computeMeasures with a copy of the helper's id/name map, and
	 * only when that map is non-null.
	 */
	Hashtable ht_IdNameMap = new Hashtable(); // key containerId, value containerName
	
	public DockerEventsTest(String args[]) {
		super(args);
		needAgentlessDD = true;
		setMeasureCount(measureCount);
	}
	
	/**
	 * The per-category lists and al_totalEvents only grow across computeMeasures calls until this
	 * replaces them with empty ones; the time-window fields are kept.
	 */
	public void freeTest()
	{
		al_EventsDetails = new ArrayList();
		al_CreateEventDetails = new ArrayList();
		al_DeleteEventDetails = new ArrayList();
		al_StartEventDetails = new ArrayList();
		al_StopEventDetails = new ArrayList();
		al_DieEventDetails = new ArrayList();
		al_totalEvents = new ArrayList();
		ht_IdNameMap = new Hashtable(); // key containerId, value containerName
	}
	
	public void computeMeasures(Hashtable ht) {
	
		Hashtable datahash = new Hashtable();
		
		if(firstTime)
		{
			// Outside agentless mode both start times are the agent's clock; otherwise the start
			// is the server's date output, and it stays 0 if that cannot be parsed.
			if(!meAgentless)
			{
				previousServerTime = System.currentTimeMillis();
				previousAgentTime = System.currentTimeMillis();
			}
			else
			{
				ArrayList serverDateList = executeCommand("date");
				String currentServerDateStr = null;
				if(serverDateList != null && serverDateList.size() > 0)
				{
					currentServerDateStr = (String)serverDateList.get(0);
				}
				Date serverDate = getServerDate(currentServerDateStr);
				
				if(serverDate != null)
					previousServerTime = serverDate.getTime();
				
				previousAgentTime = System.currentTimeMillis();
			}
			firstTime = false;
			// No measures are added on this first pass.
			return;
		}
		Hashtable idNameMap = helper.getContainerIdNameMap();
		long till = 0;
		long currentAgentTime = System.currentTimeMillis();
		if(!meAgentless)
		{
			till = System.currentTimeMillis() ;
		}
		else
		{
			// advance the server time by the elapsed agent time
			long diff = currentAgentTime - previousAgentTime;
			if(previousServerTime > 0)
				till = previousServerTime + diff;
			else
			{
				previousServerTime = previousAgentTime;
				till = currentAgentTime;
			}
		}
		
		// The API takes seconds, so 1000000 to 1060000 ms becomes since=1000 and until=1060.
		al_EventsDetails  = getEventDetails(previousServerTime/1000, till/1000);
		
		double totalEventsCount = 0;
		double createContainer_Count = 0;
		double deleteContainer_Count = 0;
		double startContainer_Count = 0;
		double stopContainer_Count= 0;
		double dieCount = 0;
		
		if(al_EventsDetails != null && al_EventsDetails.size() > 0)
		{
			// The total counts every returned line, including ones that fail to parse or are not
			// container events.
			totalEventsCount =  al_EventsDetails.size();
			int size = (int)totalEventsCount;
			
			for(int i=0; i < size; i++)
			{
				String eventJson =  (String)al_EventsDetails.get(i);
				if(eventJson ==  null)
					continue;
				
				String action = "";
				String eventString = "";
				String eventType = "";
				try
				{
					JsonObject eventObject_JsonObj = (JsonObject) new JsonParser().parse(eventJson);
					if(eventObject_JsonObj.has("Action"))
					{
						// toString on a JSON string keeps its surrounding quotes, which
						// getRemoveQuotes strips.
						action = getRemoveQuotes(eventObject_JsonObj.get("Action").toString());
					}
					String timeStr = "";
					if(eventObject_JsonObj.has("time"))
					{
						JsonElement timeStr_element = eventObject_JsonObj.get("time");
						if(timeStr_element != null && timeStr_element.isJsonPrimitive())
						{
							// time is in epoch seconds; multiplying by 1000L keeps the product in
							// long range, since int seconds times int 1000 would overflow for
							// present-day values.
							int timeStamp = timeStr_element.getAsInt();
							Date currDate = new Date(timeStamp *1000L);
							timeStr = currDate.toString();
						}
					}
					if(eventObject_JsonObj.has("Type"))
					{
						eventType = getRemoveQuotes(eventObject_JsonObj.get("Type").toString());
					}
					String containerId = "";
					String containerName = "";
					String imageName = "";
					if(eventObject_JsonObj.has("Actor"))
					{
						JsonObject actor_JsonObj = eventObject_JsonObj.getAsJsonObject("Actor");
						if(actor_JsonObj != null)
						{
							if(actor_JsonObj.has("ID"))
							{
								containerId = getRemoveQuotes(actor_JsonObj.get("ID").toString());
							}
							if(actor_JsonObj.has("Attributes"))
							{
								JsonObject attributes_JsonObj = actor_JsonObj.getAsJsonObject("Attributes");
								if(attributes_JsonObj != null)
								{
									if(attributes_JsonObj.has("name"))
									{
										containerName = getRemoveQuotes(attributes_JsonObj.get("name").toString());
									}
									if(attributes_JsonObj.has("image"))
									{
										imageName = getRemoveQuotes(attributes_JsonObj.get("image").toString());
									}
								}
							}
						}
					}
					// Record layout is time~!~id~!~name~!~image~!~action~!~type; any missing field
					// stays an empty string.
					eventString = timeStr + "~!~" + containerId +"~!~"+containerName+"~!~"+imageName+"~!~"+action+"~!~"+ eventType;
					al_totalEvents.add(eventString);
				}
				catch(Exception e)
				{
					System.out.println(reportingName +" [DockerEventsTest] exception occured while parsing the json string ");
					e.printStackTrace();
				}
				// An event without a Type also counts as a container event; die and oom share one
				// counter.
				if(action != null && action.length() > 0 && (eventType.length() == 0 || eventType.equalsIgnoreCase("container")))
				{
					if(action.equalsIgnoreCase("stop"))
					{
						stopContainer_Count++;
						al_StopEventDetails.add(eventString);
					}
					else if(action.equalsIgnoreCase("start"))
					{
						startContainer_Count++;
						al_StartEventDetails.add(eventString);
					}
					else if(action.equalsIgnoreCase("destroy"))
					{
						deleteContainer_Count++;
						al_DeleteEventDetails.add(eventString);
					}
					else if(action.equalsIgnoreCase("create"))
					{
						createContainer_Count++;
						al_CreateEventDetails.add(eventString);
					}
					else if(action.equalsIgnoreCase("die") || action.equalsIgnoreCase("oom"))
					{
						dieCount++;
						al_DieEventDetails.add(eventString);
					}
				}
			}				
		}
		ArrayList allMetricsTableRows = new ArrayList();
		allMetricsTableRows.add(new Double(totalEventsCount));
		allMetricsTableRows.add(new Double(createContainer_Count));
		allMetricsTableRows.add(new Double(deleteContainer_Count));
		allMetricsTableRows.add(new Double(startContainer_Count));
		allMetricsTableRows.add(new Double(stopContainer_Count));
		allMetricsTableRows.add(new Double(dieCount));
		addNewMeasure(allMetricsTableRows);
		// The window start advances only when the request returned a list, even an empty one;
		// after a null result the next call asks again from the same start.
		if(al_EventsDetails != null)
		{
			previousServerTime = till;
			previousAgentTime = currentAgentTime;
		}
		if(idNameMap != null)
			ht_IdNameMap = (Hashtable)idNameMap.clone();

	}
	
	/**
	 * Strips at most one leading and one trailing quote: "\"start\"" gives start, and a lone quote
	 * becomes empty.
	 */
	private String getRemoveQuotes(String str)
	{
		if(str != null)
		{
			if(str.startsWith("\""))
			{
				str = str.substring(1);
			}
			if(str.endsWith("\""))
			{
				str = str.substring(0, str.length() - 1);
			}
		}
		return str;
	}
	public Date getServerDate(String dt)
	{
		if(dt==null)
		{
			return null;
		}
		// Uses the JVM default locale and time zone, not the English/UTC pair in DockerBase;
		// computeMeasures calls this override.
		SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy"); 
		Date serverDate = null;
		try{
			serverDate = formatter.parse(dt);
		}catch(Exception e){
			e.printStackTrace();
		}
		return serverDate;
	}
	
	
	public ArrayList getEventDetails(long fromTime, long tillTime)
	{
		// Negative bounds give null, which computeMeasures treats as a failed request.
		if(fromTime < 0 || tillTime < 0)
			return null;
		else
		{
			// The path is relative; executeRemoteApiCommand sends it to the host and port stored
			// in info.
			String command ="/events?since="+fromTime+"&until="+tillTime;
			ArrayList output = executeRemoteApiCommand(command);	
			if(isDebugOn)
				System.out.println(reportingName +" [DockerEventsTest]  EventDetails output = " + output);
			return output;
		}
			
	}
	
	/**
	 * Two calls one minute apart: the first only sets the baseline, and the second collects that
	 * minute's events.
	 */
	public static void main(String s[])
	{
		DockerEventsTest det = new DockerEventsTest(s);
		
		int count = 2;
		for(int i = 0; i < count; i++)
		{
			det.computeMeasures(new Hashtable());
			try
			{
				Thread.sleep(1 *60*1000);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	
	
	public ArrayList executeRemoteApiCommand(String command)
	{
				
		// Returns null when info, the command or the host ip is missing, the same as for a failed
		// request.
		if(info == null || command == null)
		{
			System.out.println(reportingName + "[DockerEventsTest] info is "+info + "\t or command is " + command + "so return");
			return null;
		}
		
		String s = "";
		ArrayList output = new ArrayList();
		DefaultHttpClient client = null;
		try{ 
			int webPort  = info.getDockerWebPort();
			String ip = info.getDockerIp();
			String user  = info.getDockerUser();
			String pass = info.getDockerPass();
	
			if(ip == null)
				return null;
			HttpHost targetHost = new HttpHost(ip, webPort, "http");
			client = new DefaultHttpClient();
			client = WebClientDevWrapper.wrapClient(client);

		    // Credentials are set only when both user and password exist, scoped to this host and
		    // port.
		    if(user != null && pass != null)
		    client.getCredentialsProvider().setCredentials(
		    		new AuthScope(targetHost.getHostName(), targetHost.getPort()), 
		    		new UsernamePasswordCredentials(user, pass));
		  
		       BasicHttpContext localcontext = new BasicHttpContext();

		       HttpGet getter = new HttpGet(command);
		       HttpResponse response = client.execute(targetHost, getter, localcontext);
		  		
			   HttpEntity entity =  response.getEntity();
			   if(entity != null){
					InputStream is = entity.getContent();
					   try {
					    	BufferedReader br = new BufferedReader(new InputStreamReader(is));
					    	
					    	String line1 = "";
					    	long processStartTime = System.currentTimeMillis();
					    	int stdoutCount = 0;
					    	// Each trimmed line becomes one list entry; computeMeasures parses
					    	// every entry as one JSON event.
					    	while ((line1 = br.readLine()) != null){
									line1 = line1.trim();
									output.add(line1);
									System.out.println(" DockerEventsTest line : " + line1);
									s = line1;
									stdoutCount++;
							}
							try {
								br.close();
							} catch(Exception rt) {
							}
					    } catch (IOException ex) {
					    	System.out.println("first catch");
					    	throw ex;
					    } catch (RuntimeException ex) {
					    	System.out.println("second catch");
				            // Aborting the request releases the connection before the exception is
				            // rethrown to the outer catch.
				            getter.abort();
				            throw ex;
				          } finally {
						   System.out.println("finaly");
						   try {
							   is.close();
						   } catch(Exception rt) {
						   }
						}
					
			   }
			   else
				   System.out.println(reportingName + "[DockerEventsTest] entity is " + entity + " so return");
		}
		catch (Exception e) {
			System.out.println(" final catch");
			e.printStackTrace();
			// Any failure, including a rethrown read error, makes the result null rather than a
			// partial list.
			output = null;
		}
		finally {
			// A new client is built for every call, so its connection manager is shut down on
			// every exit path.
			if(client != null)
				client.getConnectionManager().shutdown();
		}
		if(isDebugOn)
			System.err.println(reportingName +"[DockerEventsTest] [executeCommands] end time -> " + new Date() + " for command -> " + command);
		return output;
	}	
	
	
	public String getISO8601DateString(Date d) {
		String dstr = sdfDate.format(d) + "T" + sdfTime.format(d);
		return dstr;
    }
}
