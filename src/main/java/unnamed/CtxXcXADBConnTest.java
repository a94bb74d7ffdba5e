/*
 * Tracks a database connection state from Windows application-log events 1200 (up) and 1201 (down)
 * raised by the Citrix Broker and High Availability services. It reports availability (100, 0 or
 * -5) and a down duration in minutes. computeMeasures runs wevtutil through EgUtilities and
 * remembers the newest record id, so each later run reads only events newer than the previous run.
 * The first run seeds the state from whichever of the two events is newest; after that a 1201
 * starts or extends the outage and a 1200 clears it. The outage timestamp is kept as a single
 * double in a per-test file, which setDiffTime reads and rewrites on each down interval.
 */
package unnamed;

import com.eg.EgLangInfo;
import com.egurkha.util.EgUtilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

/*
 * This policy is to monitor Citrix "Database Connection" on the controller.
 */

public class CtxXcXADBConnTest extends GenericTest
{
	private boolean firstTime 		= true;
	private EgUtilities util 		= null;
	private static String upEventID = "1200";
	private static String downEventID = "1201";
	private String previousEventId	= "";
	/**
	 * Holds the timestamp, in milliseconds, from which the next down interval is measured; it is
	 * deleted when an up event arrives.
	 */
	private String fileName         = EgInstallInfo.getInstallDir() + "/agent/logs/xddb_"+reportingName+".log";
	private double currSystemTime 	= 0.0d;

	// Record id of the most recent event viewer event
	private long lastEventRecordId 	= 0l;
	/**
	 * Minutes the connection has been down, summed across runs by setDiffTime and reset to 0 on an
	 * up event.
	 */
	private double diffTime			= 0.0d;
	/**
	 * 100 when the last event seen is 1200, 0 for 1201, -5 while unknown.
	 */
	private double dbAvailibilty = -5.0d;
	private double dbAvailibityDuration	= -5.0d;
	private DataOutputStream dos = null;
    private DataInputStream dis = null;
    private File f =null;

	public CtxXcXADBConnTest(String[] sysArgs)
	{
		super(sysArgs);
		setMeasureCount(measureCount);
		isNewDynamicInfoTest = true;
	} // Constructor

	@Override
	public void computeMeasures(Hashtable profileParams)
	{
		try
		{
			if (meAgentless)
			{
				System.out.println("[CtxXcXADBConnTest] Agentless not support. So return!");
				return;
			}
			// Windows event viewer command to get the latest event of the application log
			String wmiEventLogCommand = "wevtutil.exe qe application /c:1 /rd:true /f:xml";
			String wmiEventLogCommand_1 = "" ;

			// On the first run lastEventRecordId is still 0, so only the newest event of any kind
			// is fetched and wmiEventLogCommand_1 stays empty; the first-run branch returns before
			// using it.
			if(lastEventRecordId > 0)
			{
				wmiEventLogCommand = "wevtutil.exe qe application \"/q:*[System[EventRecordID > "+lastEventRecordId+"]]\" /c:1 /rd:true /f:xml";

				// the database connection state is read from the events 1200/1201 of the
			    //"Citrix Broker Service" and "Citrix High Availability Service" sources.
				wmiEventLogCommand_1 = "wevtutil.exe qe application \"/q:*[System[(Provider[@Name='Citrix Broker Service' or @Name='Citrix High Availability Service']) and (EventRecordID > "+lastEventRecordId+") and (EventID=1201 or EventID=1200) ]]\" /c:1 /rd:true /f:text";
			}
			if(util == null)
				util = EgUtilities.createInstance();
			
			// Record id of the newest application event of any source, used only to move the
			// starting point forward.
			long newEventRecordId = getLastEventRecordId(wmiEventLogCommand);
			if(newEventRecordId > lastEventRecordId)
			{
				lastEventRecordId = newEventRecordId;
			}
			ArrayList measureValL  =  new ArrayList();
			if(firstTime)
			{
				String wmicmd2 = "wevtutil.exe qe application \"/q:*[System[(Provider[@Name='Citrix Broker Service' or @Name='Citrix High Availability Service']) and (EventID=1200) ]]\" /c:1 /rd:true /f:xml";
				String wmicmd3 = "wevtutil.exe qe application \"/q:*[System[(Provider[@Name='Citrix Broker Service' or @Name='Citrix High Availability Service']) and (EventID=1201) ]]\" /c:1 /rd:true /f:xml";
				long upEventRecordId = getLastEventRecordId(wmicmd2);
				long downEventRecordId = getLastEventRecordId(wmicmd3);
				// Record ids grow with time, so the larger id is the later event: for example up
				// 500 and down 480 gives 100. Equal ids, such as both 0 when neither event exists,
				// leave the state unknown.
				if(upEventRecordId > downEventRecordId)
				{
					dbAvailibilty = 100.0d;
					previousEventId = upEventID;
				}
				else if(upEventRecordId < downEventRecordId)
				{
					dbAvailibilty = 0.0d;
					// The outage start is taken as the current time, since the event's own time is
					// not read here.
					currSystemTime = System.currentTimeMillis();
					writeDoubleToFile(currSystemTime);
					previousEventId	= downEventID;
				}
				else
				{
					dbAvailibilty = -5.0d;
				}
				dbAvailibityDuration = -5.0d;
				firstTime = false;
				
				measureValL.add(new Double(dbAvailibilty));
				measureValL.add(new Double(dbAvailibityDuration));
				addNewMeasure(measureValL);
				return ;
			}
			
			// Same output shape as in getLastEventRecordId: element 0 holds the text lines of the
			// event.
			ArrayList outList1 = util.getExecOutputLines(wmiEventLogCommand_1) ;

			if(outList1 == null || outList1.size() < 2)
			{
				System.out.println("[CtxXcXADBConnTest] outList1 is NULL or size is Zero. So return!");
				return ;
			}

			ArrayList cmdInfo1 = (ArrayList) outList1.get(0);
			// No newer event means the state has not changed, so the previous values are reported
			// again, with the down duration extended if still down.
			if(cmdInfo1 == null || cmdInfo1.size() == 0)
			{
				System.out.println("[CtxXcXADBConnTest] cmdInfo1 for eventid is NULL or size is Zero. So return!");
				setPreviousMeasure();
				return ;
			}
			
			String sourceStrId = EgLangInfo.getAgentCommandSearch("EventLog", "Citrix Broker Service");
			int sizeOfCmdInfo1 = cmdInfo1.size();
			for(int i=0;i<sizeOfCmdInfo1;i++)
			{
				String str1 = (String)cmdInfo1.get(i);
				if(str1 != null && str1.trim().length() != 0)
				{
					str1 = str1.trim();
					if(str1.indexOf("Source") != -1)
					{
						// A Source line naming neither queried source makes the run repeat the
						// previous state instead of reading the event.
						if(str1.indexOf(sourceStrId) == -1 && str1.indexOf(EgLangInfo.getAgentCommandSearch("EventLog", "Citrix High Availability Service")) == -1)
						{
							setPreviousMeasure();
							return ;
						}
					}
					
					// In the text output the line reads like "Event ID: 1201"; the value after the
					// first colon is taken.
					if(str1.indexOf("Event ID:") != -1)
					{
						String eventIDStr = str1.substring((str1.indexOf(":")+1),str1.length());
						if(eventIDStr != null && eventIDStr.trim().length() != 0)
						{
							eventIDStr = eventIDStr.trim();
							previousEventId	= eventIDStr;
							if(eventIDStr.equalsIgnoreCase(upEventID))
							{
								dbAvailibilty 				= 100.0d;
								dbAvailibityDuration 			= -5.0d;
								diffTime					= 0.0d;
								// With the stored timestamp removed, the next down event finds no
								// file and counts measurePeriod as its first interval.
								if(f != null && f.exists())
								{
									f.delete() ; // will delete existing file
								}
							}
							else
							{
								// Any event id other than 1200 counts as down; setDiffTime adds
								// the minutes since the stored time to diffTime before it is
								// reported.
								setDiffTime();
								dbAvailibilty 				= 0.0d;
								dbAvailibityDuration 			= diffTime;
							}
							break;
						} // eventIDStr if close point
					}
				} // removing null if point
			}
			measureValL.add(new Double(dbAvailibilty));
			measureValL.add(new Double(dbAvailibityDuration));
			addNewMeasure(measureValL);
		}
		catch (Exception ex)
		{
			logToErrorFile("ERROR","CtxXcXADBConnTest", EgInstallInfo.getStackTraceAsString(ex));
		}
	}

	/**
	 * Returns the EventRecordID of the first event in the XML output of cmd, or 0 when the command
	 * yields nothing, the tag is missing or parsing fails. For
	 * "<Event>...<EventRecordID>310</EventRecordID>" it returns 310. It relies on computeMeasures
	 * having created util first.
	 */
	public long getLastEventRecordId(String cmd)
	{
		long lastRecordId = 0l;
		try
		{
			ArrayList outList = util.getExecOutputLines(cmd);
			//outList = [[<Event>, <EventRecordID>310</EventRecordID>, <Opcode>0</Opcode>,.]
			if(outList == null || outList.size() < 2)
			{
				System.out.println("[CtxXcXADBConnTest] outList is NULL or size is Zero. So return!");
				return lastRecordId;
			}

			ArrayList cmdInfo = (ArrayList) outList.get(0);
			if(cmdInfo == null || cmdInfo.size() == 0)
			{
				System.out.println("[CtxXcXADBConnTest] cmdInfo is NULL or length is Zero. So return!");
				return lastRecordId;
			}
			String xmlData = (String)cmdInfo.get(0);
			if(xmlData == null || xmlData.trim().length() == 0)
			{
				System.out.println("[CtxXcXADBConnTest] xmlData is NULL or length is Zero. So return!");
				return lastRecordId;
			}
			int recordId = xmlData.indexOf("<EventRecordID>");
			if(recordId < 0)
			{
				return lastRecordId;
			}
			String currentEventRecordId = xmlData.substring((recordId+"<EventRecordID>".length()),xmlData.indexOf("</EventRecordID>"));
			if(currentEventRecordId == null || currentEventRecordId.trim().length() == 0)
			{
				System.out.println("[CtxXcXADBConnTest] currentEventRecordId is NULL or length is Zero. So return!");
				return lastRecordId;
			}
			lastRecordId= Long.parseLong(currentEventRecordId.trim());
		}
		catch(Exception ex)
		{
			logToErrorFile("ERROR","CtxXcXADBConnTest", EgInstallInfo.getStackTraceAsString(ex));
		}
		return lastRecordId;
	}

	/**
	 * Repeats the last known availability; while the last event was 1201 it also adds the elapsed
	 * minutes, so the duration keeps growing across runs that bring no new events.
	 */
	private void setPreviousMeasure()
	{
		try
		{
			if(previousEventId.equalsIgnoreCase(downEventID))
			{
				setDiffTime();
				dbAvailibityDuration = diffTime;
			}
			ArrayList measureValL = new ArrayList();
			measureValL.add(new Double(dbAvailibilty));
			measureValL.add(new Double(dbAvailibityDuration));
			addNewMeasure(measureValL);
		}catch(Exception ex){
			logToErrorFile("ERROR","CtxXcXADBConnTest", EgInstallInfo.getStackTraceAsString(ex));
		}
	}
	
	/**
	 * Overwrites the file with one 8-byte double, creating the File object on first use; on an
	 * error the stack trace is printed and the value is not stored.
	 */
	private void writeDoubleToFile(double d) 
    {
        try
        {
            if(f==null)
            	f = new File(fileName);

            dos= new DataOutputStream(new FileOutputStream(f));
            dos.writeDouble(d);
            dos.flush();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
             try
             {
            	dos.close();
             }
             catch(Exception ex){}
             dos =null;
        }
    }
	
	/**
	 * Returns -5 when no file has been set or the file does not exist, 0 when reading fails,
	 * otherwise the stored double; setDiffTime treats both non-positive results as having no
	 * timestamp.
	 */
	private double readDoubleFromFile()
    {
        double d=0.0d;
        try
        {
            if(f !=null && f.exists())
            {
                dis =new DataInputStream(new FileInputStream(f));
                d=dis.readDouble();
            }
            else
            {
                d=-5.0d;
                return d;
            }
        }
        catch(Exception ex)
        {
            System.out.println("[CtxXcXADBConnTest] read file having some problem. so return zero!!!");
            ex.printStackTrace();
        }
        finally
        {
            try
            {
            	dis.close();
            }
            catch(Exception ex){}
            dis =null;
        }

        return d;
    }
	
	/**
	 * Adds the minutes since the stored timestamp to diffTime and stores the current time, so each
	 * call counts only the new interval. For example a stored 1,000,000 ms and a current 1,180,000
	 * ms add 180,000 / 60,000 = 3 minutes.
	 */
	private void setDiffTime()
	{
		try
		{
			//record the current system time
			currSystemTime = System.currentTimeMillis();
			//read the previously recorded time from file
			double readTime = readDoubleFromFile();
			double minuteDiff = 0.0d;
			double timeDiff = 0.0d;
			if(readTime <= 0.0d)
			{
				// Without a readable stored timestamp, measurePeriod is taken as the elapsed
				// time and converted the same way.
				timeDiff = measurePeriod;
			}
			else
			{
				timeDiff = (currSystemTime - readTime);
			}
			// A negative difference, as when the clock is set back, adds nothing.
			if(timeDiff >= 0.0d)
				minuteDiff = (timeDiff/(1000.0d *60.0d));
			diffTime += minuteDiff;
			// Storing the current time keeps the next call from counting the same minutes twice.
			writeDoubleToFile(currSystemTime);
		}catch(Exception ex){
			logToErrorFile("ERROR","CtxXcXADBConnTest", EgInstallInfo.getStackTraceAsString(ex));
		}
	}
}
