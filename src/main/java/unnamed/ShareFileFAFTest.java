/*
 * Reports file and folder measures for the account and their growth between runs. Each
 * computeMeasures authenticates and fetches the folder table. It sums file counts, rounded sizes
 * and growth values over every folder entry, then splits folders into most and least active by
 * comparing each folder's converted time with a cutoff from the days parameter. Eight measures are
 * added per run. previousFileCnt and previousFolderSize carry totals from one run to the next;
 * freeTest does not reset them and only empties the two folder lists.
 */
package unnamed;

import com.eg.IniFile;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

public class ShareFileFAFTest extends GenericTest {

    /**
     * Total file count from the last run that reached the folder table. It is 0 before that, which
     * makes the first increase percentage 0.
     */
    double previousFileCnt = 0;

    /**
     * Sum of the growth field from the last such run, used as a baseline in the same way as
     * previousFileCnt.
     */
    double previousFolderSize = 0;

    /**
     * Each entry in the two folder lists is id ~!~ dateTime ~!~ item name.
     */
    ArrayList ddLeastActiveFolderList = new ArrayList();

    ArrayList ddMostActiveFolderList = new ArrayList();

    public String subdomain = "";

    public String subdomainStr = "";

    public String username = "";

    public String password = "";

    public String clientId = "";

    public String clientSecret = "";

    public String hostname = "";

    String ssl = "true";
    public long daysInput = 0;

    private String prxyHst = "";

    private String prxyPort = "";

    private String prxyUsr = "";

    private String prxyPass = "";

    ShareFileCommon devBase = null;

    public ShareFileFAFTest(String[] args) {
        super(args);
        setMeasureCount(measureCount);
        isNewDynamicInfoTest = true;
        needAgentlessDD = true;

        username = getValueForParam("emailID");
        password = getValueForParam("password");

        ssl = getValueForParam("ssl");
        daysInput = Long.parseLong(getValueForParam("days"));
        prxyHst = getValueForParam("proxy_Host");
        prxyPort = getValueForParam("proxy_Port");
        prxyUsr = getValueForParam("proxy_Username");
        prxyPass = getValueForParam("proxy_Password");
        int indx = targetHost.indexOf(".");
        if (indx > 0) {
            subdomainStr = targetHost.substring(0, indx);
        } else {
            subdomainStr = targetHost;
        }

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

    }


    @Override
    public void computeMeasures(Hashtable ht) {
        double total_file_count = 0, Perc_increase_files = 0, Files_Growth = 0;
        double folder_Total_Size_gb = 0;
        double total_folder_count = 0, files_perc_file_count = 0, highestFiles_HrsCount = 0, lowestFiles_HrsCount = 0;

        try {



            devBase.setProxyDetails(prxyHst, prxyPort, prxyUsr, prxyPass);
            String token = devBase.authenticate(hostname, clientId, clientSecret,username, password);
            StringTokenizer st = new StringTokenizer(token, "~!~");
            if(st.countTokens()>=2){
              String   status_c= st.nextToken();
               st.nextToken();
                if(status_c.equalsIgnoreCase("true")){
                     token = st.nextToken();
            Hashtable user = devBase.getUser(token, subdomain);

            // A null user table throws here, and the outer catch logs it. "file" maps keys to
            // lists of folder entry strings.
            Hashtable files = (Hashtable) user.get("file");

            if (files != null && files.size() > 0) {

                Iterator key1 = files.keySet().iterator();
                double fileRate = 0.0;
                while (key1.hasNext()) {


                    String item_name;
                    ArrayList folder_items = (ArrayList) files.get(key1.next());
                    if (folder_items != null && folder_items.size() > 0) {
                        total_folder_count += folder_items.size();
                        for (int i = 0; i < folder_items.size(); i++) {
                            ArrayList al_temp = new ArrayList();
                            String folder_str = (String) folder_items.get(i);
                            StringTokenizer stFold = new StringTokenizer(folder_str, "~!~");
                            // The tokens of a folder entry come in this order: file count, size,
                            // id, a skipped field, dateTime, growth, file rate, item name. An
                            // entry with fewer than eight tokens throws and ends the run with no
                            // measure.
                            String fileCount = stFold.nextToken();

                            total_file_count += Double.parseDouble(fileCount);

                            String data = stFold.nextToken();
                            // Each size is rounded to two places before it is added, so the total
                            // is a sum of rounded values.
                            String rounded_data = devBase.round(data, 2);

                            folder_Total_Size_gb += Double.parseDouble(rounded_data);
                            String id = stFold.nextToken();
                            stFold.nextToken();
                            String dateTime = stFold.nextToken();
                            long long_date_time = devBase.shareFileRunTimeForInputDateTIme(dateTime);

                            // The cutoff depends only on daysInput and testDateAndTime, so it is
                            // the same for every folder in a run.
                            long activeDate_milliPerspective = devBase.convertegTestDateTimeToShareFileFormat(daysInput, testDateAndTime);
                            Files_Growth += Double.parseDouble(stFold.nextToken());
                            // fileRate is overwritten for each folder, so measure 7 comes from the
                            // last folder visited, and Hashtable key order is unspecified.
                            fileRate = Double.parseDouble(stFold.nextToken());
                            item_name = stFold.nextToken();

                            al_temp.add(id + "~!~" + dateTime + "~!~" + item_name);

                            // A folder time strictly later than the cutoff counts as most active;
                            // an equal or earlier time counts as least active.
                            if (long_date_time > activeDate_milliPerspective) {
                                highestFiles_HrsCount++;
                                ddMostActiveFolderList.addAll(al_temp);
                            } else {
                                lowestFiles_HrsCount++;
                                ddLeastActiveFolderList.addAll(al_temp);
                            }
                        }
                    }

                }

                // Example: 80 files in the last run and 100 now give (100-80)/100*100 = 20,
                // measured against the current total. The first run, no change or a drop all give
                // 0.
                if (previousFileCnt == 0 || (previousFileCnt != 0 && (total_file_count - previousFileCnt) <= 0)) {
                    Perc_increase_files = 0;
                } else {
                    Perc_increase_files = ((total_file_count - previousFileCnt) / total_file_count) * 100;
                }


                // The baseline moves to the new total even when the percentage was 0, so a drop
                // lowers the baseline.
                previousFileCnt = total_file_count;

                // The summed growth field follows the same rule: 50 in the last run and 60 now
                // give 10/60*100, about 16.67.
                if (previousFolderSize == 0 || (previousFolderSize != 0 && (Files_Growth - previousFolderSize) <= 0)) {
                    files_perc_file_count = 0;
                } else {
                    files_perc_file_count = ((Files_Growth - previousFolderSize) / Files_Growth) * 100;
                }


                previousFolderSize = Files_Growth;

                // Keep the index order as written. In any added row, measures 5 and 6 sum to
                // measure 3, because each folder entry raises exactly one of them.
                ArrayList als = new ArrayList();


                als.add(new Double(total_file_count));//0
                als.add(new Double(Perc_increase_files));//1
                als.add(new Double(folder_Total_Size_gb));//2
                als.add(new Double(total_folder_count));//3
                als.add(new Double(files_perc_file_count));//4
                als.add(new Double(highestFiles_HrsCount));//5
                als.add(new Double(lowestFiles_HrsCount));//6
                als.add(new Double(fileRate));//7
              
                addNewMeasure(als);
            }
                }
            }


        } catch (Exception e) {

            String errMes = EgInstallInfo.getStackTraceAsString(e);
            logToErrorFile("Error", entity, errMes);
        }




    }

    @Override
    public void freeTest() {
       
        ddLeastActiveFolderList = new ArrayList();

        ddMostActiveFolderList = new ArrayList();
    }
}
