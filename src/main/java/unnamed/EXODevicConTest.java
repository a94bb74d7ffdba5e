/*
 * Runs the EXODeviceCon PowerShell script on each computeMeasures call and turns its tagged output
 * lines into six numeric measures plus six detail lists. computeMeasures first makes sure the
 * initial domain has been resolved through O365Util and prepares the mailbox CSV. It then builds
 * the script command and scans every output line against fixed prefixes. Count lines set the
 * measures, '#'-prefixed lines collect detail rows that end up in ddmap, and ReadFile lines only
 * log how stale the source files are. freeTest replaces ddmap, so detail lists from an earlier
 * call are dropped.
 */
package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class EXODevicConTest extends EXOBaseTest{

EgUtilities egUtil= EgUtilities.createInstance();
O365Util util = O365Util.getInstance();
String O365_domain="";
double previoussize=0;
boolean flag=true;
/**
 * Field initializers run after super(args) returns, so this integer division uses the period the
 * base constructor set; for example 300000 gives 5. The value stays fixed for the object's
 * lifetime and is passed to the script as its third argument.
 */
long testfrequency=super.measurePeriod/60000;
/**
 * Holds the latest detail lists under fixed keys; it is filled at the end of computeMeasures and
 * replaced by freeTest.
 */
Hashtable ddmap = new Hashtable();

    public EXODevicConTest(String[] args) {
        super(args);
        setMeasureCount(measureCount);
        isNewDynamicInfoTest =true;
        needAgentlessDD=true;
        O365_domain="";
    }

    public void computeMeasures(Hashtable measure)
    {
        try{  
            // The domain is looked up only while it is still empty, so a successful lookup is
            // reused on later calls, and an empty result ends this call with no measures and makes
            // the next call try again.
            if(O365_domain==null|| O365_domain.equals("")){
                O365_domain= util.getInitialDomain(xchngUserName, xchngPwd, domainUser,domainPwd,domainName,proxyUsr,proxyPass,proxyHst,proxyPrt);
                if(O365_domain.length()==0)
                {
                    logToErrorFile("ERROR", entity, "EXODevicConTest - Please check the o365 credentials");
                    return;
                }
            }
            getMailBoxBasedCSV();
            String argSeparator=" ";
            // The script path is followed by space-separated arguments in a fixed order: reporting
            // name, user name, test frequency and the literal powershell; the signed-script branch
            // below keeps the same order.
            String psFile= EgInstallInfo.getInstallDir()+"\\lib\\EXODeviceCon.ps1"+argSeparator+reportingName+argSeparator+xchngUserName+argSeparator+testfrequency+argSeparator+"powershell";
               
            if(EgMainAgent.isPSSignedScriptEnabled)
            {
               psFile=EgInstallInfo.getInstallDir()+"/bin/PSSignedScripts/lib/EXODeviceCon.ps1"+argSeparator+reportingName+argSeparator+xchngUserName+argSeparator+testfrequency+argSeparator+"powershell";
            }
            String cmd="powershell.exe \""+psFile;
            ArrayList outdet =egUtil.getExecOutputLinesFromeGRunas(cmd);
               // Exactly two lists are expected: element 0 is read as output lines and element 1
               // as error lines; any other shape ends the call with no measures.
               if(outdet==null || outdet.size()!=2 )
               {
                     return;
               }
               ArrayList err=(ArrayList)outdet.get(1);
               // Script errors are only printed; parsing still goes on with whatever output was
               // produced.
               if(err!=null && err.size()>0)
               {
                   System.err.println("[EXODevicConTest]: Error occured in powershell script" + err);
               }
            ArrayList out= (ArrayList)outdet.get(0);
            if(out==null || out.size()==0){
                System.out.println("[EXODevicConTest]: No Devic Statistics  details found");
                return; 
           }
            Iterator iterator = out.iterator();
            ArrayList ms=new ArrayList();
            ArrayList userAgentsList=new ArrayList();
            ArrayList deviceTypesList=new ArrayList();
            ArrayList deviceOsList=new ArrayList();
            ArrayList clientTypesList=new ArrayList();
            ArrayList deviceLangList=new ArrayList();
            ArrayList lastSyncList=new ArrayList();
            double measure1 = 0;
            double measure2 = 0;
            double measure3 = 0;
            double measure4 = 0;
            double measure5 = 0;
            double measure6 = 0;
            // Each line is tested against every prefix in turn, so a line matching none of them is
            // ignored, and a later line with the same count prefix overwrites the earlier value.
            while (iterator.hasNext()) {
                String line = (String)iterator.next();
                if(line.startsWith("ReadFile:")){
                      // line is replaced by its remainder here, and the prefix tests below then
                      // run on that remainder rather than on the original line.
                      line = line.substring("ReadFile:".length());
                      ArrayList fileList = util.mytokens(line, ",");
                       if(fileList != null && fileList.size() > 0){
                        for(int i=0;i<fileList.size();i++)
                        {
                         // The (int) cast applies to measurePeriod before the division by 1000; a
                         // positive result only produces an INFO log and does not stop parsing.
                         int measurementsOld = util.HowOldIsLatestFile((fileList.get(i)).toString(), (int)measurePeriod/1000);
                         if(measurementsOld > 0){
                           logToErrorFile("INFO", entity,"[" + reportingName+"]"+"Reading data from "+line+" and the data is "+measurementsOld+" measurement old");
                          }
                         }
                     }
                }
                if(line.startsWith("useragentscount")){
                    // The +1 skips the one character separating the tag from its value, so
                    // 'useragentscount 12' yields 12.
                    measure1 = util.toDouble(line.substring(("useragentscount").length()+1).trim());
                }
                if(line.startsWith("devicetypescount")){
                    measure2 = util.toDouble(line.substring(("devicetypescount").length()+1).trim());
                }
                if(line.startsWith("operatingsystemscount")){
                    measure3 = util.toDouble(line.substring(("operatingsystemscount").length()+1).trim());
                }
                if(line.startsWith("clientscount")){
                    measure4 = util.toDouble(line.substring(("clientscount").length()+1).trim());
                }
                if(line.startsWith("deviceOSlangcount")){
                    measure5 = util.toDouble(line.substring(("deviceOSlangcount").length()+1).trim());
                }
                if(line.startsWith("Sychdevicescount")){
                    measure6 = util.toDouble(line.substring(("Sychdevicescount").length()+1));
                }
                String detail="";
               // Detail lines also skip one separator character after the tag; each match appends
               // one row to its list in output order.
               if(line.startsWith("#useragents")){
                 detail=line.substring(("#useragents").length()+1).trim();
                 detail=detail.trim(); 
                 userAgentsList.add(detail);
                }
                if(line.startsWith("#devicetypes")){
                  detail=line.substring(("#devicetypes").length()+1).trim();  
                  detail=detail.trim(); 
                 deviceTypesList.add(detail);   
                } 
                if(line.startsWith("#deviceOss")){
                  detail=line.substring(("#deviceOss").length()+1).trim();  
                  detail=detail.trim(); 
                 deviceOsList.add(detail);   
                }
                if(line.startsWith("#clienttypes")){
                  detail=line.substring(("#clienttypes").length()+1).trim();  
                  detail=detail.trim(); 
                 clientTypesList.add(detail);   
                } 
                if(line.startsWith("#devicelanges")){
                  detail=line.substring(("#devicelanges").length()+1).trim();  
                  detail=detail.trim(); 
                 deviceLangList.add(detail);   
                }
                
                if(line.startsWith("#UserlastSync")){
                  detail=line.substring(("#UserlastSync").length()+1).trim();  
                  detail=detail.trim(); 
                 lastSyncList.add(detail);  
                }             
            }
            // All six lists are stored even when empty, replacing the previous entries under the
            // same keys.
            ddmap.put("useragentslist",userAgentsList);
            ddmap.put("devicetypeslist",deviceTypesList);
            ddmap.put("operatingsystemslist",deviceOsList);
            ddmap.put("clientslist",clientTypesList);
            ddmap.put("deviceOSlanguageslist",deviceLangList);
            ddmap.put("Syncdeviceslist",lastSyncList);
            
            // The six measures are added in a fixed order; a count line missing from the output
            // leaves its measure at 0.
            ms.add(new Double(measure1));
            ms.add(new Double(measure2));
            ms.add(new Double(measure3));
            ms.add(new Double(measure4));
            ms.add(new Double(measure5));
            ms.add(new Double(measure6));
            
            addNewMeasure(ms);
           }catch(Exception e){
                e.printStackTrace();
                logToErrorFile("ERROR", entity,"Error Occured in EXODevicConTest ");
           }
        }
    
    public void freeTest() {
    ddmap = new Hashtable();
    }
    
    
}
