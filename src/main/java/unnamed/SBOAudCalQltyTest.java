/*
 * Produces twelve measures for one reporting name from the output of SBOAudCalQuality.ps1, run
 * through PowerShell after the O365 initial domain is known and the inherited
 * processSkypeUserSession has had its chance to start a session thread. Output lines are
 * dispatched by prefix: a ReadFile: line names the data file, a measures~ line carries the twelve
 * values, and the other prefixes feed six public detail lists. The values reach addNewMeasure in
 * the order the script printed them.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class SBOAudCalQltyTest extends SBOBaseTest {

	/**
	 * Replaced with new lists on each call once the domain is resolved; entries are the raw text
	 * after the matching prefix.
	 */
	public ArrayList faildcalddlist, poorcalddlist, longcalddlist, orgnizedCnferenddlist, currentcalsddlist, Bandwithusageddlist;

	/**
	 * Per-instance memory of the last file name reported under reportingName, compared with the
	 * next ReadFile: line to spot a period with no new sessions.
	 */
	public HashMap readingFile = new HashMap();
	O365Util util = O365Util.getInstance();
	String O365_domain = "";

	public SBOAudCalQltyTest(final String args[]) {
		super(args);
		setMeasureCount(measureCount);
		needAgentlessDD = true;
		O365_domain = "";
	}

	public void computeMeasures(final Hashtable ht) {

		try {

			// An empty result from getInitialDomain leaves O365_domain empty, so the lookup is
			// retried on the next call and this call reports nothing.
			if (O365_domain == null || O365_domain.equals("")) {
				O365_domain = util.getInitialDomain(SBOUserName, SBOPwd, domainUser, domainPwd, domainName, proxyUsr, proxyPass, proxyHst, proxyPrt);
				if (O365_domain.length() == 0) {
					logToErrorFile("ERROR", entity, "SBOAudCalQltyTest - Please check the o365 credentials");
					return;
				}
			}

			processSkypeUserSession();

			ArrayList measureList = new ArrayList();

			double mdata1 = 0.0, mdata2 = 0.0, mdata3 = 0.0, mdata4 = 0.0, mdata5 = 0.0, mdata6 = 0.0, mdata7 = 0.0;
			double mdata8 = 0.0, mdata9 = 0.0, mdata10 = 0.0, mdata11 = 0.0, mdata12 = 0.0;

			faildcalddlist = new ArrayList();
			poorcalddlist = new ArrayList();
			longcalddlist = new ArrayList();
			orgnizedCnferenddlist = new ArrayList();
			currentcalsddlist = new ArrayList();
			Bandwithusageddlist = new ArrayList();

			// reportingName and longCalsLimit follow the closing quote as separate script
			// arguments; signed-script mode only changes the script directory.
			String psFilePath = EgInstallInfo.getInstallDir() + "\\lib\\SBOAudCalQuality.ps1\" " + reportingName + " " + longCalsLimit;
			if (EgMainAgent.isPSSignedScriptEnabled) {
				psFilePath = EgInstallInfo.getInstallDir() + "/bin/PSSignedScripts/lib/SBOAudCalQuality.ps1\" " + reportingName + " " + longCalsLimit;
			}
			String connection_Cmd = "powershell.exe \"" + psFilePath;

			ArrayList res = egUtil.getExecOutputLinesFromeGRunas(connection_Cmd);

			ArrayList eList = (ArrayList) res.get(1);
			if (eList != null && eList.size() > 0) {
				System.err.println("[SBOAudCalQltyTest]: Error occured in SBOAudCalQltyTest" + eList);
			}

			ArrayList outList = (ArrayList) res.get(0);

			// Without output lines the call returns before addNewMeasure, so no values are
			// recorded for this period.
			if (outList == null || outList.size() == 0) {
				System.err.println("[SBOAudCalQltyTest]: No SBOAudCalQltyTest information found");
				return;
			}

			for (int j = 0; j < outList.size(); j++) {
				String outputLine = (String) outList.get(j);

				if (outputLine.startsWith("ReadFile:")) {
					outputLine = outputLine.substring("ReadFile:".length());
					try {
						// The same file as last time, with case and surrounding spaces ignored,
						// breaks out of the loop and leaves unread measures at 0.0; a new name
						// replaces the stored one before the age check.
						if (readingFile.containsKey(reportingName)) {
							String fileNameVal = (String) readingFile.get(reportingName);
							if (fileNameVal.equalsIgnoreCase(outputLine.trim())) {
								logToErrorFile("INFO", entity, "[" + reportingName + "]" + "No latest sessions are availble in this measure period");
								break;
							} else {
								readingFile.put(reportingName, outputLine.trim());
							}
						} else {
							readingFile.put(reportingName, outputLine.trim());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					ArrayList aFiles = Outils.mytokens(outputLine, ",");
					if (aFiles != null && aFiles.size()>0) {
						for (int f = 0; f < aFiles.size(); f++) {
							// The cast binds to measurePeriod before the division, so a period of
							// 300000 passes 300; a positive result is only logged.
							int measurementDiff = Outils.HowOldIsLatestFile(aFiles.get(f).toString(), (int) measurePeriod / 1000);
							if (measurementDiff > 0) {
								logToErrorFile("INFO", entity, "[" + reportingName + "]" + "Reading data from " + outputLine + " and the data is " + measurementDiff + " measurement old");
							}
						}
					}
				}
				if (outputLine.startsWith("measures~")) {
					outputLine = outputLine.substring("measures~".length()).trim();
					StringTokenizer st = new StringTokenizer(outputLine, "~");
					// Fewer or more than 12 tokens leaves the values untouched; because empty
					// fields between '~' are skipped, one blank value is enough to drop the line.
					if (st.countTokens() == 12) {
						mdata1 = Outils.toDouble(st.nextToken().trim());
						mdata2 = Outils.toDouble(st.nextToken().trim());
						mdata3 = Outils.toDouble(st.nextToken().trim());
						mdata4 = Outils.toDouble(st.nextToken().trim());
						mdata5 = Outils.toDouble(st.nextToken().trim());
						mdata6 = Outils.toDouble(st.nextToken().trim());
						mdata7 = Outils.toDouble(st.nextToken().trim());
						mdata8 = Outils.toDouble(st.nextToken().trim());
						mdata9 = Outils.toDouble(st.nextToken().trim());
						mdata10 = Outils.toDouble(st.nextToken().trim());
						mdata11 = Outils.toDouble(st.nextToken().trim());
						mdata12 = Outils.toDouble(st.nextToken().trim());
					}
				} else if (outputLine.startsWith("#poorcalsdd~")) {
					String poorCall = outputLine.substring("#poorcalsdd~".length());
					poorcalddlist.add(poorCall);
				} else if (outputLine.startsWith("#faildcaldd~")) {
					String efaildcalldd = outputLine.substring("#faildcaldd~".length());
					faildcalddlist.add(efaildcalldd);
				} else if (outputLine.startsWith("#longcalsdd~")) {
					String elongcalldd = outputLine.substring("#longcalsdd~".length());
					longcalddlist.add(elongcalldd);
				} else if (outputLine.startsWith("#bandwidhtuseddd~")) {
					String bandwitusageDD = outputLine.substring("#bandwidhtuseddd~".length());
					Bandwithusageddlist.add(bandwitusageDD);
				} else if (outputLine.startsWith("##currentcals")) {
					String currentCall = outputLine.substring("##currentcals".length());
					currentcalsddlist.add(currentCall);
				} else if (outputLine.startsWith("##conferencedd~")) {
					String conferenceDD = outputLine.substring("##conferencedd~".length());
					orgnizedCnferenddlist.add(conferenceDD);
				}

			}

			// Update the measure list with data
			measureList.add(new Double(mdata1));
			measureList.add(new Double(mdata2));
			measureList.add(new Double(mdata3));
			measureList.add(new Double(mdata4));
			measureList.add(new Double(mdata5));
			measureList.add(new Double(mdata6));
			measureList.add(new Double(mdata7));
			measureList.add(new Double(mdata8));
			measureList.add(new Double(mdata9));
			measureList.add(new Double(mdata10));
			measureList.add(new Double(mdata11));
			measureList.add(new Double(mdata12));

			// Reached even when no measures line was valid, in which case all twelve values are
			// 0.0.
			addNewMeasure(measureList);

		} catch (Exception e) {
			logToErrorFile("ERROR", entity, "[" + this.reportingName + "]" + "Error occured " + e);
		}
	}

}
