/*
 * Collects twelve feedback measures from a PowerShell report script: first and second counts and
 * percentages for poor rating, audio issue and video issue. It also keeps six lists of detail
 * lines. The constructor reads credential, proxy and domain parameters, sets isteamsenabled from
 * server_type_name, and builds a run-as prefix. computeMeasures resolves and caches the initial
 * domain, reads the last report date from the ini file and runs the script. It then sends each
 * stdout line by its prefix: date lines update the stored date, "dd…" lines fill the detail lists,
 * and a "measures##" line supplies the twelve values. Any value the script does not supply is
 * reported as -5.
 */
package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
* Collects the measures and detailed diagnosis for MTMFeedBckSmry Test
*/
public class MTMFeedBckSmryTest extends GenericTest {
    EgUtilities egUtil = EgUtilities.createInstance();

    O365Util util = O365Util.getInstance();

    String O365_domain = "";
    String O365_user = "";
    String password  = "";
    String proxyUsr  = "";
    String proxyPass = "";

    String domainUser = "";
    String domainPwd = "";
    String domainName = "";

    String proxyHst = "";
    String proxyPrt  ="";
    String runAs;
    /**
     * The path and the "MTMAPIReport" key match the device test, so both tests with one
     * reportingName read and write the same stored date.
     */
    String readDataFile = EgInstallInfo.getInstallDir() + "/agent/MTM/" + reportingName
        + "/MTMDataFile.ini";
    /**
     * Keyed by short codes, each holding one detail list; it is rebuilt as an empty map on every
     * call before the output is checked.
     */
    HashMap hshmap = null;
    /**
     * Passed to the script as "true" or "false" inside the readDate argument.
     */
    boolean isteamsenabled = false;

    public MTMFeedBckSmryTest(String[] args) {
        super(args);
        setMeasureCount(measureCount);
        isNewDynamicInfoTest = true;
        needAgentlessDD = true;
        // An empty value makes the first computeMeasures call resolve the domain.
        O365_domain = "";
        O365_user = getValueForParam("O365_User_Name");
        password = getValueForParam("O365_Password");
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

        String servertype = getValueForParam("server_type_name");
        // Only a value equal to "Microsoft_Teams" ignoring case sets true; "MS_Skype_Online" or
        // any other value leaves the default false. The two checks cannot both match, so their
        // order does not matter.
        if(servertype.equalsIgnoreCase("Microsoft_Teams")){
            isteamsenabled=true;
        } if(servertype.equalsIgnoreCase("MS_Skype_Online")){
            isteamsenabled=false;
        }
        runAs = EgInstallInfo.getInstallDir()+"/bin/eGRunAS.exe "+ domainUser +" "+ EgCrypt.oldencrypt(domainPwd) +" "+ domainName +" powershell";
    }

    @Override
    public void computeMeasures(Hashtable subMap) {
        try {
            // Resolved once and cached; an empty lookup result logs and returns, leaving the field
            // empty so the next call retries.
            if(O365_domain == null || O365_domain.equals("")){
                O365_domain = util.getInitialDomain(O365_user,password,domainUser,domainPwd,domainName,proxyUsr,proxyPass,proxyHst,proxyPrt);
                if(O365_domain.length() == 0){
                    logToErrorFile("ERROR", entity, "MTMFeedBckSmryTest - Please check the o365 credentials");
                    return;
                }
            }
            // This date is sent to the script; the script's "ReadedDate" line later replaces it.
            String readDate = util.readDatefromDataIniFile(readDataFile,entity,"MTMAPIReport");

            //call powershell script
            String psFilepath = EgInstallInfo.getInstallDir()+"\\lib\\MTMFeedBckSmry.ps1"+" "+ O365_user + " "+ O365Util.O365Encrypt(password) + " "+ readDate+"#"+isteamsenabled+ " " + proxyUsr +"#"+ O365Util.O365Encrypt(proxyPass)+" "+ proxyHst+":"+proxyPrt;
            // Arguments in order: user, O365Encrypt'd password, readDate#isteamsenabled,
            // proxyUser#O365Encrypt'd proxy password, host:port. For example, date D with the flag
            // on gives "D#true". The signed-script copy gets identical arguments.
            if(EgMainAgent.isPSSignedScriptEnabled)
                psFilepath = EgInstallInfo.getInstallDir()+"/bin/PSSignedScripts/lib/MTMFeedBckSmry.ps1"+" "+ O365_user + " "+ O365Util.O365Encrypt(password) + " "+ readDate+"#"+isteamsenabled+ " " + proxyUsr +"#"+ O365Util.O365Encrypt(proxyPass)+" "+ proxyHst+":"+proxyPrt;

            String psexeCmd = "powershell.exe \"" + psFilepath;
            // This uses the same run-as rule as the other tests: all three domain values non-empty
            // and none equal to "none" ignoring case.
            if(domainUser.length() > 0 && domainPwd.length() > 0 && domainName.length() > 0 && !domainUser.equalsIgnoreCase("none") && !domainPwd.equalsIgnoreCase("none") && !domainName.equalsIgnoreCase("none")) {
                psexeCmd = runAs + " " + "\"-file " + psFilepath + "\"";
            }

            ArrayList result = egUtil.getExecOutputLinesFromeGRunas(psexeCmd);
            // -5 marks a value the script did not supply; all twelve stay at -5 unless a valid
            // "measures##" line arrives.
            double firstFeedbackRatingPoor = -5,
            secondFeedbackRatingPoor = -5,
            firstFeedbackTokenAudioIssue = -5,
            secondFeedbackTokenAudioIssue = -5,
            firstFeedbackTokenVideoIssue = -5,
            secondFeedbackTokenVideoIssue = -5,
            firstFeedbackRatingPoorPercent = -5,
            secondFeedbackRatingPoorPercent = -5,
            firstFeedbackTokenAudioIssuePercent = -5,
            secondFeedbackTokenAudioIssuePercent = -5,
            firstFeedbackTokenVideoIssuePercent = -5,
            secondFeedbackTokenVideoIssuePercent = -5;
            hshmap = new HashMap();
            ArrayList values = new ArrayList();
            // Each list keeps the raw text after its prefix, one entry per matching line, in
            // output order and unparsed.
            ArrayList firstFeedbackRatingPoorCountlist = new ArrayList();
            ArrayList secondFeedbackRatingPoorCountlist = new ArrayList();
            ArrayList firstFeedbackTokenAudioIssueCountlist = new ArrayList();
            ArrayList secondFeedbackTokenAudioIssueCountlist = new ArrayList();
            ArrayList firstFeedbackTokenVideoIssueCountlist = new ArrayList();
            ArrayList secondFeedbackTokenVideoIssueCountlist = new ArrayList();
            // Nothing is reported unless the exec result holds exactly two lists; in that case
            // hshmap stays empty and no measures are added.
            if (result != null && result.size() == 2) {
                ArrayList errLines = (ArrayList) result.get(1);
                if (errLines != null && errLines.size() > 0) {
                    logToErrorFile("ERROR", entity, " Error occured in powershell script" + errLines);
                }

                ArrayList lines = (ArrayList) result.get(0);
                // The message only logs an empty stdout; the lines still pass to the loop below.
                if (lines == null || lines.size() == 0)
                    logToErrorFile("ERROR", entity, " No Connectivity checks details found");
                String value = "";
                // The prefixes are tested in an else-if chain and none is a prefix of another, so
                // each line matches at most one branch. Lines with no known prefix are ignored.
                for (Iterator it = lines.iterator(); it.hasNext(); ) {
                    String line = (String) it.next();
                    if (line.startsWith("thereIs No Data on#")) {
                        value = line.substring("thereIs No Data on#".length()).trim();
                        // A no-data line only logs; the stored date stays as it was.
                        logToErrorFile("INFO", entity, " No Reports Found On the >>" + value);
                    } else if (line.startsWith("ReadedDate for the Date#")) {
                        value = line.substring("ReadedDate for the Date#".length()).trim();
                        logToErrorFile("INFO", entity, "Showing Reports On the >>" + value);
                        // Writing the reported date back makes the next call request reports after
                        // it.
                        util.writeToFile(readDataFile, "MTMAPIReport", entity, value);
                    }
                    
                    else if (line.startsWith("ddFirstFeedbackRatingPoorCount#")) {
                        // The six "dd…" prefixes each feed their own list, and a prefix may appear
                        // on several lines, each adding one entry.
                        value = line.substring("ddFirstFeedbackRatingPoorCount#".length()).trim();
                        firstFeedbackRatingPoorCountlist.add(value);
                    } else if (line.startsWith("ddSecondFeedbackRatingPoorCount#")) {
                        value = line.substring("ddSecondFeedbackRatingPoorCount#".length()).trim();
                        secondFeedbackRatingPoorCountlist.add(value);
                    } else if (line.startsWith("ddFirstFeedbackTokenAudioIssueCount#")) {
                        value = line.substring("ddFirstFeedbackTokenAudioIssueCount#".length()).trim();
                        firstFeedbackTokenAudioIssueCountlist.add(value);
                    } else if (line.startsWith("ddSecondFeedbackTokenAudioIssueCount#")) {
                        value = line.substring("ddSecondFeedbackTokenAudioIssueCount#".length()).trim();
                        secondFeedbackTokenAudioIssueCountlist.add(value);
                    } else if (line.startsWith("ddFirstFeedbackTokenVideoIssueCount#")) {
                            value = line.substring("ddFirstFeedbackTokenVideoIssueCount#".length()).trim();
                            firstFeedbackTokenVideoIssueCountlist.add(value);
                    } else if (line.startsWith("ddSecondFeedbackTokenVideoIssueCount#")) {
                            value = line.substring("ddSecondFeedbackTokenVideoIssueCount#".length()).trim();
                            secondFeedbackTokenVideoIssueCountlist.add(value);
                    } else if (line.startsWith("measures##")) {
                        // Note the double "#" in this prefix; the remainder holds the twelve
                        // values separated by "~".
                        value = line.substring("measures##".length()).trim();
                        // StringTokenizer skips empty fields, so a line like "1~~2…" yields fewer
                        // tokens than fields and fails the count check below.
                        StringTokenizer st = new StringTokenizer(value,"~");
                        // Exactly twelve tokens are required; any other count leaves the values as
                        // they were. A later valid "measures##" line overwrites an earlier one.
                        if(st.countTokens()==12){
                            // Tokens are read in the fixed order first/second rating poor, audio,
                            // video counts, then the same six as percentages.
                            firstFeedbackRatingPoor = util.toDouble(st.nextToken());
                            secondFeedbackRatingPoor = util.toDouble(st.nextToken());
                            firstFeedbackTokenAudioIssue = util.toDouble(st.nextToken());
                            secondFeedbackTokenAudioIssue = util.toDouble(st.nextToken());
                            firstFeedbackTokenVideoIssue = util.toDouble(st.nextToken());
                            secondFeedbackTokenVideoIssue = util.toDouble(st.nextToken());
                            firstFeedbackRatingPoorPercent = util.toDouble(st.nextToken());
                            secondFeedbackRatingPoorPercent = util.toDouble(st.nextToken());
                            firstFeedbackTokenAudioIssuePercent = util.toDouble(st.nextToken());
                            secondFeedbackTokenAudioIssuePercent = util.toDouble(st.nextToken());
                            firstFeedbackTokenVideoIssuePercent = util.toDouble(st.nextToken());
                            secondFeedbackTokenVideoIssuePercent = util.toDouble(st.nextToken());
                        }

                    }


                }
                
                // The order added here is the order reported, so reordering these lines would
                // shift values between measures.
                values.add(new Double(firstFeedbackRatingPoor));
                values.add(new Double(secondFeedbackRatingPoor));
                values.add(new Double(firstFeedbackTokenAudioIssue));
                values.add(new Double(secondFeedbackTokenAudioIssue));
                values.add(new Double(firstFeedbackTokenVideoIssue));
                values.add(new Double(secondFeedbackTokenVideoIssue));
                values.add(new Double(firstFeedbackRatingPoorPercent));
                values.add(new Double(secondFeedbackRatingPoorPercent));
                values.add(new Double(firstFeedbackTokenAudioIssuePercent));
                values.add(new Double(secondFeedbackTokenAudioIssuePercent));
                values.add(new Double(firstFeedbackTokenVideoIssuePercent));
                values.add(new Double(secondFeedbackTokenVideoIssuePercent));
                // Each code pairs with the detail list for the same first/second and
                // rating/audio/video combination.
                hshmap.put("FFdbkRgPrCt", firstFeedbackRatingPoorCountlist);
                hshmap.put("SFdbkRgPrCt", secondFeedbackRatingPoorCountlist);
                hshmap.put("FFdbkTnAdCt", firstFeedbackTokenAudioIssueCountlist);
                hshmap.put("SFdbkTnAdCt", secondFeedbackTokenAudioIssueCountlist);
                hshmap.put("FFdbkTnVdCt", firstFeedbackTokenVideoIssueCountlist);
                hshmap.put("SFdbkTnVdCt", secondFeedbackTokenVideoIssueCountlist);
                // Called even when no valid "measures##" line arrived, which reports all twelve
                // values as -5.
                addNewMeasure(values);
            }
        } catch(Exception ex){
            // Any exception before addNewMeasure, including from the domain lookup or ini read,
            // ends the call with no measures, after it is printed and logged.
            ex.printStackTrace();
            logToErrorFile("ERROR", entity, "Error Occured MTMFeedBckSmryTest" + ex);
        }
    }// end of computemeasures()
}
