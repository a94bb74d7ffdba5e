/*
 * Reports one measure row per device or user key, taken from the output of a PowerShell report
 * script. The constructor reads credential, proxy and domain parameters and builds a run-as
 * prefix. computeMeasures resolves the tenant's initial domain once and caches it in O365_domain.
 * It then reads the last processed report date from an ini file, passes that date to the script
 * and writes back any date the script reports. Parsed "#deviceinfo" lines fill DevicesUsersMap,
 * which is rebuilt on every call and then handed, entry by entry, to addNewMeasure.
 */
package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
* Collects Device/UserDetailsTest in MTM
*/
public class MTMDeviceUsrDtlsTest extends GenericTest {

  O365Util util = O365Util.getInstance();
  EgUtilities egUtil = EgUtilities.createInstance();
  String O365_domain = "";
  String O365_user = "";
  String password = "";
  String proxyUsr = "";
  String proxyPass = "";
  String domainUser = "";

  String domainPwd = "";
  String domainName = "";
  String proxyHst = "";
  String proxyPrt = "";

  String runAs;
  /**
   * Field initialisers run after super(args), so reportingName here is the value set during the
   * parent's construction. The other test in this package uses the same path and the same
   * "MTMAPIReport" key, so tests with the same reportingName share the stored date.
   */
  String readDataFile = EgInstallInfo.getInstallDir() + "/agent/MTM/"
      + reportingName + "/MTMDataFile.ini";
  /**
   * Maps the text before "~" to a one-element list holding the count; it is replaced on each call,
   * so keys from earlier runs are not reported again.
   */
  public HashMap DevicesUsersMap;

  public MTMDeviceUsrDtlsTest(String[] args) {
    super(args);
    setMeasureCount(measureCount);
    isNewDynamicInfoTest = true;
    needAgentlessDD = true;
    // Starting empty forces the first computeMeasures call to look up the domain.
    O365_domain = "";
    O365_user = getValueForParam("O365_User_Name");
    password = getValueForParam("O365_Password");
    String tmp = getValueForParam("Proxy_User_Name");
    if (tmp != null && tmp.trim().length() > 0)
      proxyUsr = tmp;
    tmp = getValueForParam("Proxy_Password");
    if (tmp != null && tmp.trim().length() > 0)
      proxyPass = tmp;
    tmp = getValueForParam("Domain_User_Name");
    if (tmp != null && tmp.trim().length() > 0)
      domainUser = tmp;
    tmp = getValueForParam("Domain_Password");
    if (tmp != null && tmp.trim().length() > 0)
      domainPwd = tmp;
    tmp = getValueForParam("Domain_Name");
    if (tmp != null && tmp.trim().length() > 0)
      domainName = tmp;
    tmp = getValueForParam("Proxy_Host");
    if (tmp != null && tmp.trim().length() > 0)
      proxyHst = tmp;
    tmp = getValueForParam("Proxy_Port");
    if (tmp != null && tmp.trim().length() > 0)
      proxyPrt = tmp;
    runAs = EgInstallInfo.getInstallDir() + "/bin/eGRunAS.exe "
        + domainUser + " " + EgCrypt.oldencrypt(domainPwd) + " "
        + domainName + " powershell";
  }

  @Override
  public void computeMeasures(Hashtable subMap) {
    try {
      // The lookup runs only while the cached value is empty; an empty result logs an error and
      // returns, so the next call retries.
      if (O365_domain == null || O365_domain.equals("")) {
        O365_domain = util.getInitialDomain(O365_user, password, domainUser,
            domainPwd, domainName, proxyUsr, proxyPass, proxyHst, proxyPrt);
        if (O365_domain.length() == 0) {
          logToErrorFile("ERROR", entity, "MTMDeviceUsrDtlsTest - "
              + "Please check the o365 credentials");
          return;
        }
      }

      DevicesUsersMap = new HashMap();

      // This stored date tells the script which report date to fetch.
      String readDate = util.readDatefromDataIniFile(readDataFile,
          entity, "MTMAPIReport");

      // call powershell script
      String psFilepath = EgInstallInfo.getInstallDir()
          + "\\lib\\MTMDeviceUsrCnt.ps1\" " + O365_user + " "
          + O365Util.O365Encrypt(password) + " " + proxyUsr + " "
          + O365Util.O365Encrypt(proxyPass) + " " + readDate + "#"
          + proxyHst + ":" + proxyPrt;
      // The readDate and the proxy host:port are joined by "#" into one argument; for example,
      // date D with proxy H:8080 gives "D#H:8080".
      if (EgMainAgent.isPSSignedScriptEnabled) {
        psFilepath = EgInstallInfo.getInstallDir()
            + "/bin/PSSignedScripts/lib/MTMDeviceUsrCnt.ps1\" " + O365_user + " "
            + O365Util.O365Encrypt(password) + " " + proxyUsr + " "
            + O365Util.O365Encrypt(proxyPass) + " " + readDate + "#" + proxyHst + ":"
            + proxyPrt;
      }
      // The quote written right after ".ps1" in psFilepath closes the quote opened here, so the
      // path and its arguments become separate tokens.
      String psexeCmd = "powershell.exe \"" + psFilepath;
      // This uses the same rule as the other tests: run-as only when all three domain values are
      // non-empty and none equals "none".
      if (domainUser.length() > 0 && domainPwd.length() > 0 && domainName.length() > 0 && !domainUser.equalsIgnoreCase("none") && !domainPwd.equalsIgnoreCase("none") &&
          !domainName.equalsIgnoreCase("none")) {
        psexeCmd = runAs + " " + "\"-file " + psFilepath + "\"";
      }

      ArrayList result = egUtil.getExecOutputLinesFromeGRunas(psexeCmd);
      // Stderr is only printed to the console, not to the error log, and processing continues.
      ArrayList errLines = (ArrayList) result.get(1);
      if (errLines != null && errLines.size() > 0) {
        System.err.println("[MTMDeviceUsrDtlsTest]: Error occured in DeviceUserDetailsTest"
            + errLines);
      }

      ArrayList lines = (ArrayList) result.get(0);
      // Empty stdout ends the call without measures and without updating the stored date.
      if (lines == null || lines.size() == 0) {
        System.err.println("[MTMDeviceUsrDtlsTest]: "
            + "No DeviceUserDetailsTest information found");
        return;
      }

      String value = "";
      for (int i = 0; i < lines.size(); i++) {
        String line = (String) lines.get(i);
        // A no-data line only logs the date and leaves the stored date unchanged.
        if (line.startsWith("thereIs No Data on#")) {
          value = line.substring("thereIs No Data on#".length()).trim();
          logToErrorFile("INFO", entity, " No Reports Found On the >>" + value);
        } else if (line.startsWith("ReadedDate for the Date#")) {
          value = line.substring("ReadedDate for the Date#".length()).trim();
          logToErrorFile("INFO", entity, "Showing Reports On the >>" + value);
          // Saving the reported date means the next call passes it to the script.
          util.writeToFile(readDataFile, "MTMAPIReport", entity, value);
        } else if (line.startsWith("#deviceinfo")) {
          value = line.substring("#deviceinfo".length()).trim();
          if (value != null && !value.equals(" ")) {
            // For example, "X~7" gives key X with measure 7.0. A repeated key overwrites the
            // earlier value, and a non-numeric count throws before any measure is added.
            String[] allInfo = value.split("~");
            ArrayList values = new ArrayList();
            values.add(new Double(allInfo[1]));
            DevicesUsersMap.put(allInfo[0], values);
          }
        }
      }

      // One addNewMeasure call per key; the HashMap gives no particular key order.
      Iterator itr  = DevicesUsersMap.entrySet().iterator();
	    while(itr.hasNext()){
         Map.Entry entry = (Map.Entry)itr.next();
         addNewMeasure(entry.getKey().toString(), (ArrayList)entry.getValue() );
      }// end of while

    } catch (Exception ex) {
        logToErrorFile("ERROR", entity, "[" + reportingName
                    + "]" +"Error occured " + ex);
    }
  }// end of computemeasures()

  public static void main(String args[]) {

    MTMDeviceUsrDtlsTest deviceUsrDetail = new MTMDeviceUsrDtlsTest(null);
    // computeMeasures never reads subMap, so passing null for it has no effect.
    deviceUsrDetail.computeMeasures(null);

  }
}// endof MTMDeviceUsrDtlsTest
