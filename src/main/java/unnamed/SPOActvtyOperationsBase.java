/*
 * Collects SharePoint Online audited activities by running a PowerShell script, and shares the
 * results among all instances through static tables keyed by reportingName. The constructor reads
 * the credentials, the system-account option, and the domain and proxy values, and it builds the
 * eGRunAS command prefix. getActResult calls computeNow. Under a shared lock, computeNow runs
 * InvokeScripts the first time a reportingName is seen, or when at least 90% of measurePeriod has
 * passed since the last run. InvokeScripts builds the activity list from eg_tests.ini, runs the
 * script, and joins records that end in "!>". It sorts these records into five lists by prefix and
 * stores them in spoOprHash for getActResult to read.
 */
package unnamed;

import com.eg.IniFile;
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class SPOActvtyOperationsBase extends GenericTest {

    /**
     * Maps reportingName to a Hashtable that maps a test name to an ArrayList of records. It is
     * static, so every instance in the JVM reads the same entry, and each successful run replaces
     * the entry as a whole.
     */
    private static Hashtable spoOprHash = new Hashtable();
    /**
     * Built with new String, so it is a separate object used as the lock around the time tables
     * and the script run. Runs from different instances therefore happen one after another.
     */
    private static String syncFlag = new String("content");
    /**
     * Maps reportingName to the time, in milliseconds, at which the last script run started.
     */
    private static Hashtable htLastTime = new Hashtable();
    /**
     * Maps reportingName to false after the first run. When a name has no entry, that name has not
     * run yet.
     */
    private static Hashtable htfirstTime = new Hashtable();
    /**
     * Starts as true but is overwritten from htfirstTime whenever that table has an entry. As a
     * result, a new instance does not run the script at once if another instance already ran it
     * for the same reportingName.
     */
    private boolean firstTime = true;
    StringTokenizer st;
    EgUtilities egUtil = EgUtilities.createInstance();
    String runAs = "";
    String spoDomainUser = "",spoDomainPasswrd="";
    String sysAccReport = "";
    String sysAccNames = "";
    String spoOpeStr = "";
    String susrActVal="";
    String domainUsr = "", domainPass = "", domainNam = "", prxyHost = "",
    prxyPort = "", prxyUsr = "", prxyPass = "";
    int timPeriodinMin = 0;


    O365Util util = O365Util.getInstance();
    String O365_domain = "";

    public  SPOActvtyOperationsBase(String[] initParams) {
        super(initParams);
        setMeasureCount(measureCount);
        isNewDynamicInfoTest = true;

        needAgentlessDD = true;
        O365_domain = "";

        // Each credential takes the O365_* parameter when it is present and otherwise falls back
        // to the SPO_* parameter.
        String usr = getValueForParam("O365_User_Name");
        if (usr != null) {
            spoDomainUser = usr;
        } else {
            spoDomainUser = getValueForParam("SPO_domain_user");
        }

        String pas = getValueForParam("O365_Password");
      
        if (pas != null) {
            spoDomainPasswrd = pas;
        } else {
            spoDomainPasswrd = getValueForParam("SPO_domain_password");
        }


        // "true" reads the names from eg_tests.ini and any other value sends "No". When the
        // parameter is absent, "No" is sent as well.
        String rsl = getValueForParam("Report_system_account_log_entries");
        if (rsl != null) {
            sysAccReport = rsl;
            if (sysAccReport.equals("true")) {

                getSysAccNames();
            } else {
                sysAccNames = "No";
            }
        } else {
            sysAccNames = "No";
            logToErrorFile("ERROR", entity,
                           "Report_system_account_log_entries input is empty");
        }

        domainUsr = getValueForParam("Domain_User_Name");
        domainPass = getValueForParam("Domain_Password");
        domainNam = getValueForParam("Domain_Name");
        prxyHost = getValueForParam("Proxy_Host");
        prxyPort = getValueForParam("Proxy_Port");
        prxyUsr = getValueForParam("Proxy_User_Name");
        prxyPass = getValueForParam("Proxy_Password");
        // Uses integer division, so 300000 gives 5 minutes and any period under 60000 gives 0.
        timPeriodinMin = (int)(measurePeriod / 1000 / 60);
        // Prefix for running PowerShell under the domain account, with the domain password passed
        // through EgCrypt.oldencrypt. It is used only when all three domain values are given.
        runAs = EgInstallInfo.getInstallDir() + "/bin/eGRunAS.exe " + domainUsr + " " +
        EgCrypt.oldencrypt(domainPass) + " " + domainNam + " powershell";

    }

    /**
     * Decides whether this call starts a new script run or leaves the cached results in spoOprHash
     * as they are. Callers may block here while another instance's run holds syncFlag.
     */
    public void computeNow() {
        Long lastcalltime = null;
        Boolean fturun = null;
        long currentTimeMillis = 0L;
        long lasttime = 0L;
        long timeBetweenTwoMeasures = 0L;

        synchronized (syncFlag) {
            currentTimeMillis = System.currentTimeMillis();
            try {
                lastcalltime =
                        (Long)htLastTime.get(reportingName);
                fturun =
                        (Boolean)htfirstTime.get(reportingName);
            } catch (Exception ex) {
                ex.printStackTrace();
                logToErrorFile("ERROR", entity,
                               "Error Occured in reportingHostTime");
            }

            if (lastcalltime != null) {
                lasttime = lastcalltime.longValue();
            }
            if (fturun != null) {
                firstTime = fturun.booleanValue();
            }

            // With no stored time, lasttime is 0, so the difference equals the current epoch time
            // and passes the 90% check.
            timeBetweenTwoMeasures = currentTimeMillis - lasttime;

            if (firstTime) {
                // call this method as soon as the test object is created
                // so that the data is available.
                htLastTime.put(reportingName,
                               new Long(currentTimeMillis));
                InvokeScripts();
                // InvokeScripts catches its own exceptions, so this flag is set to false even when
                // the run fails.
                htfirstTime.put(reportingName, new Boolean(false));
            } else if (timeBetweenTwoMeasures >= (0.90 * measurePeriod) ) {

              
                // Reached when, for example, a measurePeriod of 300000 has had 270000 ms or more
                // pass since the last start. This leaves some slack for schedule jitter.
                htLastTime.put(reportingName,
                               new Long(currentTimeMillis));
                InvokeScripts();

            }
        }
    }


    private void InvokeScripts() {

        try {



           // getSPOoprtns also sets susrActVal, which the script arguments below need, so it must
           // run first.
           spoOpeStr = getSPOoprtns();
           if(spoOpeStr!=null&&spoOpeStr!=""){
           
            // O365Util.isFrstRunIE is cleared after one attempt. The IE proxy update therefore
            // runs at most once while that flag stays false, and its output is ignored.
            if ( !prxyHost.equalsIgnoreCase( "none" ) &&
                !prxyPort.equalsIgnoreCase( "none" ) &&
                O365Util.isFrstRunIE ) {
                String logScript = EgInstallInfo.getInstallDir() +
                "/lib/UpdateIEProxySettings.ps1" + " " +
                prxyHost + ":" + prxyPort;

                String Cmd = "powershell.exe \"" + logScript;
                // eGRunAS is used only when the three domain values are all given and none is "none".
                if ( domainUsr.length() > 0 && domainPass.length() > 0 && domainNam.length() > 0 && !domainUsr.equalsIgnoreCase( "none" ) &&
                    !domainPass.equalsIgnoreCase( "none" ) &&
                    !domainNam.equalsIgnoreCase( "none" ) ) {

                    Cmd = runAs + " " + "\"-file " +
                    logScript +
                    "\"";
                }

                egUtil.getExecOutputLinesFromeGRunas( Cmd );

                O365Util.isFrstRunIE = false;
            }

            if (O365_domain == null || O365_domain.equals("")) {
                O365_domain =
                        util.getInitialDomain(spoDomainUser, spoDomainPasswrd, domainUsr,
                                                         domainPass, domainNam, prxyUsr, prxyPass,
                                                         prxyHost, prxyPort);
                if (O365_domain.length() == 0) {
                    logToErrorFile("ERROR", entity,
                                   "SPOActvtyOperationsBase - Please check the o365 credentials");
                    return;
                }
            }

            // The arguments are separated by spaces. The third argument is one token joined with
            // "#". For example, timPeriodinMin 5, reportingName "r1" and susrActVal "true" give
            // "5#r1#true".
            String scriptPath =
                EgInstallInfo.getInstallDir() + "/lib/SPOActOperations.ps1" + " " +
                spoDomainUser + " " + O365Util.O365Encrypt(spoDomainPasswrd) +
                " " +timPeriodinMin + "#"+reportingName+"#" +
                susrActVal + " " +sysAccNames + " " +
                spoOpeStr + " " + prxyUsr + " " + O365Util.O365Encrypt(prxyPass);

            if (EgMainAgent.isPSSignedScriptEnabled ) {
                scriptPath =
                        EgInstallInfo.getInstallDir() + "/bin/PSSignedScripts/lib/SPOActOperations.ps1" + " " +
                       spoDomainUser + " " +  O365Util.O365Encrypt(spoDomainPasswrd) +
                        " " + timPeriodinMin + "#"+reportingName+"#" +
                        susrActVal + " " + sysAccNames + " " +
                        spoOpeStr + " " + prxyUsr + " " + O365Util.O365Encrypt(prxyPass);
            }


            String command = "powershell.exe \"" + scriptPath;

            if ( domainUsr.length() > 0 && domainPass.length() > 0 && domainNam.length() > 0 && !domainUsr.equalsIgnoreCase( "none" ) &&
                !domainPass.equalsIgnoreCase( "none" ) &&
                !domainNam.equalsIgnoreCase( "none" ) ) {

                command = runAs + " " + "\"-file " +
                scriptPath +
                "\"";
            }


            ArrayList execLines = egUtil.getExecOutputLinesFromeGRunas(command);

            // If the result does not have exactly two lists, spoOprHash is left as it is, and
            // callers keep the previous run's records.
            if (execLines != null && execLines.size()==2) {
                ArrayList errorLines = (ArrayList) execLines.get(1);

                if ( errorLines != null && errorLines.size() > 0) {
                    // Error lines are logged, and the output is still parsed.
                    logToErrorFile( "Error:", entity, errorLines.toString());
                }
                
                Hashtable actTypeWiseInfo = new Hashtable();
                
                ArrayList filePageActList = new ArrayList();
                ArrayList folderActList = new ArrayList();
                ArrayList syncActList = new ArrayList();
                ArrayList sharngList = new ArrayList();
                ArrayList siteActList = new ArrayList();
                
                ArrayList outLines = (ArrayList) execLines.get(0);
             
                String tempStr="";
                int i=0;
                // Lines are joined with no separator until one ends in "!>". For example,
                // "FilePage a" followed by "b!>" gives the record "FilePage ab". Records with a
                // prefix that matches none of the five are discarded.
                while(i<outLines.size()){
                    String line = outLines.get(i).toString();
                    // a record may span several output lines and ends with "!>"
                    while(true){
                        tempStr+=line;
                        if(line.endsWith("!>")) {
                            if(tempStr.startsWith("FilePage")) 
                                filePageActList.add(tempStr.replace("!>","").trim());
                            else if(tempStr.startsWith("Folder")){
                                folderActList.add(tempStr.replace("!>","").trim());
                            }else if(tempStr.startsWith("Sync")){
                                syncActList.add(tempStr.replace("!>","").trim());
                            }else if(tempStr.startsWith("Sharng")){
                                sharngList.add(tempStr.replace("!>","").trim());
                            }else if(tempStr.startsWith("SAdmin")){
                                siteActList.add(tempStr.replace("!>","").trim());
                            }
                            
                            tempStr="";
                            // Moves past the line that ended the record before the outer loop
                            // continues.
                            i++;
                            break;
                        }
                        i++;
                        // If the last line lacks "!>", the unfinished record is dropped.
                        if (i >= outLines.size()) break;
                        line = outLines.get(i).toString();
                    }
                }
                
                // These keys are the genParam values that getActResult looks up.
                actTypeWiseInfo.put("SPOFileActTest",filePageActList);
                actTypeWiseInfo.put("SPOFolderActTest",folderActList);
                actTypeWiseInfo.put("SPOSyncActTest",syncActList);
                actTypeWiseInfo.put("SPOSharngActTest",sharngList);
                actTypeWiseInfo.put("SPOSAdminActTest",siteActList);                
                
                // Replaces the earlier map for this reportingName in one step, so readers see
                // either the old results or the new ones.
                spoOprHash.put(reportingName,actTypeWiseInfo);
            }
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            logToErrorFile( "ERROR", entity,
                           "Error Occured in InvokeScripts - SPO Operations base");

        }

    }

    /**
     * Returns the list stored in spoOprHash itself, so every caller with the same reportingName
     * and genParam gets the same list object. The list may come from a run started by this call or
     * from an earlier one.
     */
    public ArrayList getActResult(String genParam) {
        ArrayList resultForGivenActVal = null;
        computeNow();
         // Until a run has stored a map for reportingName, this is null and null is returned. An
         // unknown genParam returns null.
         Hashtable actRelatedInfo = (Hashtable)spoOprHash.get(reportingName);  
         if(actRelatedInfo != null && actRelatedInfo.size()>0)
         resultForGivenActVal = (ArrayList)actRelatedInfo.get(genParam);     
       

        return resultForGivenActVal;
    }


    /**
     * The value read here is passed to the script as a single argument in place of "No".
     */
    private void getSysAccNames() {

        IniFile initFile =
            new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_tests.ini");
        sysAccNames =
                initFile.getValue("SPO_Audited_Activities", "System_Account_Names");


    }

    /**
     * Builds one string for the script: the activity names within a category are joined with "~",
     * and the five categories are joined with "#" in the fixed order of str. For example,
     * "x#y#A,p#q#B" for the first category gives "A~B". A category with an empty value still adds
     * its "#" separator, as in "A~B##C".
     */
    private String getSPOoprtns(){

        IniFile initFile =
            new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_tests.ini");
        susrActVal = initFile.getValue("AGENT_SETTINGS", "SPOShowUserFileAct");
        // The lowercased value becomes the last part of the "#"-joined script argument.
        susrActVal =susrActVal.toLowerCase();
        
        String str[]={"File and page activities","Folder activities",
                                    "Synchronization activities",
                                    "Sharing and access request activities",
                                    "Site administration activities"};
       String actions = "";
        String actionInfo = "";
        boolean frstRun = true;
        for(int j=0;j<str.length;j++){
            String value = initFile.getValue("O365_Activities", str[j]);
            StringTokenizer st = new StringTokenizer(value,",");
            boolean check = true;
            actions = "";
            while(st.hasMoreTokens()){
                StringTokenizer st2 = new StringTokenizer(st.nextToken(),"#");
                // The first two "#" fields of each entry are skipped, and the third is kept. An
                // entry with fewer than three fields throws, and InvokeScripts then logs the error
                // and skips the run.
                st2.nextToken();
                st2.nextToken();
                if(check){
                    actions = st2.nextToken();
                    check =false;
                    continue;
                }
                actions += "~"+st2.nextToken();
            }
            if(frstRun){
                actionInfo = actions;
                frstRun=false;
            }else{
            actionInfo += "#"+actions;
            }
        }
    
        return actionInfo;
    }

}
