/*
 * Runs the EXODlpDetails PowerShell script on each computeMeasures call and turns its output into
 * three DLP measures, a list of detected DLP records and a sender/recipient summary.
 * computeMeasures clears the per-call lists through freetest, resolves the initial domain once,
 * prepares the unified CSV and passes prevRepDlp to the script. The LastDate line of each run
 * updates prevRepDlp, which persists between calls and is sent on the next one. DlpDetect records
 * go through processedlines, which uses mapUserType to swap one field for a value read from
 * eg_tests.ini.
 */
package unnamed;

import com.eg.IniFile;
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class EXODlpTest  extends EXOBaseTest{
 
    Hashtable UserType_ht = new Hashtable();
    /**
     * One processed DLP record for each DlpDetect line of the current call.
     */
    ArrayList dlpDet_dd = new  ArrayList();
    /**
     * Index 0 holds the joined senders and index 1 the joined recipients of the current call.
     */
    ArrayList UniqSndRec =new  ArrayList();
    EgUtilities egUtil= EgUtilities.createInstance();
    O365Util util = O365Util.getInstance();
    String O365_domain="";
    /**
     * Holds none until a LastDate line has been read; after that it holds the text following
     * LastDate: from the most recent run.
     */
    String prevRepDlp="none";
    
    public EXODlpTest(String args[]){
    super(args);
    setMeasureCount(measureCount);
    needAgentlessDD=true;
    O365_domain="";
    }
    
    public void computeMeasures(Hashtable hshtXmlData)
    {
     // Clearing first means the early returns below leave empty lists rather than the previous
     // call's rows.
     freetest();        
     try{
            if(O365_domain==null|| O365_domain.equals("")){
                O365_domain= util.getInitialDomain(xchngUserName, xchngPwd, domainUser,domainPwd,domainName,proxyUsr,proxyPass,proxyHst,proxyPrt);
                if(O365_domain.length()==0)
                {
                    logToErrorFile("ERROR", entity, "EXODlpTest - Please check the o365 credentials");
                    return;
                }
            }
            getUnifiedBasedCSV();
            // The escaped quote after the script name closes the quote opened in cmd, so only the
            // path is quoted; reporting name and prevRepDlp follow, each preceded by two spaces.
            String psFile= EgInstallInfo.getInstallDir()+"\\lib\\EXODlpDetails.ps1\""+"  "+reportingName+"  "+prevRepDlp;
               
            if(EgMainAgent.isPSSignedScriptEnabled)
            {
               psFile=EgInstallInfo.getInstallDir()+"/bin/PSSignedScripts/lib/EXODlpDetails.ps1\""+"  "+reportingName+"  "+prevRepDlp;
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
               if(err!=null && err.size()>0)
               {
                   System.err.println("[EXODlpTest]: Error occured in powershell script "+err);
               }
            ArrayList out= (ArrayList)outdet.get(0);
            if(out==null || out.size()==0){
                System.out.println("[EXODlpTest]: No DLP information found");
                return; 
           }
            ArrayList ms = new ArrayList(); 
             String senders="";
             String recipients="";
            
            for (int i=0;i<out.size();i++) {

            String line = (String)out.get(i);
            
              if(line.startsWith("ReadFile:")){
                 line = line.substring("ReadFile:".length());
                 ArrayList fileList = util.mytokens(line, ",");
                  if(fileList != null && fileList.size() > 0){
                   for(int z=0;z<fileList.size();z++)
                   {
                    int measurementsOld = util.HowOldIsLatestFile((fileList.get(z)).toString(), (int)measurePeriod/1000);
                    if(measurementsOld > 0){
                      logToErrorFile("INFO", entity,"["+reportingName+ "]Reading data from "+line+" and the data is "+measurementsOld+" measurement old");                                            
                     }
                   }
                 }
              }
              if(line.startsWith("ComplianceDLPExchangecnt")){
                   double measure1=0,measure2=0,measure3=0;
                    // The remainder is '~'-separated and each loop pass consumes three tokens, so
                    // with six tokens the second triple wins. A token count that is not a multiple
                    // of three throws NoSuchElementException, which the outer catch logs without
                    // adding measures.
                    line=line.substring(("ComplianceDLPExchangecnt").length()).trim(); 
                    StringTokenizer sTokenizer=new StringTokenizer(line,"~");  
                    while(sTokenizer.hasMoreTokens()) {
                        measure1=util.toDouble(sTokenizer.nextToken()); 
                        measure2=util.toDouble(sTokenizer.nextToken());
                        measure3=util.toDouble(sTokenizer.nextToken());                    
                    }
                    // The three measures are added only when a count line is present; if none
                    // appears, ms is still empty when passed to addNewMeasure.
                    ms.add(new Double(measure1)); 
                    ms.add(new Double(measure2)); 
                    ms.add(new Double(measure3));      
                }
               if(line.startsWith("LastDate:")){
                   // Everything after the colon is kept untrimmed and sent as the script's last
                   // argument on the next call.
                   prevRepDlp=line.substring("LastDate:".length());
               }
                   if(line.startsWith("DlpDetect")){
                      line=line.substring(("DlpDetect").length()).trim();
                      line=processedlines(line);                     
                      dlpDet_dd.add(line);                 
                }
                  if(line.startsWith("Send")){
                      line=line.substring(("Send").length()).trim();
                      // Each entry is prefixed with ', ', so the text starts with a comma: 'a'
                      // then 'b' give ', a, b'.
                      senders=senders+", "+line;
                }
                   if(line.startsWith("Recv")){
                      line=line.substring(("Recv").length()).trim();
                      recipients=recipients+", "+line;
                }          
            }
             
            if(senders.length() > 0 && senders!= null){
                // substring(1) drops only the leading comma, turning ', a, b' into ' a, b'.
                senders=senders.substring(1);
                UniqSndRec.add(0, senders);
             }
            if(recipients.length() > 0 && recipients!= null){
                recipients=recipients.substring(1);
                // When no senders were found, an empty string fills index 0 so the recipients
                // still land at index 1.
                if(UniqSndRec.size()==0) UniqSndRec.add("");
                UniqSndRec.add(1, recipients);
             }
           addNewMeasure(ms);
          }catch(Exception e){
               e.printStackTrace(); 
               logToErrorFile("ERROR", entity,"Error Occured in EXODlpTest ");              
           } 
    }
       
    
    // Rebuilds a "~!~"-separated record, replacing the 11th field with its mapped user type
    private String processedlines(String line){
    String userType="";
      String fData = "";
      // Null or empty input gives an empty string.
      if(line==null || line.length()==0)
          return fData;
      int iCountClause = 0;
       int iStart = 0;
       String strColumnSeperator = "~!~";
      int iColumnSeperatorLength = strColumnSeperator.length();
       int iColumnSeperatorIndex = line.indexOf(strColumnSeperator);

      // Each pass copies the trimmed field before the next separator, counting fields from 1, and
      // only the field preceding the 11th separator is mapped. With exactly ten separators the
      // 11th field is the tail handled after the loop and is kept unchanged.
      while (iColumnSeperatorIndex >= 0) {
        String strColumnField = line.substring(iStart, iColumnSeperatorIndex).trim();
        iCountClause++;
          if(iCountClause == 11)
          {
           userType =mapUserType(strColumnField);
            fData = fData +userType+ strColumnSeperator;  
          }else{
            fData = fData + strColumnField + strColumnSeperator;
          }
            
        iStart = iColumnSeperatorIndex + iColumnSeperatorLength;
        iColumnSeperatorIndex = line.indexOf(strColumnSeperator, iStart);
      }
 
      // The field after the last separator, or the whole line if there is none, is appended
      // trimmed and without a trailing separator, so the output has as many fields as the input.
      String strColumnField = line.substring(iStart).trim();

      fData = fData +  strColumnField;
      return fData;
    }
    
  private String mapUserType(String userType){
     String value="";
         // The ini file is opened on every call, which means once per DlpDetect record that has at
         // least 11 separators.
         IniFile iniFile=new com.eg.IniFile(EgInstallInfo.getInstallDir()+"/agent/config/"+ "eg_tests.ini");        
         value=iniFile.getValue("Exo_UserType",userType);
         // A missing or empty entry falls back to the raw field value.
         if(value==null || value.length()<=0)
             value=userType;
         return value;
  }
    void freetest()
    {
        dlpDet_dd = new  ArrayList();
        UniqSndRec =new  ArrayList();
    }  
}
