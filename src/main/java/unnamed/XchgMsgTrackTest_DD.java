/*
 * Writes detail rows for one event type from the lists that XchgMsgTrackTest filled in its latest
 * computeMeasures run, then uploads them.
 */
package unnamed;

import java.util.ArrayList;

public class XchgMsgTrackTest_DD extends EgTest_DD
{
	/**
	 * Result of the latest upload.
	 */
	boolean uploadStatus = false;
	
	public XchgMsgTrackTest_DD(String name)
	{
		super(name);
	}



/**
 * addField6 names the event, optionally prefixed with "+"; Fail and PoisonMessage rows are always
 * written, Receive, Send and Submit only when their flag is on, and any other type writes no rows
 * but is still uploaded; a null addField6 or a non-XchgMsgTrackTest et throws into the catch
 * below.
 */
public void Number_of_emails_dd(String userName, String password, String domainName, String addField3, String addField4, String addField5, String addField6, String addField7, String deviceId, String globalCliMode, EgTest et)
{
	try
	{
		XchgMsgTrackTest trackTest = (XchgMsgTrackTest)et;
		String eventType = addField6;
		if( addField6 != null && addField6.startsWith("+") )
		{
			eventType = addField6.substring(1,addField6.length());
		}
		ArrayList list = null;
		if( eventType.equalsIgnoreCase("Fail") || eventType.startsWith("Fail") )
		{
			list = trackTest.failList_dd;
		}
		else if(eventType.equalsIgnoreCase("PoisonMessage") || eventType.startsWith("PoisonMessage") )
		{
			list = trackTest.poisonList_dd;
		}
		else if(eventType.equalsIgnoreCase("Receive") || eventType.startsWith("Receive"))
		{
			// Returning here skips the upload as well as the rows.
			if(trackTest.receiveDD)	
			list = trackTest.receiveList_dd;
			else
				return;
		}
		else if(eventType.equalsIgnoreCase("Send") || eventType.startsWith("Send"))
		{
			if(trackTest.sendDD)	
			list = trackTest.sendList_dd;
			else
				return;
		}
		else if(eventType.equalsIgnoreCase("Submit") ||eventType.startsWith("Submit"))
		{
			if(trackTest.submitDD)	
			list = trackTest.submitList_dd;
			else
				return;
		}
		
		
		if(list != null && list.size() > 0)
		{
			int size = list.size();
			for(int i = 0; i <size; i++)
			{
				// Columns 0 to 5, the recipients in 6 and the size in 8 are written; column 7 is
				// not.
				ArrayList columns = (ArrayList)list.get(i);
				String col1 = (String)columns.get(0);
				String col2 = (String)columns.get(1);
				String col3 = (String)columns.get(2);
				String col4 = (String)columns.get(3);
				String col5 = (String)columns.get(4);
				String col6 = (String)columns.get(5);
				String rawRecipients = (String)columns.get(6);
				String msgSize = (String)columns.get(8);
				double sizeMB = 0.0;
				try{
					// Same bytes-to-MB rule as computeMeasures; a parse failure leaves 0.0.
					sizeMB = Double.parseDouble(msgSize);
					if(sizeMB >0)
						sizeMB = (sizeMB/(1024.0 * 1024.0));
				}catch(Exception e)
				{
					e.printStackTrace();
				}
				String recipients = rawRecipients.trim();
				// One leading "{", then one trailing ",", then one trailing "}" are stripped, e.g.
				// "{a@x, b@y}" gives "a@x, b@y".
				if(recipients.startsWith("{"))
				{
					recipients =recipients.substring(1,recipients.length());
				}
				if(recipients.endsWith(","))
				{
					recipients =recipients.substring(0,recipients.length()-1);
				}
				if(recipients.endsWith("}"))
				{
					recipients =recipients.substring(0,recipients.length()-1);
				}
				// Eight fields joined by fieldSep form one detail line.
				addLine(col1+fieldSep+col2+fieldSep+col3+fieldSep+col4+fieldSep+col5+fieldSep+col6+fieldSep+recipients+fieldSep+sizeMB);
			}
			
		}
		
	} // try
	catch (Exception e)
	{
		System.out.println( e);
	}
	try
	{
		// Runs even when building the rows threw.
		uploadStatus = uploadResults(userName, password, addField3, addField4, addField5, addField6, addField7, deviceId, globalCliMode);
		if( !uploadStatus )
		{
			return;
		}
	}
	catch( Exception ee )
	{
		logToErrorFile("Error","Exception while uploading");
	}
}
}
