/*
 * Runs a PowerShell connectivity script once per collection and turns its "Teams#" output line
 * into two measures: a 1/0 connection status and the time the connection took. The constructor
 * reads credential, proxy and domain parameters into fields, keeping the empty-string defaults
 * when a parameter is blank, and builds the run-as prefix once. computeMeasures may first push the
 * proxy into the IE settings through a second script, guarded by the static O365Util.isFrstRunIE
 * flag that it clears afterwards. It then builds the check command, runs it either directly or
 * through the run-as prefix, and parses the returned stdout lines.
 */
package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
* Collect the connectivity checks (status, time taken for connection) in MTM
*/
public class MTMConneChecksTest extends GenericTest {

    EgUtilities egUtil = EgUtilities.createInstance();

    /**
     * O365_user and password take whatever getValueForParam returns, without the blank check
     * applied to the parameters read after them.
     */
    String O365_user = "";
    String password  = "";
    String proxyUsr  = "";
    String proxyPass = "";

    String domainUser = "";
    String domainPwd = "";
    String domainName = "";

    /**
     * The literal "none" (any case) in either proxy field turns off the IE proxy step, but both
     * values are still appended as host:port to the check script's arguments.
     */
    String proxyHst = "";
    String proxyPrt  ="";

    /**
     * Holds the run-as executable path, the domain user, the oldencrypt'd domain password, the
     * domain name and "powershell", captured once at construction time.
     */
    String runAs;

    public MTMConneChecksTest(String[] args) {
        super(args);
        setMeasureCount(measureCount);
        isNewDynamicInfoTest = true;
        needAgentlessDD = true;
        O365_user = getValueForParam("O365_User_Name");
        password = getValueForParam("O365_Password");
        // Assigning only non-blank values keeps the "" defaults, and the length checks in
        // computeMeasures rely on those defaults to decide whether to use run-as.
        String tmp = getValueForParam("Proxy_User_Name");
        if (tmp!= null && tmp.trim().length()> 0)
            proxyUsr = tmp;
        tmp = getValueForParam("Proxy_Password");
        if (tmp!= null && tmp.trim().length()> 0)
            proxyPass =  tmp;
        tmp = getValueForParam("Domain_User_Name");
        if (tmp!= null && tmp.trim().length()> 0)
            domainUser = tmp;
        tmp = getValueForParam("Domain_Password");
        if (tmp!= null && tmp.trim().length()> 0)
            domainPwd =  tmp;
        tmp = getValueForParam("Domain_Name");
        if (tmp!= null && tmp.trim().length()> 0)
            domainName =  tmp;
        tmp = getValueForParam("Proxy_Host");
        if (tmp!= null && tmp.trim().length()> 0)
            proxyHst =  tmp;
        tmp = getValueForParam("Proxy_Port");
        if (tmp!= null && tmp.trim().length()> 0)
            proxyPrt =  tmp;
        runAs = EgInstallInfo.getInstallDir()+"/bin/eGRunAS.exe "+ domainUser +" "+ EgCrypt.oldencrypt(domainPwd) +" "+ domainName +" powershell";
    }

    @Override
    public void computeMeasures(Hashtable subMap) {
        try {
            // Runs only while the shared flag is set and neither proxy value is "none", so the IE
            // proxy step happens at most once until that flag is set again.
            if(!proxyHst.equalsIgnoreCase("none") && !proxyPrt.equalsIgnoreCase("none") && O365Util.isFrstRunIE){
                // The script receives the proxy as a single host:port argument; for example, host
                // H and port 8080 become "H:8080".
                String psFilepathIE = EgInstallInfo.getInstallDir()+"/lib/UpdateIEProxySettings.ps1 "+ proxyHst +":"+proxyPrt;
                String psexeCmdIE = "powershell.exe \"" + psFilepathIE;
                // Run-as is chosen only when all three domain values are non-empty and none of
                // them equals "none" ignoring case; otherwise the plain powershell.exe command
                // runs under the current process account.
                if(domainUser.length() > 0 && domainPwd.length() > 0 && domainName.length() > 0 && !domainUser.equalsIgnoreCase("none") && !domainPwd.equalsIgnoreCase("none") && !domainName.equalsIgnoreCase("none")) {
                    psexeCmdIE = runAs + " \"-file " + psFilepathIE + "\"";
                }
                // The returned output is discarded; only the script's side effect on the proxy
                // settings is wanted.
                egUtil.getExecOutputLinesFromeGRunas(psexeCmdIE);
                // Cleared only after the call returns, so an exception thrown by the exec leaves
                // the flag set and the next collection tries the IE step again.
                O365Util.isFrstRunIE = false;
            }
            //call powershell script
            String psFilepath = EgInstallInfo.getInstallDir()+"\\lib\\MTMConnectivityChecks.ps1 "+ O365_user + " "+ O365Util.O365Encrypt(password) +" "+ proxyUsr +" "+ O365Util.O365Encrypt(proxyPass)+" "+ proxyHst+":"+proxyPrt;
            // The arguments are, in order: user, O365Encrypt'd password, proxy user, O365Encrypt'd
            // proxy password, host:port. Signed-script mode points at the copy under
            // bin/PSSignedScripts/lib and passes the same arguments.
            if(EgMainAgent.isPSSignedScriptEnabled)
                psFilepath = EgInstallInfo.getInstallDir()+"/bin/PSSignedScripts/lib/MTMConnectivityChecks.ps1 "+ O365_user + " "+ O365Util.O365Encrypt(password) +" "+ proxyUsr +" "+ O365Util.O365Encrypt(proxyPass)+" "+ proxyHst+":"+proxyPrt;
            String psexeCmd = "powershell.exe \"" + psFilepath;
            if(domainUser.length() > 0 && domainPwd.length() > 0 && domainName.length() > 0 && !domainUser.equalsIgnoreCase("none") && !domainPwd.equalsIgnoreCase("none") && !domainName.equalsIgnoreCase("none")) {
                psexeCmd = runAs + " \"-file " + psFilepath + "\"";
            }
            ArrayList result = egUtil.getExecOutputLinesFromeGRunas(psexeCmd);
            // The result must be exactly two lists, stdout at index 0 and stderr at index 1; any
            // other shape skips parsing and reports nothing this cycle.
            if (result != null && result.size() == 2) {
                ArrayList errLines = (ArrayList) result.get(1);
                if (errLines != null && errLines.size() > 0) {
                    // Stderr content is only logged; parsing of stdout continues.
                    logToErrorFile("ERROR", entity, " Error occured in powershell script" + errLines);
                }
                ArrayList lines = (ArrayList) result.get(0);
                if (lines == null || lines.size() == 0)
                    logToErrorFile("ERROR", entity, " No Connectivity checks details found");
                
                String value="";
                Iterator it = lines.iterator();
                ArrayList measureData = new ArrayList();
                while (it.hasNext()) {
                    String line = (String) it.next();
                    // Only lines starting with "Teams#" matter, and each one appends two values,
                    // so the script is expected to print one such line.
                    if(line.startsWith("Teams#")){
                        value = line.substring( "Teams#".length( ) ).trim();
                        // For example, "Teams# Success 123.4" leaves "123.4" after "Success" is
                        // removed and yields status 1 and time 123.4.
                        if(value.contains("Success")){
                            measureData.add(new Double(1));//Connection status
                            measureData.add(new Double(Double.parseDouble(value.substring("Success".length()).trim())));//Time Took
                        }
                        else{
                            // Any text without "Success" reports status 0 and -5 as the time,
                            // meaning no timing is available.
                            measureData.add(new Double(0));//Connection status
                            measureData.add(new Double(-5));//Time Took
                        }
                    }
                }
                // Called even when no "Teams#" line appeared, in which case the list is empty.
                addNewMeasure(measureData);
            }
        } catch(Exception ex){
            // Any exception, including a time that is not a number, is printed and logged, and no
            // measures are added for this cycle.
            ex.printStackTrace();
            logToErrorFile("ERROR", entity, "Error Occured MTMConneChecksTest" + ex);
        }
    }
}
