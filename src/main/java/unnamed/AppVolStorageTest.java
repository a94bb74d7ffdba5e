/*
 * Reports storage figures read through the AppVolume base class: computeMeasures collects data,
 * then, if connected, fetches the "storages" object, parses it into JSON arrays of maps and adds
 * one measure row per map. Each row holds appstack and writable counts, total and used space
 * converted by getStrorageValue, then derived available space and used percentage, with -5 for
 * anything missing. isConnected is read only after collectMeasures has run.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.simple.JSONArray;

class AppVolStorageTest extends AppVolumeMgrBase {

    public AppVolStorageTest(String args[]) {
        super(args);
    }
    
    public void computeMeasures(Hashtable hashtable) {
		collectMeasures();
		
        //Pre-Condition check
        if(!isConnected) {
        		System.err.println(new Date()+":"+reportingName+": AppVolStorageTest : Connection with AppVolume fails hence returning");
        		return;
        } 	

        // A null list here, or null parsed data below, ends the run with no measures added.
        ArrayList list = getTestObjectData("storages", reportingName);
        if(list == null)
        		return;	
        	
        ArrayList data = AppVolumeHelper.parseData(list, "storages");
      	
        if(data == null)
        		return;
        for(int j=0; j<data.size(); j++) {
        	
        		//id, num_appstacks, num_writables, name, space_total, space_used
        		String instance 				= "";
        		String name 					= "";
        		long id 						= 0;
        		double numAppstacks 			= -5;
        		double numWritables 			= -5;
        		double spaceTotal 				= -5;
        		double spaceUsed 				= -5;
        		double spaceAvailable 			= -5;
        		double spacePercentage 			= -5;
        		
        		JSONArray storageArray = (JSONArray)data.get(j);
        		if(storageArray == null || storageArray.size() <= 0)
        			continue;
        		
        		Map storage = null;
        		for(int i=0; i<storageArray.size(); i++) {
        			storage = (Map)storageArray.get(i);
        			// Each map starts from the defaults, so a missing key never carries the previous map's value.
        			instance = ""; name = ""; id = 0; numAppstacks = numWritables = spaceTotal = spaceUsed = spaceAvailable = spacePercentage = -5;
        			// A null or empty map returns from the whole method, so no later map or array
        			// in this run is reported.
        			if(storage == null || storage.size() == 0)
        					return;

        			// A "name" key holding null skips this map; a missing key keeps the empty
        			// name, giving an instance such as ":7".
        			if(storage.containsKey("name")) {
        				if(storage.get("name") == null)
        					continue;
        				name = (String)storage.get("name");
        			}
        				
        			if(storage.containsKey("id") && storage.get("id")!=null)
            			id = (Long)storage.get("id");
        			if(storage.containsKey("num_appstacks") && storage.get("num_appstacks")!=null)
        				numAppstacks = ((Long)storage.get("num_appstacks")).longValue();
        			if(storage.containsKey("num_writables") && storage.get("num_writables")!=null)
        				numWritables = ((Long)storage.get("num_writables")).longValue();
        			if(storage.containsKey("space_total") && storage.get("space_total")!=null)
        				spaceTotal = getStrorageValue((String) storage.get("space_total"));
        			if(storage.containsKey("space_used") && storage.get("space_used")!=null)
        				spaceUsed = getStrorageValue((String) storage.get("space_used"));
        			
        			// Both derived values need a positive total; with total 200 and used 50,
        			// available is 150 and the percentage 25.
        			if(spaceTotal > 0 && spaceUsed >= 0) 
        				spaceAvailable = spaceTotal - spaceUsed;
        			if(spaceTotal > 0 && spaceUsed >= 0)
        				spacePercentage = (spaceUsed * 100) / spaceTotal;
        			
        			ArrayList measureList = new ArrayList();
        			measureList.add(new Double(numAppstacks));
        			measureList.add(new Double(numWritables));
        			measureList.add(new Double(spaceTotal));
        			measureList.add(new Double(spaceUsed));
        			measureList.add(new Double(spaceAvailable));
        			measureList.add(new Double(spacePercentage));
        			
        			if(name != null)
        				instance = name+":"+id;
        			addNewMeasure(instance, measureList);
        		}
        }
        return;
    }
    

    
    /**
     * Splits text such as "2048 GB" into a number and a unit; GB is divided by 1024 and MB by
     * 1048576, so "2048 GB" gives 2 and "1048576 MB" gives 1, both on one scale. Any other unit
     * keeps the number unchanged.
     */
    private double getStrorageValue(String value) {
    		double returnValue = -5;
    		
        // Text with no space after its first character, or a number that fails to parse, leaves
        // the -5 default, since the exception is swallowed.
        if(value.indexOf(" ") > 0) {
    	    	try {
        			StringTokenizer stk = new StringTokenizer(value, " ");
            	 	if(stk.countTokens() >= 2) {
            			returnValue 		= Double.parseDouble(stk.nextToken());
            			String unit 		= stk.nextToken();
            			if(unit.equalsIgnoreCase("gb")) {
    		        		// Negative numbers are returned without scaling.
    		        		if(returnValue >= 0) 
    		        			returnValue  = (returnValue/1024);
            			} else if(unit.equalsIgnoreCase("mb")) {
    		        		if(returnValue >= 0)	
    		        			returnValue = (returnValue/(1048576));
            			}
            	 	}
        		} catch(Exception e) {
        			
        		}
        }
        return returnValue;
    }
    
    public static void main(String a[]) {
        new AppVolStorageTest(a).computeMeasures(new Hashtable());
    }
}
