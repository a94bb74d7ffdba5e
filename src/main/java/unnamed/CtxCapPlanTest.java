/*
 * Estimates, for each of CPU, memory, disk and network, how many more clients would fit into the
 * host's unused capacity. The lowest of the four estimates is reported as the overall limit,
 * together with a code for the resource that sets it. Session data comes from running
 * TSClientUserNames.exe, either locally or through XCmdGeneric on a remote host. Resource figures
 * are read from static hashes published by other tests, keyed by reportingName, and used only when
 * their last-run timestamp is within dataSyncTime. When a resource lacks data, its estimate falls
 * back to MaxPossibleSessions from eg_tests.ini, which is re-read on every sixth run.
 */
package unnamed;

import com.eg.EgLangInfo;
import com.eg.IniFile;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class CtxCapPlanTest extends GenericTest {
	/**
	 * Created on the first agentless run and reused afterwards.
	 */
	private XCmdGeneric xcmdG = null;
	/**
	 * Counts runs since the last check for the executable on the remote host. The check runs only
	 * when this counter is 0, and the counter resets once it reaches a threshold from
	 * getRandom(maxTsClientCheckCt).
	 */
	private int tsClientCheckCt = 0;
	private static int maxTsClientCheckCt = 12;
	/**
	 * Figures from other tests that are older than fifteen minutes are ignored.
	 */
	private long dataSyncTime = 15 * com.eg.EgConfigInfo.msecPerMin;
	private int numberOfProcessors = 0;
	/**
	 * Cycles from 0 to maxCheckCount-1; the ini file is read only at 0, which is on the first run
	 * and then on every sixth run.
	 */
	private int checkCount = 0;
	private static int maxCheckCount = 6;
	/**
	 * Fallback client count, used for any resource whose estimate cannot be computed.
	 */
	private double maxPossibleSession;

	/**
	 * Maps each user name to the list of its ICA client names, while sessionNameHash maps each
	 * client name to its user. Both are rebuilt on every run, so the session count is the number
	 * of distinct users and the client count is the number of distinct clients.
	 */
	public Hashtable sessionWithUserHash = new Hashtable();
	public Hashtable sessionNameHash = new Hashtable();

	public CtxCapPlanTest(String [] params) {
		super(params);
		setMeasureCount(measureCount);
		isNewDynamicInfoTest = true;
	}

	public void computeMeasures(Hashtable h) {
		try {
			double numberOfTsSessions = 0.0;
			double nbrClients = 0.0;
			double cpuUsageForClients = -5.0;
			double percentCapSessionsCpu = -5.0;
			int maxClientsForCpuUsage = -5;
			double memoryUsageForClients = -5.0;
			double percentCapSessionsMem = -5.0;
			int maxClientsForMemoryUsage = -5;
			double diskActivityForClients = -5.0;
			double percentCapSessionsDisk = -5.0;
			int maxClientsForDiskUsage = -5;
			double networkUsageForClients = -5.0;
			double percentCapSessionsNw = -5.0;
			int maxClientsForNetworkUsage = -5;
			int overallMaxClients = -5;
			double bottleNecks = -5.0;
			double networkUtilization = -5.0;
			double rdpDiskTransRate = 0.0;
			Long lastTimeStamp = null;
			long lastRunMillis = 0;
			long presentMillis = System.currentTimeMillis();

			setClientNameWithUserName();
			if (sessionWithUserHash != null && sessionWithUserHash.size() > 0) {
				numberOfTsSessions = (double)sessionWithUserHash.size();
			}
			// With no qualifying sessions, the run adds no measures at all.
			if (numberOfTsSessions == 0.0) //nothing to do
				return;
			if (sessionNameHash != null && sessionNameHash.size()>0) {
				nbrClients = (double)sessionNameHash.size();
			}
			if (checkCount == 0) {
				IniFile iniFile;
				String egTestInfoFile = EgInstallInfo.getInstallDir() + "/agent/config/eg_tests.ini";
				iniFile = new IniFile(egTestInfoFile);
				String val = iniFile.getValue("AGENT_SETTINGS", "MaxPossibleSessions");
				maxPossibleSession = EgLangInfo.getDoubleValue(val);
			}
			checkCount++;
			if (checkCount == maxCheckCount) {
				checkCount = 0;
			}
			Hashtable sessionCpuUsageHash = CtxXcXAUserTest.sessionCpuMemoryHash;
			Hashtable sessionUserTimeHash = CtxXcXAUserTest.sessionUserTimeHash;

			// The per-session CPU and memory table and its timestamp table are each taken from
			// CtxXpUserTest when the CtxXcXAUserTest one is empty.
			if (sessionCpuUsageHash == null || sessionCpuUsageHash.size() == 0) {  //no data from CtxXcXAUserTest, fall back to CtxXpUserTest
				sessionCpuUsageHash = CtxXpUserTest.sessionCpuMemoryHash;
			}
			if (sessionUserTimeHash == null || sessionUserTimeHash.size() == 0) {
				sessionUserTimeHash = CtxXpUserTest.sessionUserTimeHash;
			}


			if (sessionCpuUsageHash != null && sessionCpuUsageHash.size() > 0 &&
				sessionUserTimeHash != null && sessionUserTimeHash.size() > 0) {
				ArrayList arr;
				Double tmpCpu, tmpMem, tmpDiskTrans;

				// If no timestamp exists for this host, lastRunMillis stays 0, so the age check
				// fails and the session figures are skipped.
				lastTimeStamp = (Long)sessionUserTimeHash.get(reportingName);
				if (lastTimeStamp != null) {
					lastRunMillis = lastTimeStamp.longValue();
				}
				if (presentMillis-lastRunMillis <= (dataSyncTime)) {

					// The list holds CPU, memory and disk transfer figures at indexes 0, 1 and 2.
					arr = (ArrayList)sessionCpuUsageHash.get(reportingName); //each session's cpu, memory and disk usage
					if (arr != null && arr.size()>=3) {
						tmpCpu = (Double)arr.get(0);
						tmpMem = (Double)arr.get(1);
						tmpDiskTrans = (Double)arr.get(2);

						// The total session usage is shared out per client and capped at 100. For
						// example, 40 percent CPU over 8 clients gives 5.
						if (nbrClients > 0.0) {
							if (tmpCpu != null) {
								cpuUsageForClients = tmpCpu.doubleValue()/nbrClients;
								if (cpuUsageForClients > 100.0) {
									cpuUsageForClients = 100.0;
								}
							}
							if (tmpMem != null) {
								memoryUsageForClients = tmpMem.doubleValue()/nbrClients;
								if (memoryUsageForClients > 100.0) {
									memoryUsageForClients = 100.0;
								}
							}
							if (tmpDiskTrans != null) {
								rdpDiskTransRate = tmpDiskTrans.doubleValue();
							}
						}
					}
				}
			}

			Hashtable systemCpuLastRunHash = SystemTest.systemLastRunHash; //to get totCpu
			if (systemCpuLastRunHash != null) {
				lastTimeStamp = (Long)systemCpuLastRunHash.get(reportingName);
				if (lastTimeStamp != null) {
					lastRunMillis = lastTimeStamp.longValue();
				}
				if (presentMillis-lastRunMillis <= (dataSyncTime)) {
					Double tot = (Double)SystemTest.systemHash.get(reportingName);
					if (tot != null) {
						// Unused CPU is 100 minus the total CPU reported by SystemTest.
						percentCapSessionsCpu = 100.0-tot.doubleValue();
						if (percentCapSessionsCpu > 100.0) {
							percentCapSessionsCpu = 100.0;
						}
					}
				}
			}

			// For example, 60 percent unused CPU and 5 percent per client allow 12 clients.
			// Without both figures, the configured maximum is used instead.
			if (percentCapSessionsCpu >= 0.0 && cpuUsageForClients > 0.0) {
				maxClientsForCpuUsage = ((int)(percentCapSessionsCpu/(cpuUsageForClients)));
			}
			else {
				maxClientsForCpuUsage = (int)maxPossibleSession;
			}

			Hashtable memoryLastRunHash = OSMemoryTest.memoryLastRunHash;
			// The memory list is fetched before the age check but used only after it.
			ArrayList lists = (ArrayList)OSMemoryTest.memoryHash.get(reportingName);
			double totalPhysicalMem = -5;
			double availPhysicalMem = -5;
			double usedMemPercentage = -5;

			if (memoryLastRunHash != null) {
				lastTimeStamp = (Long)memoryLastRunHash.get(reportingName);
				if (lastTimeStamp != null) {
					lastRunMillis = lastTimeStamp.longValue();
				}
				if (presentMillis-lastRunMillis <= (dataSyncTime)) {
					// The list holds total physical memory, available physical memory and used
					// percentage, in that order.
					if (lists != null && lists.size()>=3) {
						totalPhysicalMem = (Double)lists.get(0);
						availPhysicalMem = (Double)lists.get(1);
						usedMemPercentage = (Double)lists.get(2);
						if (usedMemPercentage >= 0) {
							percentCapSessionsMem = 100.0-usedMemPercentage;
							if (percentCapSessionsMem > 100.0) {
								percentCapSessionsMem = 100.0;
							}
						}

					}
				}
			}
			if (percentCapSessionsMem >= 0.0 && memoryUsageForClients > 0.0) {
				maxClientsForMemoryUsage = ((int)(percentCapSessionsMem/(memoryUsageForClients)));
			}
			else {
				maxClientsForMemoryUsage = (int)maxPossibleSession;
			}


			Hashtable diskActivityLastRunHash = DiskActivityTest.diskLastRunHash;
			ArrayList maxDisk = (ArrayList)DiskActivityTest.diskHash.get(reportingName);
			double usedDiskSpacePercentage = -5.0;
			double tot = -5.0;


			if (diskActivityLastRunHash != null) {
				lastTimeStamp = (Long)diskActivityLastRunHash.get(reportingName);
				if (lastTimeStamp!=null) {
					lastRunMillis = lastTimeStamp.longValue();
				}
				if (presentMillis-lastRunMillis <= (dataSyncTime)) {
					if (maxDisk != null && maxDisk.size() >= 2) {
						usedDiskSpacePercentage = (Double)maxDisk.get(0);
						tot = (Double)maxDisk.get(1);
						percentCapSessionsDisk = 100.0-usedDiskSpacePercentage;
						if (percentCapSessionsDisk > 100.0) {
							percentCapSessionsDisk = 100.0;
						}
						// Scales the disk transfer rate by used disk percent over the total. For
						// example, 50*20/100 gives 10, which is 2 per client when there are 5
						// clients.
						double percentDiskTrans = (usedDiskSpacePercentage*rdpDiskTransRate)/tot;
						if (percentDiskTrans >= 0.0 && nbrClients > 0.0) {
							diskActivityForClients = percentDiskTrans/nbrClients;
							if (diskActivityForClients > 100.0) {
								diskActivityForClients =  100.0;
							}
						}
					}
				}
			}

			if (percentCapSessionsDisk >= 0.0 && diskActivityForClients  > 0.0) {
				maxClientsForDiskUsage = ((int)(percentCapSessionsDisk/(diskActivityForClients)));
			}
			else {
				maxClientsForDiskUsage = (int)maxPossibleSession;
			}

			Hashtable networkInfoLastRunHash = WinNetworkTrafficTest.winNetworkLastRunHash;
			if (networkInfoLastRunHash != null) {
				lastTimeStamp = (Long)networkInfoLastRunHash.get(reportingName);
				if (lastTimeStamp!=null) {
					lastRunMillis = lastTimeStamp.longValue();
				}
				// Unused network is 100 minus utilisation, and the per-client share is utilisation
				// over the client count, each capped at 100.
				if (presentMillis-lastRunMillis <= (dataSyncTime)) {
					Double d =(Double)WinNetworkTrafficTest.winNetworkHash.get(reportingName);
					if (d!=null) {
						networkUtilization =  d.doubleValue();
					}
					if (networkUtilization >= 0) {
						percentCapSessionsNw = 100.0 - networkUtilization;
						if (percentCapSessionsNw > 100.0) {
							percentCapSessionsNw = 100.0;
						}
					}
					if (networkUtilization >= 0 && nbrClients > 0.0) {
						networkUsageForClients = networkUtilization/nbrClients;
						if (networkUsageForClients > 100.0) {
							networkUsageForClients =  100.0;
						}
					}
				}

			}
			if (percentCapSessionsNw >= 0.0 && networkUsageForClients  > 0.0) {
				maxClientsForNetworkUsage = ((int)(percentCapSessionsNw/(networkUsageForClients)));
			}
			else {
				maxClientsForNetworkUsage = (int)maxPossibleSession;
			}

			// This only applies when the CPU bound is negative; the CPU check below overrides
			// it otherwise.
			if (maxClientsForCpuUsage < 0  && maxClientsForMemoryUsage > 0) {
				overallMaxClients = maxClientsForMemoryUsage;
				bottleNecks = 2.0;
			}

			// Bottleneck codes are 1 for CPU, 2 for memory, 3 for disk and 4 for network. Only a
			// strictly lower bound, or any bound while none is set, replaces the current one, so
			// ties keep the earlier resource.
			if (maxClientsForCpuUsage >= 0) {
				overallMaxClients = maxClientsForCpuUsage;
				bottleNecks = 1.0;
			}

			// For example, CPU 12, memory 8, disk 20 and network 8 give an overall limit of 8 with
			// code 2. Network ties with memory and does not replace it.
			if (maxClientsForMemoryUsage >= 0 && (overallMaxClients < 0 || maxClientsForMemoryUsage <overallMaxClients)) {
				overallMaxClients = maxClientsForMemoryUsage;
				bottleNecks = 2.0;
			}
			if (maxClientsForDiskUsage >= 0 && (overallMaxClients < 0 || maxClientsForDiskUsage<overallMaxClients)) {
				overallMaxClients = maxClientsForDiskUsage;
				bottleNecks = 3.0;
			}
			if (maxClientsForNetworkUsage >= 0 && (overallMaxClients < 0 || maxClientsForNetworkUsage<overallMaxClients)) {
				overallMaxClients = maxClientsForNetworkUsage;
				bottleNecks = 4.0;
			}
			// The order of the nineteen values fixes the position of each measure. The processor
			// count is set in setClientNameWithUserName.
			ArrayList newMeasures = new ArrayList();
			newMeasures.add(new Double(numberOfTsSessions));
			newMeasures.add(new Double(nbrClients));
			newMeasures.add(new Double(numberOfProcessors)); //numberOfprocessors
			newMeasures.add(new Double(cpuUsageForClients)); //cpuUsageForClients
			newMeasures.add(new Double(percentCapSessionsCpu));   //unusedCpuPercent
			newMeasures.add(new Double(maxClientsForCpuUsage));  //max clients by cpu usage
			newMeasures.add(new Double(memoryUsageForClients)); //memoryUsageForClients
			newMeasures.add(new Double(percentCapSessionsMem)); //unused mem percent
			newMeasures.add(new Double(maxClientsForMemoryUsage));   //max clients by memory usage
			newMeasures.add(new Double(availPhysicalMem)); //available mem
			newMeasures.add(new Double(totalPhysicalMem)); //total mem
			newMeasures.add(new Double(diskActivityForClients));   //disk activity for clients
			newMeasures.add(new Double(percentCapSessionsDisk)); //unused disk percent
			newMeasures.add(new Double(maxClientsForDiskUsage)); //max clients by disk activity
			newMeasures.add(new Double(networkUsageForClients)); //network usage for clients
			newMeasures.add(new Double(percentCapSessionsNw)); //unused network percent
			newMeasures.add(new Double(maxClientsForNetworkUsage)); //max clients by network traffic
			newMeasures.add(new Double(overallMaxClients));   //overall max clients
			newMeasures.add(new Double(bottleNecks));
			addNewMeasure(newMeasures);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Fills both session hashes from the executable's output lines, each in the form
	 * id;client;user. Lines are trimmed and lower-cased first. Only lines whose client name starts
	 * with "ica-" and whose client and user names are not "-" are kept.
	 */
	private void setClientNameWithUserName() {
		sessionWithUserHash = new Hashtable();
		sessionNameHash = new Hashtable();
		ArrayList lines = new ArrayList();
		if (!meAgentless) {
			numberOfProcessors = EgMainAgent.numProcessors;
			String cmd = EgInstallInfo.getInstallDir() + "/lib/TSClientUserNames.exe localhost";
			EgCtxClient ctxClient = new EgCtxClient(cmd);
			ctxClient.execute(com.eg.EgConfigInfo.msecPerMin);
			lines = ctxClient.getLines();
		} else {
			checkNbt();
			if (nbtName == null) {
				System.out.println("Failed to get NbtName for "+targetHost);
				// The test is stopped and both hashes stay empty, so computeMeasures returns
				// without measures.
				stopTest();
				return;
			}
			if (xcmdG == null) {
				xcmdG = new XCmdGeneric(nbtName);
			}
			numberOfProcessors = EgMainAgent.numProcessors(nbtName);
			if (tsClientCheckCt == 0) {
				boolean doesExist = xcmdG.checkForExeOnRemote("TSClientUserNames.exe");
				if (!doesExist) {
					xcmdG.copyExeToRemote(EgInstallInfo.getInstallDir() + "/lib/TSClientUserNames.exe", true);
				}
			}
			tsClientCheckCt++;
			long rand = getRandom(maxTsClientCheckCt);
			if (tsClientCheckCt >= rand) {
				tsClientCheckCt = 0;
			}
			String cmd = EgInstallInfo.getXCmdRemoteDirectory() + "TSClientUserNames.exe localhost";
			ArrayList els = xcmdG.executeRemoteCommand(cmd);
			// The remote result must hold at least two entries, and only the first is used as the
			// output lines.
			if (els == null || els.size() < 2) {
				return;
			}
			lines = (ArrayList) els.get(0);
		}
		if (lines == null || lines.size() == 0) return;
		String clientName = "";
		String userName = "";
		for (int i = 0, n = lines.size(); i < n; i++) {
			String aLine = (String) lines.get(i);
			clientName = "";
			userName = "";
			if (aLine != null && aLine.trim().length() != 0) {
				aLine = aLine.trim().toLowerCase();
				StringTokenizer st = new StringTokenizer(aLine, ";");
				if (st!=null && st.countTokens()>=3) {
					st.nextToken(); //session id, not used
					clientName = (String)st.nextToken();
					userName = (String)st.nextToken();
					// For example, "3;ica-tcp#0;user1" adds ica-tcp#0 to user1's client list. A
					// line with fewer than three fields is skipped.
					if (clientName.toLowerCase().startsWith("ica-") && !clientName.equals("-") &&!userName.equals("-")) {
						sessionNameHash.put(clientName, userName);
						ArrayList sa = (ArrayList)sessionWithUserHash.get(userName);
						if (sa == null) {
							sa = new ArrayList();
						}
						sa.add(clientName);
						sessionWithUserHash.put(userName, sa);
					}
				}
			}
		}
	}

	/**
	 * Returns min plus EgMainAgent.getRandom() times the span, truncated to a long. With num 12,
	 * min is 6 and the span is 12.
	 */
	public long getRandom(int num) {
		double min, max;
		max = 1.5 * num;
		min = 0.5 * num;
		return (long) (min + EgMainAgent.getRandom() * (max - min));
	}

	/**
	 * Builds the test from the command-line arguments and runs a single computeMeasures pass with
	 * an empty hash.
	 */
	public static void main(String[] args) {
		CtxCapPlanTest ctxcp = new CtxCapPlanTest(args);
		Hashtable testInfoHash = new Hashtable();
		ctxcp.computeMeasures(testInfoHash);
	}
}
