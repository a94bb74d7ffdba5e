/*
 * Runs the EXOMailboxLocation PowerShell script on each computeMeasures call and turns its tagged
 * output into two or three location measures and two detail lists. computeMeasures calls freetest
 * first, which creates fresh ddloc and ddUsrloc lists. Those fields are null until then, so
 * freetest must run before any '#DD' or '#UserLocationDD' line is stored. The initial domain is
 * resolved once and reused, the mailbox CSV is prepared, and the script output is scanned prefix
 * by prefix.
 */
package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class EXOMailBoxLocTest extends EXOBaseTest{
EgUtilities egUtil= EgUtilities.createInstance();
O365Util util = O365Util.getInstance();
String O365_domain="";
ArrayList ddloc;
ArrayList ddUsrloc;
    
    public EXOMailBoxLocTest(String[] args) {
        super(args);
        setMeasureCount(measureCount);
        needAgentlessDD=true;
        O365_domain="";
    }
    
public void computeMeasures(Hashtable measure)
   {
      freetest();   
      ArrayList ms=new ArrayList();
      double measure1 = 0;
      double measure2 = 0;
      double measure3 = 0;
      try{
            if(O365_domain==null|| O365_domain.equals("")){
                O365_domain= util.getInitialDomain(xchngUserName, xchngPwd, domainUser,domainPwd,domainName,proxyUsr,proxyPass,proxyHst,proxyPrt);
                if(O365_domain.length()==0)
                {
                    logToErrorFile("ERROR", entity, "EXOMailBoxLocTest - Please check the o365 credentials");
                    return;
                }
            }
            getMailBoxBasedCSV();
            String argSeparator=" ";
            // The escaped quote after the script name closes the quote opened in cmd; the
            // reporting name is the only argument.
            String psFile= EgInstallInfo.getInstallDir()+"\\lib\\EXOMailboxLocation.ps1\""+argSeparator+reportingName;
               
            if(EgMainAgent.isPSSignedScriptEnabled)
            {
               psFile=EgInstallInfo.getInstallDir()+"/bin/PSSignedScripts/lib/EXOMailboxLocation.ps1\""+argSeparator+reportingName;
            }
            String cmd="powershell.exe \""+psFile;
            ArrayList outdet =egUtil.getExecOutputLinesFromeGRunas(cmd);
            // Element 0 of the result is read as the script's output lines; error lines are not
            // inspected here.
            ArrayList out= (ArrayList)outdet.get(0);
           
            if(out==null || out.size()==0){
                System.out.println("[EXOMailBoxLocTest]: No MailBox information found");
                return; 
            }
            
	    for (int i=0;i<out.size();i++) {
            String line = (String)out.get(i);
              if(line.startsWith("ReadFile:")){
                  line = line.substring("ReadFile:".length());
                  ArrayList fileList = util.mytokens(line, ",");
                   if(fileList != null && fileList.size() > 0){
                    for(int q=0;q<fileList.size();q++)
                    {
                     int measurementsOld = util.HowOldIsLatestFile((fileList.get(q)).toString(), (int)measurePeriod/1000);
                     if(measurementsOld > 0){
                      logToErrorFile("INFO", entity,"["+reportingName+ "]Reading data from "+line+" and the data is "+measurementsOld+" measurement old");                                            
                    }
                  }
                 }
            }
            if(line.startsWith("#Measure")){
              line=line.substring(("#Measure").length()).trim(); 
              // Two or three '~'-separated values are read, and the third only when the line has
              // exactly three tokens: '4~7~2' sets all three, while '4~7' leaves measure3 at 0.
              StringTokenizer sTokenizer=new StringTokenizer(line,"~");
              int tokenCount=sTokenizer.countTokens();
             while(sTokenizer.hasMoreTokens()) {
                 measure1=util.toDouble(sTokenizer.nextToken()); 
                 measure2=util.toDouble(sTokenizer.nextToken());
                 if(tokenCount==3){
                   measure3=util.toDouble(sTokenizer.nextToken());
                  }
               
               }
             }
             if(line.startsWith("#DD")){
                 // '#UserLocationDD' does not start with '#DD', so the two detail lists never
                 // receive the same line.
                 ddloc.add(line.substring(("#DD").length()).trim());
             }
            if(line.startsWith("#UserLocationDD")){
                 ddUsrloc.add(line.substring(("#UserLocationDD").length()).trim());
             }               
           }
           ms.add(new Double(measure1));
           ms.add(new Double(measure2));
           // measure3 is reported only when the test is set up for three measures, whatever the
           // script returned.
           if(measureCount==3){
             ms.add(new Double(measure3));
            }
           addNewMeasure(ms);
         } 
       catch(Exception e){
           e.printStackTrace(); 
            logToErrorFile("ERROR", entity,"Error Occured EXOMailBoxLocTest "+e);  
         }
       
    }
   
   public void freetest()
       {
        ddloc = new ArrayList();
        ddUsrloc = new ArrayList();
       }    
     
}
