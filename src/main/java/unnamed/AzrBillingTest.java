/*
 * Collects Azure cost data for each subscription and billing period and turns it into six numeric
 * measures per period. computeMeasures lists the subscriptions, keeps those whose display name is
 * Pay-As-You-Go or empty, fetches up to noOfMonthForBilling billing periods for each, and requests
 * the usage details for every period. parseJson3, with collectNextLinkData following the nextLink
 * pages, flattens those details into 16-field "~!~"-delimited records. computeMeasures sums the
 * records into six Hashtables keyed "subscription:start/end:item". For each period, the rounded
 * total cost and the count of distinct keys per table go to addNewMeasure. The tables are rebuilt
 * at the start of each computeMeasures call, stay readable afterwards as public fields, and are
 * emptied again by freeTest.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Relies on inherited helpers (authentication, HTTP calls, JSON parsing, myTokenizer, replace, the
 * location lookup tables and addNewMeasure); every Hashtable here holds String keys and ArrayList
 * values.
 */
public class AzrBillingTest extends AzureARMTestBase {
  /**
   * Per-meter totals keyed info+":"+meterId; the value is [meterName, meterId, unit, Double usage
   * quantity, Double billable quantity, Double cost], and the three Doubles accumulate across
   * records.
   */
  public Hashtable billingCostHash=new Hashtable();
  /**
   * Per-resource-group cost keyed by info plus the lower-cased group name, so "RG1" and "rg1"
   * share one entry; the value is [group name as last seen, Double cost].
   */
  public Hashtable resGrpCostHash=new Hashtable();
  /**
   * Per-instance entries keyed by info plus the lower-cased instance name; the value has 7 items:
   * [instanceName, resourceName, countryCode, poolId, phyInstNo, resourceGroup, Double cost], and
   * only the cost at index 6 accumulates.
   */
  public Hashtable resourceCostHash=new Hashtable();
  /**
   * Category, tag and location tables share the layout [name, Double cost], but their keys keep
   * the original case, unlike the group and instance tables.
   */
  public Hashtable categoryHash=new Hashtable();
  public Hashtable tagNameHash=new Hashtable();
  public Hashtable instLocationHash=new Hashtable();
  
  /**
   * Caps how many billing periods are taken from the start of each subscription's period list; the
   * default is 1, and 0 or a negative value yields no periods at all.
   */
  private int noOfMonthForBilling=1;
  
  public AzrBillingTest(String[] args){
    super(args);
    
    setMeasureCount(measureCount);
    isNewDynamicInfoTest=true;
    
    // A non-numeric No_of_month value makes Integer.parseInt throw NumberFormatException out of
    // the constructor, while a blank value keeps the default of 1.
    String str=getValueForParam("No_of_month");
    if(str!=null && str.trim().length()>0){
      noOfMonthForBilling=Integer.parseInt(str.trim());
    }
  }
  
  /**
   * Replaces all six aggregate tables with empty ones so the previous run's sums are released.
   */
  public void freeTest(){
    billingCostHash=new Hashtable();
    resGrpCostHash=new Hashtable();
    resourceCostHash=new Hashtable();
    categoryHash=new Hashtable();
    tagNameHash=new Hashtable();
    instLocationHash=new Hashtable();
  }
  
  /**
   * Makes one HTTP round of calls per subscription and billing period and adds one measure set per
   * period that has usage records; paramHashtable is not read here.
   */
  public void computeMeasures(Hashtable paramHashtable) {
    // The tables must start empty because every entry is read-modify-write; leftovers from an
    // earlier call would be added into this run's costs and key counts.
    billingCostHash=new Hashtable();
    resGrpCostHash=new Hashtable();
    resourceCostHash=new Hashtable();
    categoryHash=new Hashtable();
    tagNameHash=new Hashtable();
    instLocationHash=new Hashtable();
    
    String info;
    String billUsageOutput;
    
    try{
      // Authentication happens before any request is sent; its outcome is not checked here, so a
      // failure shows up only through the later calls or as an exception caught at the end.
      getAuthendication();
      
      // With no resource groups loaded, nothing is requested, the tables stay empty and no measure
      // is added.
      if(resGrpTable==null||resGrpTable.size()==0){
        if(isDebugOn){
          System.out.println("["+entity+"] resGrpTable is null or size is zero. So return!");
        }
        return;
      }
      
      double dummyValInNumber=-5;
      String subScripData=executeCmdForSubscription("subscriptions?api-version=2015-01-01");
      
      if(subScripData==null||subScripData.trim().length()==0){
        if(isDebugOn){
          System.out.println("["+entity+"] subScripData is null or empty. So return!");
        }
        return;
      }
      
      subScripData=subScripData.trim();
      if(isDebugOn){
        System.out.println("["+entity+"] subScripData: "+subScripData);
      }
      
      // Each element has the form "subscriptionId~!~displayName".
      ArrayList subList=parseJsonOutSub(subScripData);
      
      if(subList==null||subList.size()==0){
        return;
      }
      
      int subListSize=subList.size();
      
      // These totals are declared once but reset at the start of every billing period, so each
      // addNewMeasure call sees only that period's values.
      double totalCost=0;
      double totalResGroup= 0;
      double totalResource= 0;
      double totalCategory=0;
      double totalTagName=0;
      double totalInstLocation=0;
      
      for(int i=0; i<subListSize; i++){
        String aline=(String)subList.get(i);
                
        if(aline==null||aline.trim().length()==0){
          continue;
        }
        
        aline=aline.trim();
        
        if(isDebugOn){
          System.out.println("["+entity+"] aline--> "+aline);
        }
        
        ArrayList infoList=myTokenizer(aline,"~!~");
        
        if(infoList==null||infoList.size()<2){
          continue;
        }
        
        String subscripId=(String)infoList.get(0);
        String offerType=(String)infoList.get(1);
        
        if(subscripId==null||subscripId.trim().length()==0){
          continue;
        }
        
        subscripId=subscripId.trim();
        
        // Only a non-empty display name other than "Pay-As-You-Go" (compared ignoring case) skips
        // the subscription; an empty display name is let through.
        if(offerType!=null&&offerType.trim().length()>0){
          if(!offerType.trim().equalsIgnoreCase("Pay-As-You-Go")){
            System.out.println("["+entity+"] Azure Consumption Api is unsupported for this subscription type, hence so reurn!");
            continue;
          }
        }
        
        String billingPeriodOutput=connectHttpClientAndExecuteCmd("providers/Microsoft.Billing/billingPeriods?api-version=2018-03-01-preview", subscripId);
        
        ArrayList drillDownList=null;
        
        if(billingPeriodOutput!=null&&billingPeriodOutput.trim().length()>0){
          billingPeriodOutput=billingPeriodOutput.trim();
  
          if(isDebugOn){
            System.out.println("["+entity+"] billingPeriodData: "+billingPeriodOutput);
          }
          
          // Each element has the form "name~!~start/end~!~start~!~end", and at most
          // noOfMonthForBilling of them are returned.
          drillDownList=parseJsonOut1(billingPeriodOutput, noOfMonthForBilling, subscripId);
        }
        
        if(drillDownList==null||drillDownList.size()==0){
          continue;
        }
        
        int drillDownListSize=drillDownList.size();
  
        for(int j=0; j<drillDownListSize; j++){
          String line=(String)drillDownList.get(j);
          if(line==null||line.trim().length()==0){
            continue;
          }
          
          ArrayList utilList=myTokenizer(line, "~!~");
          
          if(utilList==null||utilList.size()<4){
            continue;
          }
          
          String billingPeriodName=(String)utilList.get(0);
          // The combined "start/end" text becomes part of the measure key and of every aggregate
          // key for this period.
          String billPer=(String)utilList.get(1);
          String billPerSDate=(String)utilList.get(2);
          String billPerEDate=(String)utilList.get(3);
          
          // A start date D becomes "DT00:00:00.0000000Z" and an end date E becomes
          // "ET23:59:59.0000000Z", so the filter covers both whole days inclusively.
          billPerSDate += "T00:00:00.0000000Z";
          billPerEDate += "T23:59:59.0000000Z";
          
          billingPeriodName=billingPeriodName.trim();
          // The filter keeps usage records that lie fully inside the period, and the expand clause
          // asks for the meterDetails object that parseJson3 reads meter names, units and
          // categories from.
          billUsageOutput=connectHttpClientAndExecuteCmd("/providers/Microsoft.Consumption/usageDetails?$filter=properties/usageStart ge '"+billPerSDate+"' AND properties/usageEnd le '"+billPerEDate+"'&$expand=meterDetails,additionalProperties&api-version=2018-08-31", subscripId);
                    
          ArrayList billUsageMetricList=null;
          
          if(isDebugOn){
            System.out.println("["+entity+"]out billUsageOutput-->"+billUsageOutput);
          }
          
          if(billUsageOutput!=null&&billUsageOutput.length()>0)
          {
            // parseJson3 follows the nextLink paging itself, so this list already spans every page
            // of the period.
            billUsageMetricList = parseJson3(billUsageOutput, subscripId);
            
            if(isDebugOn){
              System.out.println("["+entity+"]out billUsageMetricList-->"+billUsageMetricList);
            }
          }
          
          if(billUsageMetricList==null||billUsageMetricList.size()==0){
            continue;
          }
          
          // measure key: subscription id and billing period range (start/end)
          info=subscripId+":"+billPer;
          
          // Only these running totals are reset here; the Hashtables keep entries from earlier
          // periods, which is why every key carries the info prefix and the counts below filter by
          // that prefix.
          totalCost=0;
          totalResGroup= 0;
          totalResource= 0;
          totalCategory=0;
          totalTagName=0;
          totalInstLocation=0;
          
          int billUsageMetricListSize=billUsageMetricList.size();
          
          for(int k=0; k<billUsageMetricListSize; k++){
            String billUsagedata=(String)billUsageMetricList.get(k);
            if(billUsagedata==null||billUsagedata.trim().length()==0){
              continue;
            }
            
            ArrayList utilBillUsagedataList=myTokenizer(billUsagedata, "~!~");
            
            // 16 is the exact field count parseJson3 writes, and fewer tokens means the record is
            // skipped rather than misread.
            if(utilBillUsagedataList==null||utilBillUsagedataList.size()<16){
              continue;
            }
            
            String meterId=(String)utilBillUsagedataList.get(0);
            String instanceName=(String)utilBillUsagedataList.get(1);
            String resourceGroup=(String)utilBillUsagedataList.get(2);
            String resourceName=(String)utilBillUsagedataList.get(3); 
            
            // getDoubleValueForBill turns an empty or unparsable amount into 0, so such a record
            // adds nothing to the sums but still creates or refreshes its table entries.
            double usageQuantity=getDoubleValueForBill((String)utilBillUsagedataList.get(4));
            double billableQuantity=getDoubleValueForBill((String)utilBillUsagedataList.get(5));
            
            double pretaxCost=getDoubleValueForBill((String)utilBillUsagedataList.get(6));
            String currency=(String)utilBillUsagedataList.get(7);
            String meterName=(String)utilBillUsagedataList.get(8);
            String uom=(String)utilBillUsagedataList.get(9);
            String category=(String)utilBillUsagedataList.get(10);
            String tagName=(String)utilBillUsagedataList.get(11);
            String location=(String)utilBillUsagedataList.get(12);
            
            String countryCode=(String)utilBillUsagedataList.get(13);
            String poolId=(String)utilBillUsagedataList.get(14);
            String phyInstNo=(String)utilBillUsagedataList.get(15);
            
            // Costs are added as plain numbers whatever the currency field says; the sum is
            // rounded to 2 places only after the whole period is processed.
            totalCost=totalCost+pretaxCost;
            
            // Read-modify-write: for example, two records for the same meter with costs 1.25 and
            // 0.75 leave one entry with cost 2.0, and their quantities are summed the same way.
            ArrayList tempList=(ArrayList)billingCostHash.get(info+":"+meterId);
            
            double idTotalQuantity=usageQuantity;
            double idTotalBillable=billableQuantity;
            double idTotalCost=pretaxCost;
            
            if(tempList!=null && tempList.size()>=6){
               double existQuantity= ((Double)tempList.get(3)).doubleValue();
               double existBillable= ((Double)tempList.get(4)).doubleValue();
               double existCost= ((Double)tempList.get(5)).doubleValue();
              
               idTotalQuantity=idTotalQuantity+existQuantity;
               idTotalBillable=idTotalBillable+existBillable;
               idTotalCost=idTotalCost+existCost;
            }
            
            // A new list replaces the old one, so the meter name and unit come from the latest
            // record for that meter.
            tempList=new ArrayList();
            tempList.add(meterName);
            tempList.add(meterId);
            tempList.add(uom);
            tempList.add(new Double(idTotalQuantity));
            tempList.add(new Double(idTotalBillable));
            tempList.add(new Double(idTotalCost));
            billingCostHash.put(info+":"+meterId, tempList);
            
            // A record whose instanceId held no resource group has an empty group name, so all
            // such records share the key ending in ":" and count as one group.
            tempList=(ArrayList)resGrpCostHash.get(info+":"+resourceGroup.toLowerCase());
            
            idTotalCost=pretaxCost;

            if(tempList!=null && tempList.size()>=2){
               double existCost= ((Double)tempList.get(1)).doubleValue();

               idTotalCost=idTotalCost+existCost;
            }
            
            tempList=new ArrayList();
            tempList.add(resourceGroup);
            tempList.add(new Double(idTotalCost));
            
            resGrpCostHash.put(info+":"+resourceGroup.toLowerCase(), tempList);
            
            // Only the cost is carried over from an existing entry; the name, location fields and
            // group are overwritten by the latest record for the instance.
            tempList=(ArrayList)resourceCostHash.get(info+":"+instanceName.toLowerCase());
            
            idTotalQuantity=usageQuantity;
            idTotalBillable=billableQuantity;
            idTotalCost=pretaxCost;

            // The size check matches the 7-item list built below, with the cost at index 6.
            if(tempList!=null && tempList.size()>=7){
               double existCost= ((Double)tempList.get(6)).doubleValue();

               idTotalCost=idTotalCost+existCost;
            }
            
            tempList=new ArrayList();
            tempList.add(instanceName);
            tempList.add(resourceName);
            tempList.add(countryCode);
            tempList.add(poolId);
            tempList.add(phyInstNo);
            
            tempList.add(resourceGroup);
            
            tempList.add(new Double(idTotalCost));
            resourceCostHash.put(info+":"+instanceName.toLowerCase(), tempList);
            
            // Records with a blank category, tag text or location add nothing to that table, so
            // these counts can be lower than the record count.
            if(category!=null&&category.trim().length()>0)
            {
              tempList=(ArrayList)categoryHash.get(info+":"+category);
              
              idTotalCost=pretaxCost;
              
              if(tempList!=null && tempList.size()>=2){
                double existCost= ((Double)tempList.get(1)).doubleValue();
                idTotalCost=idTotalCost+existCost;
              }
              
              tempList=new ArrayList();
              tempList.add(category);
              tempList.add(new Double(idTotalCost));
              
              categoryHash.put(info+":"+category, tempList);
            }
            
            // The tag text is the whole flattened tag object, for example "env:prod,team:a", so
            // entries group identical tag sets rather than single tags.
            if(tagName!=null&&tagName.trim().length()>0)
            {
              tempList=(ArrayList)tagNameHash.get(info+":"+tagName);
              
              idTotalCost=pretaxCost;

              if(tempList!=null && tempList.size()>=2){
                double existCost= ((Double)tempList.get(1)).doubleValue();
                idTotalCost=idTotalCost+existCost;
              }
              
              tempList=new ArrayList();
              tempList.add(tagName);
              tempList.add(new Double(idTotalCost));
              
              tagNameHash.put(info+":"+tagName, tempList);
            }
            
            if(location!=null&&location.trim().length()>0)
            {
              tempList=(ArrayList)instLocationHash.get(info+":"+location);
              
              idTotalCost=pretaxCost;

              if(tempList!=null && tempList.size()>=2){
                double existCost= ((Double)tempList.get(1)).doubleValue();
                idTotalCost=idTotalCost+existCost;
              }
              
              tempList=new ArrayList();
              tempList.add(location);
              tempList.add(new Double(idTotalCost));
              
              instLocationHash.put(info+":"+location, tempList);
            }
          } //    end loop for(int k=0; k<billUsageMetricListSize; k++)
          
          // Each count is the number of distinct groups, instances, categories, tag sets or
          // locations seen in this period; the meter table is not counted.
          totalResGroup=countKeys(resGrpCostHash, info);
          
          totalResource=countKeys(resourceCostHash, info);
          
          totalCategory=countKeys(categoryHash, info);
          
          totalTagName=countKeys(tagNameHash, info);
          
          totalInstLocation=countKeys(instLocationHash, info);
          
          // Rounds half up to 2 decimals; for example 12.3456 becomes 12.35.
          totalCost=roundValue(totalCost, 2);
          
          // When no record in the period carried a location, the location measure is sent as -5
          // instead of 0.
          if(totalInstLocation<=0){
            totalInstLocation=-5;
          }
          
          // The measure order is cost, resource groups, instances, categories, tag sets and
          // locations; addNewMeasure receives them in this position order.
          ArrayList measureList=new ArrayList();
          measureList.add(new Double(totalCost));
          measureList.add(new Double(totalResGroup));
          measureList.add(new Double(totalResource));
          measureList.add(new Double(totalCategory));
          measureList.add(new Double(totalTagName));
          measureList.add(new Double(totalInstLocation));
          
          if(isDebugOn){
            System.out.println("["+entity+"] info-->"+info);   
            System.out.println("["+entity+"] measureList-->"+measureList);
          }
          
          addNewMeasure(info, measureList);  
        }
      }
    }catch(Exception e){
      // Any exception ends the whole run: periods already passed to addNewMeasure stay added, and
      // the remaining periods and subscriptions are skipped.
      if(isDebugOn){
        System.out.println("["+entity+"] computeMeasures(-) Exception occured "+e);
      }
      
      String stackTrace=EgInstallInfo.getStackTraceAsString(e);
      logToErrorFile("Error",entity,stackTrace);
    }
  
  }

  /**
   * Turns the billing-period response into lines of the form "name~!~start/end~!~start~!~end", in
   * response order; only entries that have an "id" produce a line.
   */
  private ArrayList parseJsonOut1(String jsonData, int noOfMonth, String subId){
    ArrayList listOfData = new ArrayList();
    try{
      JsonObject jsonAlert = getParsedJsonObject(jsonData);
      if(jsonAlert == null) return new ArrayList();
      
      // If "value" is not an array, the cast throws, the exception is logged and an empty list
      // comes back.
      JsonArray jsonArr=(JsonArray)jsonAlert.get("value");
      
      if(jsonArr == null||jsonArr.size()==0) return new ArrayList();
      
      int totalJsonObjs = jsonArr.size();
      
      // take at most noOfMonth billing periods
      if(totalJsonObjs>noOfMonth){
        totalJsonObjs=noOfMonth;
      }
      
      String data = "";
      
      // Only the leading entries are used; for example, 12 periods with noOfMonth 3 gives indexes
      // 0 to 2.
      for(int ctr = 0; ctr < totalJsonObjs; ctr++){
        JsonObject jsonObject = (JsonObject)jsonArr.get(ctr);
        
        if(jsonObject == null) continue;
        
        String billingPeriodName="";        
        String billingPeriodStartDate="";
        String billingPeriodEndDate="";
        String aline="";
        
        if(jsonObject.has("id")){
          // An entry with "id" but no "name" throws a NullPointerException here, which ends
          // parsing; the lines built before it are still returned.
          billingPeriodName= jsonObject.get("name").toString();    
          // toString() on a JSON string keeps its surrounding double quotes, and replace removes
          // every double quote, including any inside the value.
          billingPeriodName=replace(billingPeriodName,"\"","");
          
          if(jsonObject.has("properties"))
          {
            JsonObject o2 = jsonObject.get("properties").getAsJsonObject();
            
            billingPeriodStartDate = o2.get("billingPeriodStartDate").toString();  
            billingPeriodStartDate=replace(billingPeriodStartDate,"\"","");
            
            billingPeriodEndDate = o2.get("billingPeriodEndDate").toString();  
            billingPeriodEndDate=replace(billingPeriodEndDate,"\"","");
          }
          
          // An entry without "properties" yields empty dates, giving "name~!~/~!~~!~".
          aline=billingPeriodName+"~!~"+billingPeriodStartDate+"/"+billingPeriodEndDate+"~!~"+billingPeriodStartDate+"~!~"+billingPeriodEndDate;
          listOfData.add(aline);
        }
      }

    }
    catch(Exception e){
      String stackTrace=EgInstallInfo.getStackTraceAsString(e);
      logToErrorFile("ERROR",entity,stackTrace);
    }
    return listOfData;
  }
  
  /**
   * Gathers the first page and all linked pages, then flattens each usage entry that has "id" and
   * "properties" into one 16-field "~!~" record in the layout computeMeasures expects; the records
   * come back in page order.
   */
  private ArrayList parseJson3(String jsonData, String subscriptionId){
    ArrayList billUsageMetricLists=new ArrayList();
    ArrayList listOfData = new ArrayList();
    
    try{
      JsonObject jsonAlert = getParsedJsonObject(jsonData);
      
      String nextLink="";
      boolean hasNextLink=false;
      
      // A missing or empty nextLink means this response is the only page.
      if(jsonAlert.has("nextLink"))
      {
        nextLink=jsonAlert.get("nextLink").toString();
        nextLink=replace(nextLink,"\"","");
      }
      
      
      if(isDebugOn){
        System.out.println("[AzrBillingTest] nextlink -->"+nextLink);
      }
      if(nextLink!=null&&nextLink.trim().length()>0)
      {
        nextLink=nextLink.trim();
        hasNextLink=true;
      }
      
      // The first page is stored before the linked pages are fetched, so the list stays in page
      // order.
      billUsageMetricLists.add(jsonData);
      
      if(hasNextLink){
        collectNextLinkData(nextLink, billUsageMetricLists);
      }
      
      if(billUsageMetricLists==null||billUsageMetricLists.size()==0){
        return new ArrayList();
      }
      
      int billUsageMetricListsSize=billUsageMetricLists.size();
      
      for(int f=0; f<billUsageMetricListsSize; f++){
        String jsonBillData=(String)billUsageMetricLists.get(f);
        
        if(jsonBillData==null||jsonBillData.trim().length()==0){
          continue;
        }
        
        jsonBillData=jsonBillData.trim();
        
        // Each page, the first one included, is parsed again from its stored text.
        jsonAlert = getParsedJsonObject(jsonBillData);
        
        JsonArray jsonArr=(JsonArray)jsonAlert.get("value");
        
        // A page with an empty "value" array stops the whole walk: the records from earlier pages
        // are returned and any later pages are skipped.
        if(jsonArr == null||jsonArr.size()==0) {
          if(isDebugOn){
            System.out.println("["+entity+"] parseJsonOut(-) jsonArr object is null. So return empty list");
          }
          return listOfData;
        }
        
        String data = "";
        int totalJsonObjs = jsonArr.size();
        
        JsonObject o1 =null;
        JsonObject o2 = null;

        // These holders live outside the entry loop and are reset per entry at the next step, so a
        // field missing from one entry never keeps the previous entry's value.
        String meterId="";
        String instanceName="";
        String resourceGroup="";

        String resourceName="";

        String usageQuantity="";

        String billableQuantity="";        
        String pretaxCost="";

        String currency="";

        String meterName="";

        String unit="";
        String meterCategory="";

        String tags="";

        String location="";              
        String locationMeter="";
        String meterLocation="";
        
        String countryCode="";
        String poolId="";
        String phyInstNo="";

        for(int ctr = 0; ctr < totalJsonObjs; ctr++){
          JsonObject jsonObject = (JsonObject)jsonArr.get(ctr);

          if(jsonObject == null) continue;

          if(jsonObject.has("id")){
            
            meterId="";
            instanceName="";
            resourceGroup="";

            resourceName="";

            usageQuantity="";

            billableQuantity="";        
            pretaxCost="";

            currency="";

            meterName="";

            unit="";
            meterCategory="";

            tags="";

            location="";              
            locationMeter="";
            meterLocation="";
            
            // "N/A" stays in place for the three location-derived fields unless one of the lookups
            // below matches.
            countryCode="N/A";
            poolId="N/A";
            phyInstNo="N/A";

            // Only an object-valued "tags" field is used: the text between its first "{" and first
            // "}" is kept with all quotes removed, so {"env":"prod"} becomes "env:prod" and an
            // empty object gives "".
            if(jsonObject.has("tags")){
              JsonElement jsonElement=jsonObject.get("tags");
              
              if(jsonElement instanceof JsonObject){
                JsonObject o7=jsonElement.getAsJsonObject();
                
                String tagData=o7.toString();
                
                if(tagData!=null&&tagData.trim().length()>0)
                {
                  tagData=tagData.substring(tagData.indexOf("{")+1, tagData.indexOf("}"));
                  tagData=tagData.trim();
                  
                  tags=replace(tagData,"\"","");
                }
              }
            }               

            // An entry without "properties" produces no record at all.
            if(jsonObject.has("properties")){
              o2 = jsonObject.get("properties").getAsJsonObject();

              if(o2.has("meterId"))
              {
                meterId=o2.get("meterId").toString();
                meterId=replace(meterId,"\"","");
              }

              if(o2.has("usageQuantity"))
              {
                usageQuantity=o2.get("usageQuantity").toString();
                usageQuantity=replace(usageQuantity,"\"","");
              }

              if(o2.has("pretaxCost"))
              {
                pretaxCost=o2.get("pretaxCost").toString();
                pretaxCost=replace(pretaxCost,"\"","");
              }

              if(o2.has("billableQuantity"))
              {
                billableQuantity=o2.get("billableQuantity").toString();
                billableQuantity=replace(billableQuantity,"\"","");
              }

              if(o2.has("currency"))
              {
                currency=o2.get("currency").toString();
                currency=replace(currency,"\"","");
              }

              if(o2.has("instanceName"))
              {
                instanceName=o2.get("instanceName").toString();
                instanceName=replace(instanceName,"\"","");
              }

              String instanceId="";

              if(o2.has("instanceId"))
              {
                instanceId=o2.get("instanceId").toString();
                instanceId=replace(instanceId,"\"","");
              }

              // For example, "/subscriptions/S/resourceGroups/RG1/providers/X/virtualMachines/vm1"
              // with instanceName "vm1" gives the group "RG1", taken from the original text after
              // the 16-character "/resourcegroups/" marker, and the resource name
              // "virtualMachines".
              if(instanceId!=null&&instanceId.trim().length()>0){
                String instData=instanceId.trim();
                String aLine1=instData.toLowerCase();

                int rgIndex=aLine1.indexOf("/resourcegroups/");
                int poIndex=aLine1.indexOf("/providers/");

                if(rgIndex>-1&&poIndex>-1)
                {
                  resourceGroup=instanceId.substring(rgIndex+16, poIndex);
                }

                // resource name is the path segment just before the instance name
                int nmIdx=aLine1.lastIndexOf("/"+instanceName.trim().toLowerCase());

                // The instance name must appear after position 0, otherwise resourceName stays
                // empty.
                if(nmIdx>0){
                  String idstr=instanceId.substring(0, nmIdx);
                  resourceName=idstr.substring(idstr.lastIndexOf("/")+1);
                }
              }

              if(o2.has("instanceLocation"))
              {
                location=o2.get("instanceLocation").toString();
                location=replace(location,"\"","");
              }

              if(o2.has("meterDetails")){
                o1 = o2.get("meterDetails").getAsJsonObject();

                meterName="";

                if(o1.has("meterName"))
                {
                  meterName=o1.get("meterName").toString();
                  meterName=replace(meterName,"\"","");
                }

                if(o1.has("unit"))
                {
                  unit=o1.get("unit").toString();
                  unit=replace(unit,"\"","");
                }

                // A missing or blank unit is stored as "-" so the record field is never empty.
                if(unit==null||unit.trim().length()==0){
                  unit="-";
                }

                meterLocation="";

                if(o1.has("meterLocation"))
                {
                  meterLocation=o1.get("meterLocation").toString();
                  meterLocation=replace(meterLocation,"\"","");
                }

                meterCategory="";

                if(o1.has("meterCategory"))
                {
                  meterCategory=o1.get("meterCategory").toString();
                  meterCategory=replace(meterCategory,"\"","");
                }

                String meterSubCategory="";

                if(o1.has("meterSubCategory"))
                {
                  meterSubCategory=o1.get("meterSubCategory").toString();
                  meterSubCategory=replace(meterSubCategory,"\"","");
                }

                // The meter name gets a regional suffix unless the location is empty, "All" or
                // "All Regions", in which case the subcategory is used; for example, "Data
                // Transfer Out" in "EU West" becomes "Data Transfer Out - EU West".
                if(meterLocation!=null&&meterLocation.trim().length()>0&&!meterLocation.equalsIgnoreCase("All")&&!meterLocation.equalsIgnoreCase("All Regions")){
                  meterName=meterName+" - "+meterLocation;
                }else{
                  if(meterSubCategory!=null&&meterSubCategory.trim().length()>0){
                    meterName=meterName+" - "+meterSubCategory;
                  }
                }
              }
              
              String MeterLocationData=null;

              //Instance Location
              if(location!=null&&location.trim().length()>0&&location_format_hash.containsKey(subscriptionId+":"+location)){
                  MeterLocationData=(String)location_format_hash.get(subscriptionId+":"+location);
                  
                  if(MeterLocationData!=null&&MeterLocationData.trim().length()>0)
                  {
                     // The looked-up value must split into at least three tokens (country code,
                     // pool id, physical instance number); otherwise the "N/A" defaults stay.
                     ArrayList locAllInfo=myTokenizer(MeterLocationData.trim(), "~!~");
                     
                     if(locAllInfo!=null&&locAllInfo.size()>=3)
                     {
                        countryCode=((String)locAllInfo.get(0)).trim();
                        poolId=((String)locAllInfo.get(1)).trim();
                        phyInstNo=((String)locAllInfo.get(2)).trim();
                     }
                  }
              }else if(instanceName!=null&&instanceName.trim().length()>0&&resourceLocationHash.containsKey(subscriptionId+":"+instanceName)){
                  locationMeter=(String)resourceLocationHash.get(subscriptionId+":"+instanceName);
                  
                  if(locationMeter!=null&&locationMeter.trim().length()>0)
                  {
                     locationMeter=locationMeter.trim();
                     MeterLocationData=(String)location_format_hash.get(subscriptionId+":"+locationMeter);
                     
                     if(MeterLocationData!=null&&MeterLocationData.trim().length()>0)
                     {
                        ArrayList locAllInfo=myTokenizer(MeterLocationData.trim(), "~!~");
                        
                        if(locAllInfo!=null&&locAllInfo.size()>=3)
                        {
                           countryCode=((String)locAllInfo.get(0)).trim();
                           poolId=((String)locAllInfo.get(1)).trim();
                           phyInstNo=((String)locAllInfo.get(2)).trim();
                        }
                     }
                  }
              }

              // Field order 0 to 15 must match the indexes computeMeasures reads: meterId,
              // instanceName, resourceGroup, resourceName, usageQuantity, billableQuantity,
              // pretaxCost, currency, meterName, unit, meterCategory, tags, location, countryCode,
              // poolId, phyInstNo.
              data=meterId+"~!~"+instanceName+"~!~"+resourceGroup+"~!~"+resourceName+"~!~"+usageQuantity+"~!~"+billableQuantity;
              data=data+"~!~"+pretaxCost+"~!~"+currency+"~!~"+meterName+"~!~"+unit+"~!~"+meterCategory+"~!~"+tags+"~!~"+location;
              data+="~!~"+countryCode+"~!~"+poolId+"~!~"+phyInstNo;
              
              listOfData.add(data);
            }//end if
          }  
        }//end for
      }
    }
    catch(Exception e){
      // Because listOfData is returned after the catch, an exception partway through still yields
      // every record built before it.
      e.printStackTrace();
      
      String stackTrace=EgInstallInfo.getStackTraceAsString(e);
      logToErrorFile("Error",entity,stackTrace);
    }
    
    if(isDebugOn){
      System.out.println("["+entity+"]UsageMetricList-->"+listOfData);
      System.out.println("["+entity+"]UsageMetricList size-->"+listOfData.size());
    }
    return listOfData;
  }
  
  /**
   * Fetches one page, appends its text to billUsageMetricLists, and calls itself with that page's
   * nextLink, adding one stack frame per page. It stops at a page without nextLink or at an empty
   * response, and an exception stops further paging while keeping the pages already added.
   */
  private void collectNextLinkData(String nextLink, ArrayList billUsageMetricLists){
    try{
      String nextData=executeCmdForNextLink(nextLink);
      
      if(nextData==null||nextData.trim().length()==0){
        return;
      }
      
      nextData=nextData.trim();
      
      JsonObject jsonAlert = getParsedJsonObject(nextData);
      String nextPageLink="";
      boolean hasNextLink=false;
      
      if(jsonAlert.has("nextLink"))
      {
        nextPageLink=jsonAlert.get("nextLink").toString();
        nextPageLink=replace(nextPageLink,"\"","");
      }
      
      if(nextPageLink!=null&&nextPageLink.trim().length()>0)
      {
        nextPageLink=nextPageLink.trim();
        hasNextLink=true;
      }
      
      // The page is appended before the next one is requested, which keeps the list in page order.
      billUsageMetricLists.add(nextData);
      
      if(hasNextLink){
        collectNextLinkData(nextPageLink, billUsageMetricLists);
      }
    }catch(Exception e){
      String stackTrace=EgInstallInfo.getStackTraceAsString(e);
      logToErrorFile("Error",entity,stackTrace);
    }
  }
  
  /**
   * Builds "subscriptionId~!~displayName" lines; entries without a non-empty subscriptionId are
   * skipped, and a missing displayName leaves the second field empty.
   */
  private ArrayList parseJsonOutSub(String jsonData){
    ArrayList listOfData = new ArrayList();
    try{
      JsonObject jsonAlert = getParsedJsonObject(jsonData);
      JsonArray jsonArr=(JsonArray)jsonAlert.get("value");
      
      if(jsonArr == null||jsonArr.size()==0) {
        if(isDebugOn){
          System.out.println("["+entity+"] parseJsonOut(-) jsonArr object is null. So return empty list");
        }
        return listOfData;
      }
      
      int totalJsonObjs = jsonArr.size();

      for(int ctr = 0; ctr < totalJsonObjs; ctr++){
        JsonObject jsonObject = (JsonObject)jsonArr.get(ctr);

        if(jsonObject == null) continue;

        String subId="";
        String offerId="";

        String aline="";

        if(jsonObject.has("subscriptionId")){
          subId=jsonObject.get("subscriptionId").toString();
          subId=replace(subId,"\"","");          
        }

        if(subId != null&&subId.trim().length()!=0){

          if(jsonObject.has("displayName")){
            offerId=jsonObject.get("displayName").toString();
            offerId=replace(offerId,"\"","");
          }

          subId=subId.trim();
          offerId=offerId.trim();

          aline=subId+"~!~"+offerId;
          listOfData.add(aline);

        }
      }
    }catch(Exception e){
      if(isDebugOn){
        System.out.println("["+entity+"] parseJsonOut(-) Exception occured "+e);
      }
      String stackTrace=com.eg.EgInstallInfo.getStackTraceAsString(e);
      logToErrorFile("ERROR",entity,stackTrace);
    }

    if(isDebugOn){
      System.out.println("["+entity+"] parseJsonOut(-) list: "+listOfData);
    } 
    return listOfData;
  }
  
  /**
   * Returns 0 for null or blank input. A value Double.parseDouble rejects is retried once with a
   * changed separator, so "1,55" gives 1.55; if the retry also fails, a stack trace is printed and
   * 0 is returned, as with "1,234.5", which becomes "1.234.5".
   */
  public double getDoubleValueForBill(String data){
    if(data==null||data.trim().length()==0){
      return 0;
    }
    
    double i=0;
    
    try{
      i=Double.parseDouble(data);
    }catch(Exception e){
      //1,55
      if(data.indexOf(",")>=0){
        String tempData=data.replace(',','.');
        
        try{
          i=Double.parseDouble(tempData);
        }catch(Exception f){
          f.printStackTrace();
        }
      }else{
        String tempData=data.replace('.',',');
        
        try{
          i=Double.parseDouble(tempData);
        }catch(Exception f){
          f.printStackTrace();
        }
      }
    }
    
    return i;
  }
  
  /**
   * Rounds half away from zero by building the number as text. For example, 12.3456 with 2 digits
   * becomes 12.3506; the integer part 12 is appended, and (0.3506+1)*100 truncates to 135, whose
   * leading "1" is dropped to keep "35", giving "12.35". The added 1 preserves leading zeros, so
   * 3.041 gives 104 and "3.04". EgDbInfo.formatValue's result is used when it is non-empty.
   */
  private double roundValue(double val, int digits) {

    if(digits<=0)
    {
       // With zero or negative digits the value is rounded to a whole number by adding or
       // subtracting 0.5 and truncating through an int cast.
       return new Double(""+(int)(val+(val>0 ? 0.5 : -0.5))).doubleValue();
    }
  
    String strNum="";
    long temp=0;
  
    if(val<0)
    {
       strNum += "-";
       val = -val;
    }
  
    val = val + 0.5 * Math.pow(10.0,-digits);
  
    if(val > 1)
    {
       temp = (long) val;
       strNum += temp;
       val -= temp;
    }
    else
    {
       strNum += "0";
    }
  
    if(val>0)
    {
       temp = (long)((val + 1) * Math.pow(10.0,digits));
       
       strNum += "." + ("" + temp).substring(1);
    }
    
    String formattedStr=EgDbInfo.formatValue(strNum);
  
    if(formattedStr!=null&&formattedStr.trim().length()!=0){
      return new Double(formattedStr).doubleValue();
    }else{
      return new Double(strNum).doubleValue();  
    }
  }


  /**
   * Counts keys beginning with info followed by ":", which is the number of distinct items
   * recorded for one subscription and period. Every key must be a String or the cast throws, and
   * each call scans the whole table, including the entries of earlier periods.
   */
  private static int countKeys(Hashtable table, String info){
    int count=0;
    for(Object key : table.keySet()) if(((String)key).startsWith(info+":")) count++;
    return count;
  }

  /**
   * Runs one collection pass with the command-line arguments as test parameters and an empty
   * parameter table.
   */
  public static void main(String args[]){
    AzrBillingTest billingTest=new AzrBillingTest(args);
    billingTest.computeMeasures(new Hashtable());
  }
}
