/*
 * Runs a PowerShell message-tracking script through a shell console, splits each output line on
 * "#~#", sorts the rows by the event field (column 4) into per-event lists, and reports a count
 * and a total size in MB for each event through addNewMeasure. The constructor reads the console
 * path, the AllEvents option and three detail flags; when no console path is given, findShellPath
 * derives one from the PATH line of "set" output. computeMeasures rebuilds the lists on every run,
 * and XchgMsgTrackTest_DD reads those same fields afterwards, so they hold only the latest run's
 * rows. parseMsgList is a separate parser for "Key : value" blocks that run from a Timestamp line
 * to a TotalBytes line.
 */
package unnamed;

import com.egurkha.util.EgUtilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class XchgMsgTrackTest extends GenericTest
{
	/**
	 * Console file handed to the PowerShell runner; it stays null only when findShellPath found
	 * nothing, and computeMeasures then reports no measures.
	 */
	String consolePath;
	String cmd = "";
	/**
	 * Each list holds one column list of Strings per output row of a single event type, rebuilt by
	 * computeMeasures and read by XchgMsgTrackTest_DD.
	 */
	ArrayList allList_dd = null ;
	ArrayList failList_dd = null ;
	ArrayList poisonList_dd = null ;
	ArrayList receiveList_dd = null ;
	ArrayList sendList_dd = null ;
	ArrayList submitList_dd = null ;
	ArrayList badmailList_dd = null ;
	ArrayList deliverList_dd = null ;
	ArrayList dsnList_dd = null ;
	ArrayList expandList_dd = null ;
	ArrayList redirectList_dd = null ;
	ArrayList resolveList_dd = null ;
	ArrayList transferList_dd = null ;
	//default values is false for measure all events.
	public boolean allEvents = false;
	public boolean failDD = true;
	public boolean poisonDD = true;
	/**
	 * These three flags decide whether the detail class emits rows for Receive, Send and Submit;
	 * the constructor may override these defaults from parameters.
	 */
	public boolean receiveDD = false;
	public boolean sendDD = false;
	public boolean submitDD = false;
	public boolean allEventdDD = false;
	/**
	 * Replaces every per-event list with a new empty one, dropping the rows of the previous run.
	 */
	public void freeTest()
	{
		allList_dd = new ArrayList();
		failList_dd = new ArrayList();
		poisonList_dd = new ArrayList();
		receiveList_dd = new ArrayList();
		sendList_dd = new ArrayList();
		submitList_dd = new ArrayList();
		badmailList_dd = new ArrayList();
		deliverList_dd = new ArrayList();
		dsnList_dd = new ArrayList();
		expandList_dd = new ArrayList();
		redirectList_dd = new ArrayList();
		resolveList_dd = new ArrayList();
		transferList_dd = new ArrayList();
	} // freeTest

	public XchgMsgTrackTest(String args[])
	{
		super(args);
		fixedTestPeriod = true;
		consolePath = getValueForParam("XChgExtensionShellPath"); //$NON-NLS-1$ 
		String allEventOption = getValueForParam("AllEvents"); 
		// Only "yes" or "true", in any case, turn on the "All Events" measure; any other value or
		// a missing parameter keeps it off.
		if(allEventOption != null && (allEventOption.equalsIgnoreCase("yes") || allEventOption.equalsIgnoreCase("true")))
		{
			allEvents = true;
		}
		// DD_for_ReceiveMessage sets receiveDD: true/yes gives true, false/no gives false, and any
		// other non-empty value leaves the default.
		String failDDFlag = getValueForParam("DD_for_ReceiveMessage");
		if(failDDFlag != null && !failDDFlag.equals(""))
		{
			if(failDDFlag.equalsIgnoreCase("true") || failDDFlag.equalsIgnoreCase("yes"))
				receiveDD = true;
			else if(failDDFlag.equalsIgnoreCase("false") || failDDFlag.equalsIgnoreCase("no"))
				receiveDD = false;
		}
		
		// DD_for_SendMessage sets sendDD by the same yes/true and no/false rules.
		String poisonDDFlag = getValueForParam("DD_for_SendMessage");
		if(poisonDDFlag != null && !poisonDDFlag.equals(""))
		{
			if(poisonDDFlag.equalsIgnoreCase("true") || poisonDDFlag.equalsIgnoreCase("yes"))
				sendDD = true;
			else if(poisonDDFlag.equalsIgnoreCase("false") || poisonDDFlag.equalsIgnoreCase("no"))
				sendDD = false;
		}
		
		// DD_for_SubmitMessage sets submitDD by the same rules.
		String receiveMessageDDFlag = getValueForParam("DD_for_SubmitMessage");
		if(receiveMessageDDFlag != null && !receiveMessageDDFlag.equals(""))
		{
			if(receiveMessageDDFlag.equalsIgnoreCase("true") || receiveMessageDDFlag.equalsIgnoreCase("yes"))
				submitDD = true;
			else if(receiveMessageDDFlag.equalsIgnoreCase("false") || receiveMessageDDFlag.equalsIgnoreCase("no"))
				submitDD = false;
		}
		// Two values per measure, matching the two-element lists (count, size in MB) that
		// computeMeasures passes to addNewMeasure.
		setMeasureCount(2);
		isDynamicInfoTest=true;
		// A blank value or "none" counts as absent; the PATH search that replaces it may return
		// null.
		if (consolePath == null || consolePath.length() == 0 || consolePath.equalsIgnoreCase("none")) { //$NON-NLS-1$ 
			consolePath = findShellPath();
		}
		} // constructor


	public void computeMeasures(Hashtable hashTbl)
	{

		if(consolePath == null){
			System.out.println("console path is found to be empty in XchgMsgTrackTest. So existing ...");
			return;
		} 
		// Fresh lists each run, so the detail class sees only this period's rows.
		allList_dd = new ArrayList();
		failList_dd = new ArrayList();
		poisonList_dd = new ArrayList();
		receiveList_dd = new ArrayList();
		sendList_dd = new ArrayList();
		submitList_dd = new ArrayList();
		badmailList_dd = new ArrayList();
		deliverList_dd = new ArrayList();
		dsnList_dd = new ArrayList();
		expandList_dd = new ArrayList();
		redirectList_dd = new ArrayList();
		resolveList_dd = new ArrayList();
		transferList_dd = new ArrayList();
		
		cmd = EgInstallInfo.getInstallDir() + "/lib/XchgMsgTrackingLog.ps1"; //$NON-NLS-1$
		//this hand for PSSignedScript
		if( EgMainAgent.isPSSignedScriptEnabled ) {
			cmd = EgInstallInfo.getInstallDir() + "/bin/PSSignedScripts/lib/XchgMsgTrackingLog.ps1"; //$NON-NLS-1$
		}
		//Dividing measure period by 1000 to get seconds
		cmd += " " + (measurePeriod/1000L); //$NON-NLS-1$
		System.out.println("[XchgMsgTrackTest] cmd :" + cmd);
		// The first element of the result holds the output lines; any other elements are ignored
		// here.
		ArrayList list = EgUtilities.createInstance().getExecOutputLinesForPSCommand(consolePath, cmd);
		ArrayList vec = new ArrayList();
		if(list != null && list.size() >0)
			vec = (ArrayList)list.get(0);
		
	  if(vec != null && vec.size() > 0)
	  {
	  	double aSize = 0;
	  	double fSize = 0;
	  	double pSize = 0;
	  	double rSize = 0;
	  	double sSize = 0;
	  	double subSize = 0;
	  	double bSize = 0;
	  	double dSize = 0;
	  	double dnSize = 0;
	  	double exSize = 0;
	  	double rdSize = 0;
	  	double reSize = 0;
	  	double tSize = 0;
	  	
		  int size = vec.size();
		  for(int r = 0; r < size; r++)
		  {
		  	String line = (String)vec.get(r);
		  	if( line == null || line.trim().length() == 0)
		  	{
		  		continue;
		  	}
		  	ArrayList colList = myTokenizer(line.trim(),"#~#");
		  	// Rows with fewer than nine fields are skipped because column 4 (event) and column 8
		  	// (size in bytes) are read, and the detail class also reads columns 0 to 6.
		  	if (colList.size() < 9)
		  		continue;
		  	String eventId = (String)colList.get(4);
		  	String msgSize = (String)colList.get(8);
		  	double mS = 0;
		   	try {
		  		if (msgSize != null && msgSize.trim().length() > 0) {
		  	
		  			// A parse failure prints the trace and leaves mS at 0, so the row is still
		  			// counted, with no size.
		  			mS = Double.parseDouble(msgSize.trim());
		  		
		  			// Only positive sizes are scaled, e.g. 2097152 bytes becomes 2.0 MB; zero and
		  			// negative values are added unscaled.
		  			if (mS > 0)
		  				//take only positive values, converted to MB
		  				mS = (mS / (1024.0 * 1024.0));
		  		}
		  	}
		  	catch (Exception e) {
		  		e.printStackTrace();
		  	}	
		  	
		  	
		  	
		  	// Every row that reaches here goes into the all-events list and total, whatever its
		  	// event type.
		  	String eI = eventId.trim();
		  	allList_dd.add(colList);
		  	aSize += mS;
		  	
		  	// The first matching branch wins; equalsIgnoreCase only matches the exact word in any
		  	// case, while startsWith is case-sensitive, so "FailX" matches and "failx" does not;
		  	// rows that match no branch stay only in the all-events list.
		  	if(eI.equalsIgnoreCase("Fail") || eI.startsWith("Fail"))
		  	{
		  		failList_dd.add(colList);
		  		fSize += mS;
		  	}
		  	else if(eI.equalsIgnoreCase("PoisonMessage") || eI.startsWith("PoisonMessage"))
		  	{
		  		poisonList_dd.add(colList);
		  		pSize += mS;
		  	}
		  	else if( eI.equalsIgnoreCase("Receive") || eI.startsWith("Receive"))
		  	{
		  		receiveList_dd.add(colList);
		  		rSize += mS;
		  	}
		  	else if(eI.equalsIgnoreCase("send") || eI.startsWith("send"))
		  	{
		  		sendList_dd.add(colList);
		  		sSize += mS;
		  	}
		  	else if(eI.equalsIgnoreCase("submit") || eI.startsWith("submit"))
		  	{
		  		submitList_dd.add(colList);
		  		subSize+= mS;
		  	}
		  	else if(eI.equalsIgnoreCase("badmail") || eI.startsWith("badmail"))
		  	{
		  		badmailList_dd.add(colList);
		  		bSize += mS;
		  	}
		  	else if(eI.equalsIgnoreCase("deliver") || eI.startsWith("deliver"))
		  	{
		  		deliverList_dd.add(colList);
		  		dSize += mS;
		  	}
		  	else if(eI.equalsIgnoreCase("dsn") || eI.startsWith("dsn"))
		  	{
		  		dsnList_dd.add(colList);
		  		dnSize += mS;
		  	}
		  	else if(eI.equalsIgnoreCase("expand") || eI.startsWith("expand"))
		  	{
		  		expandList_dd.add(colList);
		  		exSize += mS;
		  	}
		  	else if(eI.equalsIgnoreCase("redirect") || eI.startsWith("redirect"))
		  	{
		  		redirectList_dd.add(colList);
		  		rdSize += mS;
		  	}
		  	else if(eI.equalsIgnoreCase("resolve") || eI.startsWith("resolve"))
		  	{
		  		resolveList_dd.add(colList);
		  		reSize += mS;
		  	}
		  	else if(eI.equalsIgnoreCase("transfer") || eI.startsWith("transfer"))
		  	{
		  		transferList_dd.add(colList);
		  		tSize += mS;
		  	}
		  } // end of loop
		  // Each measure gets [row count, total MB] as Doubles; all twelve are reported even when
		  // zero.
		  ArrayList al = new ArrayList();
		  al.add( new Double(failList_dd.size()));
		  al.add(new Double(fSize));
		  addNewMeasure("Fail", al);
		  al = new ArrayList();
		  al.add( new Double(poisonList_dd.size()));
		  al.add(new Double(pSize));
		  addNewMeasure("PoisonMessage", al);
		  al = new ArrayList();
		  al.add( new Double(receiveList_dd.size()));
		  al.add(new Double(rSize));
		  addNewMeasure("Receive", al);
		  al = new ArrayList();
		  al.add( new Double(sendList_dd.size()));
		  al.add(new Double(sSize));
		  addNewMeasure("Send", al);
		  al = new ArrayList();
		  al.add( new Double(submitList_dd.size()));
		  al.add(new Double(subSize));
		  addNewMeasure("Submit", al);
		  al = new ArrayList();
		  al.add( new Double(badmailList_dd.size()));
		  al.add(new Double(bSize));
		  addNewMeasure("BadMail", al);
		  al = new ArrayList();
		  al.add( new Double(deliverList_dd.size()));
		  al.add(new Double(dSize));
		  addNewMeasure("Deliver", al);
		  al = new ArrayList();
		  al.add( new Double(dsnList_dd.size()));
		  al.add(new Double(dnSize));
		  addNewMeasure("Dsn", al);
		  al = new ArrayList();
		  al.add( new Double(expandList_dd.size()));
		  al.add(new Double(exSize));
		  addNewMeasure("Expand", al);
		  al = new ArrayList();
		  al.add( new Double(redirectList_dd.size()));
		  al.add(new Double(rdSize));
		  addNewMeasure("Redirect", al);
		  al = new ArrayList();
		  al.add( new Double(resolveList_dd.size()));
		  al.add(new Double(reSize));
		  addNewMeasure("Resolve", al);
		  al = new ArrayList();
		  al.add( new Double(transferList_dd.size()));
		  al.add(new Double(tSize));
		  addNewMeasure("Transfer", al);
		  // The combined measure is added only when AllEvents was enabled.
		  if(allEvents){
			  al = new ArrayList();
			  al.add( new Double(allList_dd.size()));
			  al.add(new Double(aSize));
			  addNewMeasure("All Events", al);
		  }
		
	  }
	  else {//if empty return "0"s
		// With no output, one shared [0, 0] list is passed to every measure.
		ArrayList al = new ArrayList();
		 al.add( new Double(0) );
		 al.add(new Double(0));		
		 addNewMeasure("Fail",al);
		 addNewMeasure("PoisonMessage",al);
		 addNewMeasure("Receive",al);
		 addNewMeasure("Send",al);
		 addNewMeasure("Submit",al);
		 addNewMeasure("BadMail",al);
		 addNewMeasure("Deliver",al);
		 addNewMeasure("Dsn",al);
		 addNewMeasure("Expand",al);
		 addNewMeasure("Redirect",al);
		 addNewMeasure("Resolve",al);
		 addNewMeasure("Transfer",al);
		if(allEvents)
			addNewMeasure("All Events",al);
		
	  }

  	} // computeMeasures
  	/**
  	 * Splits on a literal multi-character delimiter, not a regex, and trims each piece; empty
  	 * fields are kept so column positions hold, e.g. "a #~# #~#b" gives ["a", "", "b"]; null or
  	 * empty input gives an empty list.
  	 */
  	private static ArrayList myTokenizer(String sourceString, String delemeter)
	{
		if (sourceString == null || sourceString.length() == 0)
			return new ArrayList();
		ArrayList elements = null;
		elements = new ArrayList();
		String strEl = null;
		int startInd = 0;
		int endInd = sourceString.indexOf(delemeter);
		while (endInd >= 0)
		{
			strEl = sourceString.substring(startInd, endInd).trim();
			elements.add(strEl);
			startInd = endInd + delemeter.length();
			endInd = sourceString.indexOf(delemeter, startInd);
		}
		// The text after the last delimiter, or the whole string when there is none, is always
		// added as the final field.
		strEl = sourceString.substring(startInd).trim();
		elements.add(strEl);
		return elements;
	}
  	/**
  	 * Drops blank lines, cuts each block from a line starting with "Timestamp" through the next
  	 * line starting with "TotalBytes" into one record, and maps each record line to the text after
  	 * its first colon, so the result is a list of value lists in record order.
  	 */
  	public ArrayList parseMsgList (ArrayList input)
		{
		ArrayList interR = new ArrayList();
		ArrayList actualResults = new ArrayList();
		if(input != null && input.size() > 0)
		{
			ArrayList i2 = removeSpace(input);
			input = i2;
		}
		else
			input = new ArrayList();
		for (int i = 0; i<input.size(); i++)
		{
			String r = input.get(i).toString();
			if (r.trim().startsWith("Timestamp"))
				interR.add(parser(input, i));
		}

		for (int i = 0; i<interR.size(); i++)
		{
			ArrayList each = (ArrayList)interR.get(i);
			int sz = each.size();
			ArrayList measures = new ArrayList();
			for (int j = 0; j<sz; j++)
			{
				String element = (String) each.get(j);
				String trmm = element.trim();
				String value ="";

				// Keys are found by containment and checked in this order, so the first one found
				// wins; a line with no known key, such as RecipientCount, gets "" and then "0".
				if (trmm.indexOf("Timestamp") >= 0)
				{
					// Only the first colon splits key from value and the value is not trimmed, so
					// "Timestamp : 10:05:00" gives " 10:05:00".
					value = trmm.substring((trmm.indexOf(":")+1));
				}
				else if(trmm.indexOf("ClientIp") >= 0)
				{
					value =trmm.substring((trmm.indexOf(":")+1));
					if (value == null || value.length() == 0)
						value = "-";
				}
				else if(trmm.indexOf("ServerIp") >= 0)
				{
					value =trmm.substring((trmm.indexOf(":")+1));
					if (value == null || value.length() == 0)
						value = "-";
					
				}
				else if(trmm.indexOf("Source") >= 0)
				{
					value =trmm.substring((trmm.indexOf(":")+1));
					if (value == null || value.length() == 0)
						value = "-";
					
				}
				else if(trmm.indexOf("EventId") >= 0)
				{
					value =trmm.substring((trmm.indexOf(":")+1));
					
				}
				else if(trmm.indexOf("Sender") >= 0)
				{
					value =trmm.substring((trmm.indexOf(":")+1));
					if (value == null || value.length() == 0)
						value = "-";
				}
				else if(trmm.indexOf("$_.Recipients") >= 0)
				{
					value =trmm.substring((trmm.indexOf(":")+1));
					// Without both braces the recipient list continues on later lines, which are
					// appended with spaces up to the RecipientCount line; advancing j keeps the
					// outer loop from processing those lines again.
					if (value.indexOf("{") >= 0 && value.indexOf("}") >= 0)
						;
					else //if no"{" then there are other lines until "RecipientCount"
					{
						for (int k = j+1; k<sz; k++)
						{
							String other = (String) each.get(k);
							if (other.trim().indexOf("RecipientCount") >= 0)
								break;
							else
							{
								value += " "+other.trim();
								j = j+1; 
							}
						}
					}
					if (value == null || value.length() == 0)
						value = "-";
				}				
				else if (trmm.indexOf("TotalBytes") >= 0)
				{
					String valueInBytes = trmm.substring((trmm.indexOf(":")+1));
					if (valueInBytes != null && valueInBytes.length() > 0)
					{
						// Bytes become MB, e.g. "1048576" gives "1.0"; a non-numeric value throws
						// NumberFormatException out of parseMsgList.
						double size = Double.parseDouble(valueInBytes);
						size = (size / (1024.0 * 1024));
						
						value = new Double(size).toString();
					}
					else
						value = null;
				}
				// Blank or null values are stored as "0", so every record line yields one entry.
				if (value == null || value.length() == 0)
					value = "0";
				
				measures.add(value);
				
			}
			actualResults.add(measures);			
		}
		return actualResults;
	}
	/**
	 * Trims each element and drops those left empty, keeping order; each element must be a String.
	 */
	private static ArrayList removeSpace(ArrayList i3)
	{
		ArrayList i4 = new ArrayList();
		int s = i3.size();
		for (int i=0; i<s; i++)
		{
			String st = (String) i3.get(i);
			st = st.trim();
			if (st.equals(" ") || st.length() == 0)
				;
			else
				i4.add(st.trim());
		}
		return i4;
	}
	/**
	 * Collects lines from index through the first later line that starts with "TotalBytes",
	 * including that line.
	 */
	private static ArrayList parser(ArrayList msg, int index)
	{
		ArrayList resu = new ArrayList();
		boolean cond = true;
		while(cond)
		{
			if (msg.get(index).toString().startsWith("TotalBytes"))			
				cond = false;
			resu.add(msg.get(index).toString());
			index++;
		}
		return resu;
	}
	/**
	 * Runs one collection with the command-line arguments as test parameters.
	 */
	public static void main(String args[])
  	{
  		XchgMsgTrackTest xmt = new XchgMsgTrackTest(args);
  		xmt.computeMeasures(new Hashtable());
  		
  	}
  	
  	/**
  	 * Formats epoch milliseconds as MM/dd/yyyy HH:mm:ss in the default time zone; returns null if
  	 * formatting throws.
  	 */
  	private String convertInstallDate(long cInstallDate)
	{
	  SimpleDateFormat formatter = null;
	  Date nd = null;
	  String ret = null;
	  try{
		  nd = new Date(cInstallDate);
		  formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		  ret = formatter.format(nd);
	  }catch(Exception ee){
		ee.printStackTrace();
		System.out.println(ee);
	  }
	  return ret;
	}
	
	/**
	 * Runs "set" locally, or through XCmdGeneric on nbtName when agentless, and builds the console
	 * path from the first PATH entry that contains the searched directory name.
	 */
	public String findShellPath(){
		ArrayList str = null;
		String result = null;
		String command = "set";
		ArrayList op = null;
		if (!meAgentless) {
	    	op = EgUtilities.createInstance().getExecOutputLines(command);
	    } else if (str == null) {
	    	XCmdGeneric xCmd = new XCmdGeneric(nbtName);
			op = xCmd.executeRemoteCommand(command);
	    }
	    // The output is expected to hold the lines at index 0 and the labels at index 1; with
	    // fewer than two elements the method returns null without setting an error message.
	    if( op != null && op.size() >=2 )
	    {
		   ArrayList labels = (ArrayList)op.get(1);
		   ArrayList list = (ArrayList)op.get(0);
			
		   int size = list.size();
		   String line = "";
		   String temp = null;
		   for(int i=0; i < size; i++ )
		   {
			  line = (String)list.get(i);
			  // The "path=" check ignores case, but the directory-name checks are case-sensitive.
			  if( line.toLowerCase().startsWith("path=") && line.indexOf("Exchange Server") >= 0 )
			  {
     			int point = line.indexOf("=");
     			if( point >= 0 )
     			{
     				String fr = line.substring(point+1);
     				String eList = fr;
					
					StringTokenizer sTokenizer = new StringTokenizer(eList,";");
					int size1 = sTokenizer.countTokens();
					
					for (int k=0; k<size1; k++)
					{
						String thisToken = sTokenizer.nextToken(); 
						int serverDir = thisToken.indexOf("Exchange Server");
						int binDir = thisToken.toLowerCase().indexOf("bin");
						// Both indexes must be above 0, so a match at the very start of an entry
						// is ignored; an entry that contains "bin" gets the file name appended,
						// otherwise it is cut just after the directory name and
						// "\bin\exshell.psc1" is added.
						if (serverDir>0 && binDir >0)
						{
							result = thisToken + "\\exshell.psc1";
							System.out.println("[XchgMsgTrackTest] Found path 1 "+result);
							return result;
						}
						else if (serverDir>0)
						{
							int len = "Exchange Server".length();
							String h = thisToken.substring(0, serverDir+len);
							result = h + "\\bin\\exshell.psc1";
							System.out.println("[XchgMsgTrackTest] Found path "+result);
							return result;
						}
						else
							continue;
					}
     			}
     		  }
			}
	    	// Reached when no PATH entry qualifies; the error message is recorded and the null
	    	// return makes computeMeasures stop.
	    	temp = null;
	    	errorMsg = "No information found regarding the Exchange Server in the %path% variable";
	    	setErrorMessage(errorMsg);
		return null;
	    }
	    return result;
	}
} // class
