/*
 * Reports account-level and per-user activity measures, with every remote call going through
 * ShareFileCommon. The constructor reads the test parameters and the client id and secret, and
 * builds two URL prefixes. Each computeMeasures call authenticates, fetches the user tables and
 * the account details, and sorts employees and clients into most and least active. The sort
 * compares each user's converted time with a cutoff derived from the days parameter, and the run
 * then adds one row of fifteen measures. The four activity lists fill up during computeMeasures,
 * and freeTest swaps in empty lists before the next run.
 */
package unnamed;

import com.eg.IniFile;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ShareFileAUTest extends GenericTest {

    /**
     * Each of the four activity lists holds strings of the form address ~!~ adminDisplayName ~!~
     * timeZone, built in the employee or client loop and replaced by freeTest.
     */
    ArrayList ddLeastActiveEmpUserList = new ArrayList();

    ArrayList ddMostActiveEmpUserList = new ArrayList();

    ArrayList ddLeastActiveclientUserList = new ArrayList();

    ArrayList ddMostActiveClientUserList = new ArrayList();

    /**
     * The full employee and client lists are copied here only when the matching Report_By
     * parameter is "true" in any case; otherwise they keep their previous contents, which are
     * empty after freeTest.
     */
    ArrayList ddEmpUserList = new ArrayList();

    ArrayList ddClientUserList = new ArrayList();

    String empInput = "";

    String clientInput = "";

    public String subdomain = "";

    public String subdomainStr = "";

    public String username = "";

    public String password = "";

    public String clientId = "";

    public String clientSecret = "";

    public String hostname = "";

    String ssl = "true";
    /**
     * Number of days back for the activity cutoff. A days parameter that is not a whole number
     * makes the constructor throw NumberFormatException.
     */
    public long daysInput = 0;

    private String prxyHst = "";

    private String prxyPort = "";

    private String prxyUsr = "";

    private String prxyPass = "";

    ShareFileCommon devBase = null;

    public ShareFileAUTest(String[] arguments) {
        super(arguments);
        setMeasureCount(measureCount);
        isNewDynamicInfoTest = true;
        needAgentlessDD = true;

        // The subdomain is the host up to its first dot, so "acme.example.com" gives "acme". A
        // host with no dot, or one that starts with a dot, is used whole.
        int indx = targetHost.indexOf(".");
        if (indx > 0) {
            subdomainStr = targetHost.substring(0, indx);
        } else {
            subdomainStr = targetHost;
        }
        username = getValueForParam("emailID");
        password = getValueForParam("password");

        ssl = getValueForParam("ssl");
        empInput = getValueForParam("Report_By_Employee");
        clientInput = getValueForParam("Report_By_Client");
        daysInput = Long.parseLong(getValueForParam("days"));
        prxyHst = getValueForParam("proxy_Host");
        prxyPort = getValueForParam("proxy_Port");
        prxyUsr = getValueForParam("proxy_Username");
        prxyPass = getValueForParam("proxy_Password");
        if (targetHost != null && targetHost.length() > 0) {
            // An ssl value of "true" or "yes" in any case selects https; any other value,
            // including null, selects http. authenticate receives hostname with the full host, and
            // the data calls receive subdomain with only the first label.
            if (ssl != null && (ssl.equalsIgnoreCase("true") || ssl.equalsIgnoreCase("yes"))) {
                hostname = "https://" + targetHost;
                subdomain = "https://" + subdomainStr;
            } else {
                hostname = "http://" + targetHost;
                subdomain = "http://" + subdomainStr;
            }
        }
        // The client id and secret come from the SHAREFILEIDS section of the agent's tests ini
        // file, not from the test parameters.
        IniFile property = new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_tests.ini");
        clientId = property.getValue("SHAREFILEIDS", "clientID");
        clientSecret = property.getValue("SHAREFILEIDS", "secretID");
        // Missing credentials are only logged. The object is still built, and authentication is
        // still tried on every run.
        if (username == null || username.length() == 0 || password == null || password.length() == 0) {
            logToErrorFile("Error", entity, "ShareFile - Please enter username and password");
        }
        devBase = new ShareFileCommon();
    }


    @Override
    public void computeMeasures(Hashtable ht) {


        double date_time_diff_in_days = 0;
        double totalEmp = 0, totalClients = 0;
        double highestContn_active_emp = 0, lowestContn_active_emp = 0, highestContn_active_client = 0, lowestContn_active_client = 0;
        try {
            // activeDate is the cutoff that each user's converted time is compared with in the
            // loops below. It is computed once per run.
            long activeDate = devBase.convertegTestDateTimeToShareFileFormat(daysInput, testDateAndTime);
            // Proxy details are set on the shared ShareFileCommon first, before any request in
            // this run.
            devBase.setProxyDetails(prxyHst, prxyPort, prxyUsr, prxyPass);
            String token = devBase.authenticate(hostname,clientId,clientSecret, username, password);
            // authentication result: status ~!~ (skipped) ~!~ access token
            StringTokenizer st = new StringTokenizer(token, "~!~");
            // With fewer than two tokens the run ends quietly, with no measure and no log entry.
            if (st.countTokens() < 2) {
                return;
            }
            String status = st.nextToken();
            st.nextToken();
            // Any status other than "true" skips everything below, so no measure is added for this
            // run.
            if (status.equalsIgnoreCase("true")) {
                token = st.nextToken();

                // Each early return below ends the run without a measure row and without logging.
                Hashtable user=devBase.getUser(token, subdomain);
                if(user==null||user.size()==0){
                    return;
                }
                // The "user" entry holds the employee and client lists under the keys "emp" and
                // "client", which are read further down.
                Hashtable userAccount = (Hashtable)user.get("user");
                if(userAccount==null||userAccount.size()==0){
                    return;
                }
                String accountDetails=devBase.accountDetails( token,subdomain,userAccount);
                if(accountDetails==null||accountDetails.length()==0){
                    return;
                }
                      
                // StringTokenizer treats '~' and '!' each as a separate delimiter and drops empty
                // fields. A blank field therefore shifts every later token left. Tokens are read
                // in a fixed order: plan, base users, employees, base disk space, used storage,
                // base bandwidth.
                StringTokenizer stk = new StringTokenizer(accountDetails,"~!~");
               
                String productId = stk.nextToken();
                // 5 is the level for a plan that matches none of the four names. The checks run in
                // order and the first substring match wins, so "Enterprise Plus" gives 3.
                double productLevel=5;
                if (productId.indexOf("Basic") >= 0) {                                     //plan
                    productLevel=1;
                } else if (productId.indexOf("Professional") >= 0) {
                    productLevel=2;
                } else if (productId.indexOf("Enterprise") >= 0) {
                     productLevel=3;
                } else if (productId.indexOf("Corporate") >= 0) {
                    productLevel=4;
                }
              // -5 marks a value that could not be read. usedStorage keeps -5 when its token is
              // "-".
              double usedStorage=-5, totalEmployee=Double.parseDouble(stk.nextToken());
            
              double employeesActive=Double.parseDouble(stk.nextToken());
               double baseDiskSpace=Double.parseDouble(stk.nextToken());
               String usedStorageStr =stk.nextToken();
              if( usedStorageStr!=null&&!usedStorageStr.equals("-")&&usedStorageStr.length()>=1){
                   
                     usedStorage=Double.parseDouble(usedStorageStr);
                    
                        }
              
              double  usedStoragePercent=-5;
              // Example: 12 used of 40 gives 30. Without a base disk space, the percentage stays
              // -5 and the base disk space itself is reported as -5.
              if (baseDiskSpace > 0) {
                            if (usedStorage != -5) {
                                usedStoragePercent=(usedStorage / baseDiskSpace) * 100;
                            }
                       
              }else{
                  baseDiskSpace=-5;
              }
                // Base bandwidth is the last token read. If it is missing, NoSuchElementException
                // reaches the outer catch, which logs it, and no measure is added.
                double baseBandwidth = Double.parseDouble(stk.nextToken());
               
                if(userAccount != null && userAccount.size() != 0) {
                    ArrayList al_emp = (ArrayList) userAccount.get("emp");
                    ArrayList al_client = (ArrayList) userAccount.get("client");



                    if (empInput.equalsIgnoreCase("true")) {
                        ddEmpUserList = al_emp;
                    }
                    if (clientInput.equalsIgnoreCase("true")) {
                        ddClientUserList = al_client;
                    }

                    if (al_emp != null && al_emp.size() != 0) {

                        totalEmp = al_emp.size();
                        // Each entry raises exactly one of the two employee counters. In any row
                        // that gets added, measures 10 and 11 therefore sum to measure 8.
                        for (int i = 0; i < totalEmp; i++) {

                            String string = (String) al_emp.get(i);
                            StringTokenizer stEmp = new StringTokenizer(string, "~!~");
                            // An entry is "email ~!~ last login ~!~ (skipped) ~!~ user's name";
                            // the row shows the name as it is. Fewer than four tokens throws,
                            // which ends the whole run through the outer catch.
                            String adminDisplayName = stEmp.nextToken();
                            String timeZone = stEmp.nextToken();
                            stEmp.nextToken();
                            String address = stEmp.nextToken();
                            String userLocStr = address;

                            // The entry's second field is converted to a long and compared with
                            // activeDate. A value strictly earlier than the cutoff counts as least
                            // active; an equal or later value counts as most active.
                            long long_date_time = devBase.shareFileRunTimeForInputDateTIme(timeZone);
                            // The stored string reorders the fields as address, then
                            // adminDisplayName, then timeZone, joined by ~!~.
                            String strUser = userLocStr + "~!~" + adminDisplayName + "~!~" + timeZone;
                            if (long_date_time < activeDate) {
                                lowestContn_active_emp++;
                                ddLeastActiveEmpUserList.add(strUser);
                            } else {
                                highestContn_active_emp++;
                                ddMostActiveEmpUserList.add(strUser);
                            }
                        }
                    }



                    // Clients go through the same parsing and split as employees, into their own
                    // counters and lists. In an added row, measures 12 and 13 sum to measure 9.
                    if (al_client != null && al_client.size() != 0) {
                        totalClients = al_client.size();
                        for (int i = 0; i < totalClients; i++) {
                            String string = (String) al_client.get(i);
                            StringTokenizer stClient = new StringTokenizer(string, "~!~");

                            String adminDisplayName = stClient.nextToken();
                            String timeZone = stClient.nextToken();
                            stClient.nextToken();
                            String address = stClient.nextToken();

                            String userLocStr = address;

                            long long_date_time = devBase.shareFileRunTimeForInputDateTIme(timeZone);
                            String strUser = userLocStr + "~!~" + adminDisplayName + "~!~" + timeZone;
                            if (long_date_time < activeDate) {
                                lowestContn_active_client++;
                                ddLeastActiveclientUserList.add(strUser);
                            } else {
                                highestContn_active_client++;
                                ddMostActiveClientUserList.add(strUser);
                            }
                        }
                    }



                }




                // Example: 8 active out of 20 gives 40. When the total is 0 the percentage stays
                // -5, so there is no division by zero.
                double totalUsersActivePercent = -5;

                if (totalEmployee > 0) {

                    totalUsersActivePercent = (employeesActive / totalEmployee) * 100;
                }
              

                // addNewMeasure receives the values in the index order noted beside each add.
                // Moving an entry shifts every measure after it.
                ArrayList measures=new ArrayList();
                	measures.add(new Double(productLevel));//0
                        measures.add(new Double(totalEmployee));//1
                        measures.add(new Double(employeesActive));//2
                        measures.add(new Double(totalUsersActivePercent));//3
                        measures.add(new Double(baseDiskSpace));//4
                        measures.add(new Double(usedStorage));//5
                        measures.add(new Double(usedStoragePercent));//6
                        measures.add(new Double(baseBandwidth));//7
                        // Measures 8 and 9 count the entries in the fetched lists, while measures
                        // 1 and 2 come from the account details, so the two pairs can differ.
                        // Measure 14 is the sum of 8 and 9.
                        measures.add(new Double(totalEmp));//8
                        measures.add(new Double(totalClients));//9
                        measures.add(new Double(highestContn_active_emp));//10
                        measures.add(new Double(lowestContn_active_emp));//11
                        measures.add(new Double(highestContn_active_client));//12
                        measures.add(new Double(lowestContn_active_client));//13
                        measures.add(new Double(totalEmp + totalClients));//14
             
                addNewMeasure(measures);
            }


        } catch (Exception e) {
            String errMes = EgInstallInfo.getStackTraceAsString(e);
            logToErrorFile("Error", entity, errMes);
        }




    }

    @Override
    public void freeTest() {
       
        ddLeastActiveEmpUserList = new ArrayList();

        ddMostActiveEmpUserList = new ArrayList();

        ddLeastActiveclientUserList = new ArrayList();

        ddMostActiveClientUserList = new ArrayList();

        ddEmpUserList = new ArrayList();

        ddClientUserList = new ArrayList();
    }
}
