/*
 * Reports the average data transferred per active user over the measure period. Each
 * computeMeasures authenticates and loads email-to-name maps for employees and clients. It then
 * asks for a report on measurePeriod and, once the report is neither pending nor running, reads
 * its records as JSON with Gson. Users with non-zero transfer become rows in allSet and feed the
 * average. The report is deleted in a finally block once it has been created, and freeTest empties
 * allSet and highestBW between runs.
 */
package unnamed;

import com.eg.IniFile;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class ShareFileBWTest extends GenericTest {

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

    private String prxyHst = "";

    private String prxyPort = "";

    private String prxyUsr = "";

    private String prxyPass = "";

    ShareFileCommon devBase = null;
    /**
     * Holds the one measure of the latest run: the average MB per user with non-zero transfer.
     */
    ArrayList highestBW = new ArrayList();
    /**
     * Rows are stored in the form "Last, First~email~MB~name~company~flag", one per user with
     * non-zero transfer. Being a set, it keeps identical rows only once.
     */
    public TreeSet allSet = null;

    public ShareFileBWTest(String[] args) {
        super(args);
        setMeasureCount(measureCount);
        isNewDynamicInfoTest = true;
        needAgentlessDD = true;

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

        prxyHst = getValueForParam("proxy_Host");
        prxyPort = getValueForParam("proxy_Port");
        prxyUsr = getValueForParam("proxy_Username");
        prxyPass = getValueForParam("proxy_Password");
        if (targetHost != null && targetHost.length() > 0) {
            if (ssl != null && (ssl.equalsIgnoreCase("true") || ssl.equalsIgnoreCase("yes"))) {
                hostname = "https://" + targetHost;
                subdomain = "https://" + subdomainStr;
            } else {
                hostname = "http://" + targetHost;
                subdomain = "http://" + subdomainStr;
            }
        }
        IniFile property = new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_tests.ini");
        clientId = property.getValue("SHAREFILEIDS", "clientID");
        clientSecret = property.getValue("SHAREFILEIDS", "secretID");
        if (username == null || username.length() == 0 || password == null || password.length() == 0) {
            logToErrorFile("Error", entity, "ShareFile - Please enter username and password");
        }
        devBase = new ShareFileCommon();
        allSet = devBase.initializeSet();

    }

    /**
     * Builds the test from a fixed argument list and runs a single computeMeasures cycle.
     */
    public static void main(String args[]) {
        String[] arguments = new String[]{"-host", "demoaccount.sharefile.example", "-port", "NULL", "-agentless", "y",
            "-Report_By_Employee", "false", "-Report_By_Client", "false", "-emailID", "monitor.user@mail.example",
            "-password", "<password>", "-days", "1", "-ssl", "true", "-aluser", "None", "-alpassword", "None",
            "-almode", "Web Service", "-os", "Other",
            "-sshPort", "22", "-alencrypt", "None",
            "-alkeyfile", "None", "-rptName", "ctx_sharefile", "-mCount", "15", "-egMeasHost", "192.168.11.224", "-egMeasPeriod", "14400"};
        ShareFileBWTest ps = new ShareFileBWTest(arguments);
        ps.computeMeasures(new Hashtable());
    }

    public void computeMeasures(Hashtable ht) {

        HashMap empMap = new HashMap();
        HashMap clientMap = new HashMap();
        String user = "";
        String statusId = "";
        String statustxt = "";
        String report_id = "";
        String status = "";
        String row = "";
        double total_datapercent = 0.0;
        int count = 0;
        String fullResponse = "";
        JsonParser jp=new JsonParser();
        try {
            devBase.setProxyDetails(prxyHst, prxyPort, prxyUsr, prxyPass);
            String token = devBase.authenticate(hostname, clientId, clientSecret, username, password);
            StringTokenizer st = new StringTokenizer(token, "~!~");

            // With two or more tokens, a measure is added further down even when the status is not
            // "true"; in that case the average is 0.
            if (st.countTokens() >= 2) {
                String status_c = st.nextToken();
                st.nextToken();
                if (status_c.equalsIgnoreCase("true")) {
                    token = st.nextToken();
                    // Both maps are keyed by email. Each record's IsEmployee flag picks which map
                    // supplies the display name.
                    empMap = devBase.getUserMap(token, subdomain, "emp");

                    clientMap = devBase.getUserMap(token, subdomain, "client");
                    // The report must exist before the inner try, whose finally deletes it whether
                    // or not reading the records succeeds.
                    String response = devBase.createReport(token, subdomain, measurePeriod);
                    try {

                    // report response: status text ~ report id
                    int index = response.indexOf("~");
                    statustxt = response.substring(0, index).trim();
                    report_id = response.substring(index + 1);
                    System.out.println(statustxt + "              " + report_id);

                    // Example: "Completed~42" goes on to read records. "Pending~42", "Running~42"
                    // or a blank id skips reading, and the run reports 0.
                    if (report_id != null && !report_id.trim().equals("") && statustxt != null && !statustxt.equalsIgnoreCase("Pending") && !statustxt.equalsIgnoreCase("Running")) {

                        // Removing every backslash, then one leading and one trailing quote, turns
                        // an escaped, quoted string into a plain JSON array for the parser.
                        String jobStatus = devBase.getRecordFromReportID(report_id, subdomain, token).replaceAll("\\\\","");
                        if (jobStatus.startsWith("\"")) {
                            jobStatus = jobStatus.substring(1);
                        }
                        if (jobStatus.endsWith("\"")) {
                            jobStatus = jobStatus.substring(0, jobStatus.length() - 1);
                        }
                        JsonArray jsonArray = (JsonArray)(jp.parse(jobStatus.toString()));
                        for (int i = 0; i < jsonArray.size(); i++) {
                            try {
                            JsonObject jsobj = (JsonObject) jsonArray.get(i);




                            // Each field passes through check, so a blank value becomes "-". A
                            // missing key makes get return null, and the NullPointerException
                            // escapes this try. That ends the loop with no measure, but the
                            // finally still deletes the report.
                            String firstName = check(jsobj.get("FirstName").getAsString().trim());
                            String lastName = check(jsobj.get("LastName").getAsString());
                            String company = check(jsobj.get("Company").getAsString());
                            String email = check(jsobj.get("Email").getAsString());
                            String userdata = check(jsobj.get("DataTransferredMB").getAsString());
                            String flag_empOrNot = check(jsobj.get("IsEmployee").getAsString());
                            String empname = "";
                            // "Yes" looks the email up in the employee map and "No" in the client
                            // map. Any other flag, or an email with no match, gives "-".
                            if (flag_empOrNot.equalsIgnoreCase("Yes")) {
                                empname = (String) empMap.get(email);
                            } else if (flag_empOrNot.equalsIgnoreCase("No")) {
                                empname = (String) clientMap.get(email);
                            }
                            if (empname == null || empname.trim().equalsIgnoreCase("")) {
                                empname = "-";
                            }

                            row = lastName + ", " + firstName + "~" + email + "~" + userdata + "~" + empname + "~" + company + "~" + flag_empOrNot;

                           
                             // A transfer value that is not a number, such as "-" from check, is
                             // logged and counted as 0. That user is then left out of both allSet
                             // and the average.
                             double userData_double=0.0;
                        try {
                            userData_double = new Double(userdata).doubleValue();
                        } catch(NumberFormatException e) {
                             String errMessage = EgInstallInfo.getStackTraceAsString(e);
                             logToErrorFile("Error", entity, errMessage);
                        }

                            if (userData_double != 0.0) {
                              
                                allSet.add(row);
                                double data = 0.0;
                                try {
                                    // The MB value is read again as a number from the JSON. If
                                    // this fails, the user is still counted, with 0 added to the
                                    // total.
                                    data = new Double(jsobj.get("DataTransferredMB").getAsDouble()).doubleValue();
                                } catch (Exception ex) {
                                    System.err.println(ex);
                                }
                                total_datapercent += data;
                                count++;
                            }
                        } catch(ClassCastException e) {
                          System.err.println("[ShareFileBWTest]Error occured while getting values from sharefile  due to connectivity issues  , Skipping Calculation Of DataTransfer ");
                        }

                        }
                    }
                    } finally {
                        devBase.deleteReport(token, subdomain);
                    }

                }
                // Example: transfers of 10, 0 and 20 MB give a total of 30 over a count of 2, an
                // average of 15. When no user is counted, count becomes 1, so the average is 0
                // rather than NaN.
                if(count==0){
                    count=1;
                }
                double datapercent=total_datapercent/count;
             
                highestBW=new ArrayList();
                highestBW.add(new Double(datapercent));
                addNewMeasure(highestBW);
            }
        } catch (Exception e) {
            e.printStackTrace();
            String errMes = EgInstallInfo.getStackTraceAsString(e);
            logToErrorFile("Error", entity, errMes);
        }

    }

    /**
     * Null or blank input gives "-"; anything else is returned trimmed, so " Smith " gives
     * "Smith".
     */
    private String check(String out) {
        if (out != null && !out.trim().equals("")) {
        } else {
            out = "-";
        }
        return out.trim();
    }

    /**
     * allSet is cleared in place, so the set built in the constructor is reused on the next run.
     */
    public void freeTest() {
        
        allSet.clear();
       
        highestBW=new ArrayList();
    }
}
