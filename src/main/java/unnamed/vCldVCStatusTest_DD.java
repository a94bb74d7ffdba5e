/*
 * Detail listing for the datastore-count measure: for one VC it collects the names of the
 * datastores that VC holds and uploads them as lines. It reads the maps that the given
 * vCldVCStatusTest filled in its last computeMeasures, so that call must come first. A test of
 * another type fails the cast and the listing is skipped.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

public class vCldVCStatusTest_DD extends EgTest_DD {

	boolean uploadStatus = false;
	private vCldVCStatusTest obj = null;

	public vCldVCStatusTest_DD(String args1) {
		super(args1);
	}

	public void No_of_datasores_dd(String timeStamp, String high,
			String sdesc, String gn, String ds, String err, String vcIP,
			String msg_stat, String today, String entity, EgTest test) {
		ArrayList al_lines = new ArrayList();
		try {
			// Drops the first character of vcIP to get the VC map key. A null or empty vcIP
			// throws, which skips the listing and the upload.
			String strVCIP = vcIP.substring(1);
			obj = (vCldVCStatusTest) test;
			Hashtable ht_VCHosts = obj.ht_VCHostDetails;
			Hashtable ht_Datastores = obj.ht_Datastores;
			Hashtable ht_dsdetails = null;
			// An unknown VC key leaves ht_dsdetails null, so no lines are added but the upload
			// still runs with an empty list.
			if(ht_VCHosts != null && ht_VCHosts.containsKey(strVCIP)){
				ht_dsdetails = (Hashtable)ht_VCHosts.get(strVCIP);
			}
			
			if(ht_dsdetails != null && ht_dsdetails.size()>0 && ht_dsdetails.containsKey("DatastoreMORefsInVC")){
				ArrayList al = (ArrayList)ht_dsdetails.get("DatastoreMORefsInVC");
				if(al != null && al.size() >0){
					int ii = 0;
					int datastoreCount = al.size();
					String datastore = null;
					while(ii<datastoreCount){
						datastore = (String)al.get(ii);
						ii++;
						// Each reference is replaced by its DatastoreName when the datastore map
						// has one; otherwise the raw reference is listed. Null references are
						// skipped.
						if(datastore != null){
							if(ht_Datastores != null && ht_Datastores.containsKey(datastore)){
								Hashtable ht_oneds = (Hashtable)ht_Datastores.get(datastore);
								if(ht_oneds != null && ht_oneds.containsKey("DatastoreName")){
									String strDsName = (String)ht_oneds.get("DatastoreName");
									if(strDsName != null){
										datastore = strDsName;
									}
								}
							}
							al_lines.add(datastore);
						}
					}// end of while
				}
			}
		} catch (Exception ee) {
			ee.printStackTrace();
			logToErrorFile("Error", "Exception while listing datastores");
			return;
		}

		// do upload
		try {
			// Runs only when the listing above completed without an exception.
			for (int i = 0; i < al_lines.size(); i++)
				addLine((String) al_lines.get(i));
			uploadStatus = uploadResults(timeStamp, high, gn,
					ds, err, vcIP, msg_stat, today, entity);
			if (uploadStatus) {
			}
		} catch (Exception ee) {
			ee.printStackTrace();
			logToErrorFile("Error", "Exception while uploading");
		}
	}// end of No_of_datasores_dd
}
