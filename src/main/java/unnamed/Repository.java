/*
 * Keeps per-URL Measures objects in two tables chosen by a type string, "BTM" or "AZURE_BTM"
 * compared ignoring case, inside a lazily created singleton. It also keeps a static table of raw
 * data strings per transaction name. Raw data is appended by storeRawData, read as a copy by
 * getRawData, and pruned by clearRawData or clearDataForDeadThread. profilerData is static, so raw
 * data survives removeInstance.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class Repository {

	private Hashtable RequestsDetailsContainer ;
	private Hashtable azureRequestsDetailsContainer;
	
	
	/**
	 * Used only as the lock for the double-checked creation in getInstance.
	 */
	private static String sync = new String("Merrin");
	private static Hashtable profilerData = new Hashtable();
	private static volatile Repository instance = null;
	private static int fileCount = 1;

	private Repository() {
		RequestsDetailsContainer = new Hashtable();
		azureRequestsDetailsContainer = new Hashtable();
	}
	
	public void storeRawData(String txName,String raw_data){
		Vector vect = null;
		synchronized(profilerData){
		vect =(Vector) profilerData.get(txName);
		if(vect == null){
			vect = new Vector();
		}
		vect.add(raw_data);
		profilerData.put(txName,vect);
		}
	}
	
	public Vector getRawData(String txnName){
		Vector vec = null;
		vec =(Vector) profilerData.get(txnName);
		if(vec == null){
			vec = new Vector();
		}
		// A copy is returned, so later appends by storeRawData do not change what the caller
		// iterates; a missing transaction yields an empty vector.
		return (Vector) vec.clone();
	}
	
	public void clearRawData(String txName,Vector vec_to_delete){
		Vector vec = null;
		vec =(Vector) profilerData.get(txName);
		if(vec != null){
			vec.removeAll(vec_to_delete);
		}
	}
	
	/**
	 * Returns true when the transaction no longer has an entry afterwards: it had none, it was
	 * already empty, or this removal emptied it.
	 */
	public boolean clearDataForDeadThread(String txName,Vector vec_to_delete){
		Vector vec = null;
		boolean isRemoved = false;
		synchronized(profilerData){
		vec =(Vector) profilerData.get(txName);
		if(vec != null){
			if(vec.size() == 0 ){
			profilerData.remove(txName);
			isRemoved = true;
			}else{
				vec.removeAll(vec_to_delete);
				if(vec == null || vec.size() == 0){
					isRemoved = true;
					profilerData.remove(txName);
				}
			}
		}else{
				profilerData.remove(txName);
				isRemoved = true;
		}
		}
		return isRemoved;
	}
	
	public static Repository getInstance(){
		
		if(instance == null)
			synchronized(sync){
				if(instance == null){
					instance = new Repository();
				}
			}
		
		return instance;			
	}
	
	/**
	 * Only the BTM table is cleared explicitly; the next getInstance call builds a new instance
	 * with empty tables.
	 */
	public void removeInstance(){
		
		instance.RequestsDetailsContainer.clear();
		instance = null;
		
	}
	
	public void initializeEntry(String requestURL,String type){
		
		if(requestURL == null)
			return;
		
		try {
			// A type other than the two known strings is ignored, so nothing is cleared, stored or
			// returned for it.
			if(type.equalsIgnoreCase("BTM")){
			
				Measures obj = (Measures)(RequestsDetailsContainer.get(requestURL));
		
				if (obj != null) {
					obj.clearAll();
				}
			}
			else if(type.equalsIgnoreCase("AZURE_BTM")){
				Measures obj = (Measures)(azureRequestsDetailsContainer.get(requestURL));
				
				if (obj != null) {
					obj.clearAll();
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	public void insert(String requestURL,Measures counters,String type){
		
		if(requestURL == null || counters == null)
			return ;
		
			
		try {
			
			if(type.equalsIgnoreCase("BTM")){	
				RequestsDetailsContainer.put(requestURL,counters);
			} else if(type.equalsIgnoreCase("AZURE_BTM")){	
				azureRequestsDetailsContainer.put(requestURL,counters);
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Measures getValue(String requestURL,int counter,String type) {
		
		if(requestURL == null) 
			return null;
			
		Measures counters = null;
		
		try {
			if(type.equalsIgnoreCase("BTM")){
				counters = (Measures)RequestsDetailsContainer.get(requestURL);
			} else if(type.equalsIgnoreCase("AZURE_BTM")){
				counters = (Measures)azureRequestsDetailsContainer.get(requestURL);			
			}
				
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return counters;
		
	}

}
