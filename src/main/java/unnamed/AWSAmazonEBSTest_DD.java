/*
 * Writes drill-down details for one EBS measure row. Each handler strips the first character of
 * the workload tag and looks the rest up in a table filled by the given AWSAmazonEBSTest during
 * computeMeasures. It adds lines through addLine, then calls uploadResults and logs any exception.
 */
package unnamed;

import java.util.ArrayList;

public class AWSAmazonEBSTest_DD extends EgTest_DD
{
	boolean uploadStatus = false;
	public AWSAmazonEBSTest_DD(String appKey) 
	{
		super(appKey);
	}
	
public void VolumeState_dd(String dataFile,
		String utcTime,
		String dayOfWeek,
		String user,
		String testName,
		String config,
		String workLoad,
		String nameDelim,
		String runID,
		String group,EgTest testObj) 

	{	
		String item = "";
		AWSAmazonEBSTest test = (AWSAmazonEBSTest)testObj;
		
		// For example, a workload of "#vol-a:s1" gives the key "vol-a:s1"; the tag must hold at
		// least one character.
		item = workLoad.substring(1,workLoad.length()).trim();
		
		// An empty table returns before the upload, so nothing is sent.
		if(test.dd_List.size() <= 0)
			return;

		ArrayList sInfo = (ArrayList)test.dd_List.get(item);
		
		if (sInfo != null && sInfo.size() >0 )
		{
			String VolumeType = (String)sInfo.get(0);
			
			// The static detail list must hold type, size and state at positions 0 to 2.
			String VolumeSize = sInfo.get(1).toString();
			String VolumeState = (String)sInfo.get(2);
			
			if (VolumeType == null)
				VolumeType = "-";
			if (VolumeSize == null)
				VolumeSize = "-";
			if (VolumeState == null)
				VolumeState = "-";
			
			// One line, with the fields joined by fieldSep.
			addLine(VolumeType+fieldSep+VolumeSize+fieldSep+VolumeState);	
			
		}
		try
		{
			uploadStatus = uploadResults(dataFile,utcTime,user,testName,config,workLoad,nameDelim,runID,group);
			if (uploadStatus) {
				return;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			String detailMsg = "Exception while uploading";		
			logToErrorFile("Error",detailMsg);
		}				
	}

public void Attach_Instance_dd(String dataFile,
		String utcTime,
		String dayOfWeek,
		String user,
		String testName,
		String config,
		String workLoad,
		String nameDelim,
		String runID,
		String group,EgTest testObj) 

{	
AWSAmazonEBSTest test = (AWSAmazonEBSTest)testObj;
	
	String workLoadTag = workLoad.substring(1,workLoad.length()).trim();
	
	
	if(test.dd_attachInst.size() <= 0)
		return;

	ArrayList instanceList = (ArrayList)test.dd_attachInst.get(workLoadTag);
	
	if (instanceList != null && instanceList.size()>0)
	{
		// One line per non-null instance ID.
		for (int i = 0; i < instanceList.size(); i++)
		{
			String attachedInstance = (String)instanceList.get(i);
			if(attachedInstance!= null)
			{
				addLine(attachedInstance);								
			}
		}
	}
	try
	{
		uploadStatus = uploadResults(dataFile,utcTime,user,testName,config,workLoad,nameDelim,runID,group);
		if (uploadStatus) {
			return;
		}
	}
	catch (Exception e)
	{
		e.printStackTrace();
		String detailMsg = "Exception while uploading";		
		logToErrorFile("Error",detailMsg);
	}				
}
}
