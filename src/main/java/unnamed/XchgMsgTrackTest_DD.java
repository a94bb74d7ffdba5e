package unnamed;

import java.util.ArrayList;

/**
 * Turns the rows that XchgMsgTrackTest.computeMeasures stored for one event type into
 * detailed-diagnosis lines and uploads them.
 */
public class XchgMsgTrackTest_DD extends EgTest_DD
{
	boolean uploadStatus = false;
	
	public XchgMsgTrackTest_DD(String name)
	{
		super(name);
	}



public void Number_of_emails_dd(String userName, String password, String domainName, String addField3, String addField4, String addField5, String addField6, String addField7, String deviceId, String globalCliMode, EgTest et)
{
	try
	{
		XchgMsgTrackTest wEST = (XchgMsgTrackTest)et;
		String addField6_mod = addField6;
		// A leading "+" is stripped before the event name is matched.
		if( addField6 != null && addField6.startsWith("+") )
		{
			addField6_mod = addField6.substring(1,addField6.length());
		}
		ArrayList list = null;
		// Fail and PoisonMessage rows are always listed. Receive, Send and Submit are listed only
		// when their flag is set, and otherwise the method returns without uploading.
		if( addField6_mod.equalsIgnoreCase("Fail") || addField6_mod.startsWith("Fail") )
		{
			list = wEST.failList_dd;
		}
		else if(addField6_mod.equalsIgnoreCase("PoisonMessage") || addField6_mod.startsWith("PoisonMessage") )
		{
			list = wEST.poisonList_dd;
		}
		else if(addField6_mod.equalsIgnoreCase("Receive") || addField6_mod.startsWith("Receive"))
		{
			if(wEST.receiveDD)	
			list = wEST.receiveList_dd;
			else
				return;
		}
		else if(addField6_mod.equalsIgnoreCase("Send") || addField6_mod.startsWith("Send"))
		{
			if(wEST.sendDD)	
			list = wEST.sendList_dd;
			else
				return;
		}
		else if(addField6_mod.equalsIgnoreCase("Submit") ||addField6_mod.startsWith("Submit"))
		{
			if(wEST.submitDD)	
			list = wEST.submitList_dd;
			else
				return;
		}
		
		
		if(list != null && list.size() > 0)
		{
			int size = list.size();
			for(int i = 0; i <size; i++)
			{
				ArrayList inl = (ArrayList)list.get(i);
				String col1 = (String)inl.get(0);
				String col2 = (String)inl.get(1);
				String col3 = (String)inl.get(2);
				String col4 = (String)inl.get(3);
				String col5 = (String)inl.get(4);
				String col6 = (String)inl.get(5);
				String col7 = (String)inl.get(6);
				// An unparseable size leaves 0. A size above zero is converted from bytes to MB.
				String msgSize = (String)inl.get(8);
				double mS = 0.0;
				try{
					mS = Double.parseDouble(msgSize);
					if(mS >0)
						mS = (mS/(1024.0 * 1024.0));
				}catch(Exception e)
				{
					e.printStackTrace();
				}
				String col82 = col7.trim();
				if(col82.startsWith("{"))
				{
					col82 =col82.substring(1,col82.length());
				}
				if(col82.endsWith(","))
				{
					col82 =col82.substring(0,col82.length()-1);
				}
				if(col82.endsWith("}"))
				{
					col82 =col82.substring(0,col82.length()-1);
				}
				// Columns 0 to 6 are sent, with recipients cleaned and the size in MB. Column 7 is
				// not included.
				addLine(col1+fieldSep+col2+fieldSep+col3+fieldSep+col4+fieldSep+col5+fieldSep+col6+fieldSep+col82+fieldSep+mS);
			}
			
		}
		
	} // try
	catch (Exception e)
	{
		System.out.println( e);
	}
	// Upload still runs after a row error, so rows added before it are sent.
	try
	{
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
