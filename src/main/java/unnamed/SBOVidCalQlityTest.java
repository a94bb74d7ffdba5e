/*
 * Runs a PowerShell script that reports video call quality, turns its output into twelve numeric
 * measures plus six lists of detail lines, and submits the measures. computeMeasures looks up the
 * O365 domain only while it is still empty, calls processSkypeUserSession, runs the script, and
 * then reads the output lines one at a time. A "ReadFile:" line is checked against readingFile,
 * which keeps its entries across calls. A "measures~" line with exactly twelve fields sets the
 * measure values. Lines with other known prefixes fill the detail lists, which are rebuilt on
 * every call.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class SBOVidCalQlityTest extends SBOBaseTest {
    /**
     * The six detail lists are replaced with new empty lists on each computeMeasures call, so they
     * hold only the lines from the latest script run.
     */
    public  ArrayList faildcalddlist;
    public  ArrayList poorcalddlist;
    public  ArrayList longcalddlist;
    public  ArrayList orgnizedCnferenddlist;
    public  ArrayList currentcalsddlist;
    public  ArrayList Bandwithusageddlist;
    /**
     * Maps reportingName to the trimmed text of the last "ReadFile:" line. It lives as long as
     * this instance, so it links one run to the next.
     */
    public HashMap readingFile = new HashMap();
    String O365_domain = "";

    public  SBOVidCalQlityTest(String[] initParams) {
        super(initParams);

        setMeasureCount(measureCount);

        needAgentlessDD = true;
        O365_domain = "";
    }

    @Override
    public void computeMeasures(Hashtable hashtable) {
        try {

            // Once a domain is found it is kept, and later calls skip the lookup. An empty result
            // logs an error and returns before the script runs, so no measures are added.
            if (O365_domain == null || O365_domain.equals("")) {
                O365_domain = Outils.getInitialDomain(SBOUserName, SBOPwd, domainUser,
                                                      domainPwd, domainName, proxyUsr, proxyPass, proxyHst, proxyPrt);
                if (O365_domain.length() == 0) {
                    logToErrorFile("ERROR", entity,
                                   "SBOVidCalQlityTest - Please check the o365 credentials");
                    return;
                }
            }
         
            processSkypeUserSession();
            String value = "";

            ArrayList measureList = new ArrayList();
            double fordate = 0.0d, todate = 0.0d,
            Organizdusers = 0.0d, Concurrentusers = 0.0d, CallsSummary = 0.0d, CallsAvg = 0.0d, PoorCalls = 0.0d,
            FailedCall = 0.0d, LongOccuredCall = 0.0d,
            AvgStreams = 0.0d, LowBandwidthUsageStrim = 0.0d,
            LongOccuredCallvelue = 0.0d;
            faildcalddlist = new ArrayList();
            poorcalddlist = new ArrayList();
            longcalddlist = new ArrayList();
            orgnizedCnferenddlist = new ArrayList();
            currentcalsddlist = new ArrayList();
            Bandwithusageddlist = new ArrayList();
            // The closing quote after the .ps1 name pairs with the opening quote added in the
            // command below. The script path is therefore quoted, and reportingName and
            // longCalsLimit follow it as separate arguments.
            String scriptPath =  EgInstallInfo.getInstallDir() + "\\lib\\SBOVidCalQuality.ps1\" " +
                                reportingName + " " +
                longCalsLimit;

            // When signed scripts are enabled, the same script and arguments are used, but the
            // script is taken from bin/PSSignedScripts/lib.
            if (EgMainAgent.isPSSignedScriptEnabled ) {
                scriptPath = EgInstallInfo.getInstallDir() + "/bin/PSSignedScripts/lib/SBOVidCalQuality.ps1\" " +
                                reportingName + " " +
                longCalsLimit;
            }


            String command = "powershell.exe \"" +scriptPath;
            // Index 0 of the result holds the standard output lines and index 1 holds the error
            // lines.
            ArrayList ret = egUtil.getExecOutputLinesFromeGRunas(command);
            ArrayList errors = (ArrayList)ret.get(1);
            // Error lines are only printed, and the output is still parsed.
            if (errors != null && errors.size() > 0) {
                System.err.println("[SBOVidCalQlityTest]: Error occured in SBOVidCalQlityTest" +
                                   errors);
            }
            ArrayList output = (ArrayList)ret.get(0);
            String outLine;
            if (output == null || output.size() == 0) {
                System.err.println("[SBOVidCalQlityTest]: No SBOVidCalQlityTest information found");
                return;
            } else {

                for (int i = 0; i < output.size(); i++) {
                    outLine = (String)output.get(i);

                    if (outLine.startsWith("ReadFile:")) {
                      
                        outLine =
                            outLine.substring(("ReadFile:").length());
                        // stop when the script reports the same file as in the previous run
                        try {                                    
                                if(readingFile.containsKey(reportingName)){
                                    if(((String)readingFile.get(reportingName)).equalsIgnoreCase(outLine.trim())){
                                        logToErrorFile("INFO", entity,
                                                       "[" + reportingName + "]" +
                                                       "No latest sessions are availble in this measure period");
                                        // This break leaves the whole output loop, so later lines
                                        // are not read. The measures gathered so far are still
                                        // added below, and they are all zero if no measures line
                                        // came earlier.
                                        break;
                                    }
                                    else{
                                        readingFile.put(reportingName, outLine.trim());
                                    }                                
                                } else{
                                    readingFile.put(reportingName, outLine.trim());
                                }
                            }catch(Exception e){
                              e.printStackTrace();
                          }
                            // The line may name several files separated by commas. Each file's age
                            // is checked against the measure period divided by 1000.
                            ArrayList checkFiles = Outils.mytokens(outLine,",");
                            if (checkFiles != null && checkFiles.size() > 0) {
                                for (int k = 0; k < checkFiles.size(); k++) {
                                   int measurementDiff = Outils.HowOldIsLatestFile((checkFiles.get(k)).toString(), (int)measurePeriod/1000);
                                  // A positive age only adds an INFO log line and does not change
                                  // any measure.
                                  if (measurementDiff>0){
                                      logToErrorFile("INFO", entity,
                                                             "[" + reportingName + "]" +
                                                             "Reading data from "+outLine+" and the data is "+measurementDiff+" measurement old");
                                  }
                                }
                            }
                        }                      

                        
                   
                    if (outLine.startsWith("measures~")) {
                        outLine =
                            outLine.substring("measures~".length()).trim();
                    
                        StringTokenizer stringTokenizer =
                            new StringTokenizer(outLine, "~");
                       
                        // StringTokenizer merges neighbouring delimiters. For example,
                        // "1~2~~4~5~6~7~8~9~10~11~12" gives eleven tokens, so an empty field
                        // causes the whole line to be skipped.
                        if (stringTokenizer.countTokens() != 12) {
                            continue;
                        }

                        // The fields are read strictly in this order, and measureList below uses
                        // the same order.
                        fordate =
                                Outils.toDouble(stringTokenizer.nextToken().trim());
                        todate =
                                Outils.toDouble(stringTokenizer.nextToken().trim());
                        Organizdusers =
                                Outils.toDouble(stringTokenizer.nextToken().trim());
                        Concurrentusers =
                                Outils.toDouble(stringTokenizer.nextToken().trim());
                        CallsSummary =
                                Outils.toDouble(stringTokenizer.nextToken().trim());
                        CallsAvg =
                                Outils.toDouble(stringTokenizer.nextToken().trim());
                        PoorCalls =
                                Outils.toDouble(stringTokenizer.nextToken().trim());
                        FailedCall =
                                Outils.toDouble(stringTokenizer.nextToken().trim());
                        LongOccuredCall =
                                Outils.toDouble(stringTokenizer.nextToken().trim());
                        AvgStreams =
                                Outils.toDouble(stringTokenizer.nextToken().trim());
                        LowBandwidthUsageStrim =
                                Outils.toDouble(stringTokenizer.nextToken().trim());
                        LongOccuredCallvelue =
                                Outils.toDouble(stringTokenizer.nextToken().trim());
               
                    } else if(outLine.startsWith("#poorcalsdd~")){
                        value =
                            outLine.substring(("#poorcalsdd~").length());
                        poorcalddlist.add(value);
                    } else if(outLine.startsWith("#faildcaldd~")){
                        value =
                            outLine.substring(("#faildcaldd~").length());
                        faildcalddlist.add(value);
                    } else if(outLine.startsWith("#longcalsdd~")){
                        value =
                            outLine.substring(("#longcalsdd~").length());
                        longcalddlist.add(value);
                    } else if(outLine.startsWith("#bandwidhtuseddd~")){
                        value =
                            outLine.substring(("#bandwidhtuseddd~").length());
                        Bandwithusageddlist.add(value);
                    } else if(outLine.startsWith("##currentcals")){
                        value =
                            outLine.substring(("##currentcals").length());
                        currentcalsddlist.add(value);
                    } else if(outLine.startsWith("##conferencedd~")){
                        value =
                            outLine.substring(("##conferencedd~").length());
                        orgnizedCnferenddlist.add(value);
                    }
                    
                }

            }

           
            // The twelve values go to addNewMeasure in this fixed order. Values that no measures
            // line set stay at 0.0.
            measureList.add(new Double(fordate));
            measureList.add(new Double(todate));
            measureList.add(new Double(Organizdusers));
            measureList.add(new Double(Concurrentusers));
            measureList.add(new Double(CallsSummary));
            measureList.add(new Double(CallsAvg));
            measureList.add(new Double(PoorCalls));
            measureList.add(new Double(FailedCall));
            measureList.add(new Double(LongOccuredCall));
            measureList.add(new Double(AvgStreams));
            measureList.add(new Double(LowBandwidthUsageStrim));
            measureList.add(new Double(LongOccuredCallvelue));
          
            addNewMeasure(measureList);


            return;
        } catch (Exception ex) {


            // Any exception is logged under reportingName, and no measures are added for this
            // call.
            logToErrorFile("ERROR", entity,
                           "[" + reportingName + "]" + "Error occured " +
                           ex);

        }
    }

}
