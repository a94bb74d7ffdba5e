/*
 * Builds detailed-diagnosis rows for the "OneDrive Business" key from the tables the main test
 * filled, then uploads them. Each method reads one table and writes only records whose comparison
 * key was not seen in its previous call.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

public class ODBSrvcHlhTest_DD extends EgTest_DD {

	boolean uploadStatus=false;
	public ODBSrvcHlhTest_DD(String str) {
		super(str);
	}

	public void Service_incidents_dd(String tid,String tlab,String instanceOid,String params,
			String className,String varKeysTotal,String ts,String varsTotal,String agentLessFlg,String extraInfo,EgTest test)
	{
		try
		{
			Hashtable servicInfoInc=null;
			ODBSrvcHlhTest sctst = (ODBSrvcHlhTest) test;
			servicInfoInc=sctst.servicInfoInc;
			// An empty or missing table clears the comparison list, so every record counts as new
			// next time.
			if(servicInfoInc == null || servicInfoInc.size() == 0)
			{
				sctst.serviceIncdntsCmprng=new ArrayList();
				servicInfoInc=new Hashtable();
			}
			ArrayList docs=(ArrayList) servicInfoInc.get("OneDrive Business");
			if(docs!=null && docs.size()>0)
			{
				ArrayList compared = new ArrayList();
				for(int i=0;docs.size()>i;i++)
				{
					String incdnt=(String) docs.get(i);
					// The separator is quoted so that regex characters in it match literally. The
					// key joins the impact classification (after "eventId#" in field 0) with the
					// category details (field 6), so records differing only by event id are
					// treated as the same.
					String[] spltd = incdnt.split(java.util.regex.Pattern.quote(fieldSep));
					if(spltd.length>6)
					{
						String compareStr=spltd[0].split("#")[1]+spltd[6];
						compared.add(compareStr);
						if(!sctst.serviceIncdntsCmprng.contains(compareStr))
							addLine(incdnt.substring(incdnt.indexOf("#")+1));
					}
				}
				// The list is replaced by this call's keys, so a record that disappears and later
				// returns is reported again.
				sctst.serviceIncdntsCmprng=new ArrayList(compared);
			}
		}
		catch(Exception e)
		{
			logToErrorFile("Error", EgInstallInfo.getStackTraceAsString(e));
		}
		try {
			// Upload runs even if building rows failed above.
			uploadStatus = uploadResults(tid, tlab, params, className, varKeysTotal, ts, varsTotal, agentLessFlg, extraInfo);
			if(!uploadStatus)
				return;
		} catch (Exception e) {
			logToErrorFile("Error", "Error Occured in ODBSrvcHlhTest_DD -- "+e);
		}
	}

	/**
	 * Same flow as the incident method, using servicInfoMnc and maintnceevntsCamprng.
	 */
	public void Maintenance_events_dd(String tid,String tlab,String instanceOid,String params,String className,String varKeysTotal,String ts,String varsTotal,String agentLessFlg,String extraInfo,EgTest test) 
	{
		try
		{
			Hashtable servicInfoMnc=null;
			ODBSrvcHlhTest sctst = (ODBSrvcHlhTest) test;
			servicInfoMnc=sctst.servicInfoMnc;
			if(servicInfoMnc == null || servicInfoMnc.size() == 0)
			{
				sctst.maintnceevntsCamprng=new ArrayList();
				servicInfoMnc=new Hashtable();
			}
			ArrayList docs=(ArrayList) servicInfoMnc.get("OneDrive Business");
			if(docs!=null && docs.size()>0)
			{
				ArrayList compared = new ArrayList();
				for(int i=0;docs.size()>i;i++)
				{
					String incdnt=(String) docs.get(i);
					String[] spltd = incdnt.split(java.util.regex.Pattern.quote(fieldSep));
					if(spltd.length>6)
					{
						String compareStr=spltd[0].split("#")[1]+spltd[6];
						compared.add(compareStr);
						if(!sctst.maintnceevntsCamprng.contains(compareStr))
							addLine(incdnt.substring(incdnt.indexOf("#")+1));
					}
				}
				sctst.maintnceevntsCamprng=new ArrayList(compared);
			}
		}
		catch(Exception e)
		{
			logToErrorFile("Error", EgInstallInfo.getStackTraceAsString(e));
		}
		
		try {
			uploadStatus = uploadResults(tid, tlab, params, className, varKeysTotal, ts, varsTotal, agentLessFlg, extraInfo);
			if(!uploadStatus)
				return;
		} catch (Exception e) {
			logToErrorFile("Error", "Error Occured in ODBSrvcHlhTest_DD "+e);
		}
	}
}
