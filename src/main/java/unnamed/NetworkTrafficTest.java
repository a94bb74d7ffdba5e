/*
 * Measures packet rates on a host, either by running netstat -e locally or on the target, by
 * summing per-interface counters read through a helper, or by asking a remote-shell reader for
 * per-interface lines on several Unix systems. executeTest picks the path from the agentless,
 * perfmon, link-type and OS flags inherited from EgTest. The netstat and helper paths keep running
 * totals in receivedPkts and sendPkts and turn them into rates against the previous run's totals
 * through computeResults, so one instance must be reused across runs. The Unix paths store the
 * values from the returned lines as they are, apart from the checkValue cap.
 */
package unnamed;

import com.eg.EgLangInfo;
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class NetworkTrafficTest extends EgTest {

	private EgUtilities egutil = null;
	/**
	 * Packet totals summed over all matched lines or interfaces in the current run; executeNetstat
	 * and the helper path reset them to zero before summing.
	 */
	private double receivedPkts, sendPkts;
	/**
	 * Totals from the previous run, used as the baseline by computeResults; zero means there is no
	 * baseline yet, so the next run only records one.
	 */
	private double prevReceivedPkts = 0, prevSendPkts = 0;
	/**
	 * Column positions of the received and sent rates within each result row, matching
	 * numOutputFields = 2.
	 */
	private static int iPktRateIndex = 0, oPktRateIndex = 1;
	private String agentlessCmd = null;
	/**
	 * Remote command runner bound to the NetBIOS name; created on the first perfmon run and kept
	 * for later runs.
	 */
	private XCmdGeneric xcmdG = null;
	private String index;
	Boolean lock;
	static String commandToUse = new String("netstat -e");
	/**
	 * Per-interface counter reader for perfmon mode; set to null whenever its handles are released
	 * or it fails, which forces interface rediscovery on the next run.
	 */
	NetworkTrafficTestHelper helper = null;
	String[] ntkInterfaces = null;
	/**
	 * Remote-shell reader shared by every Unix branch; set back to null when it returns no lines,
	 * so the next run builds a new one.
	 */
	NetworkTrafficGeneric netG = null;
	public boolean isIfconfigCmd = true;

	/**
	 * Standalone runner that repeats executeTest every 20 seconds forever, ignoring any exception
	 * so one bad run doesn't stop the loop.
	 */
	public static void main(String[] args) {

		NetworkTrafficTest nt = new NetworkTrafficTest(args);
		while (true) {
			try {
				nt.executeTest();
				Thread.sleep(20000L);
			} catch (Exception ignore) {
			}
		}

	}

	/**
	 * Takes the target from the value after a -host argument, or else from getHostName, and builds
	 * the default result key with an empty info part. The local command utility is created only
	 * for agent-based runs, since only the local netstat path uses it.
	 */
	public NetworkTrafficTest(String[] args) {

		super(args);

		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-host")) {
				targetHost = args[++i];
			}
		}

		if (targetHost == null)
			targetHost = getHostName();

		numOutputFields = 2;
		index = siteName + siteAndInfoSeparator + infoFieldSeparator;
		if (!meAgentless) {
			egutil = EgUtilities.createInstance();
		}

	}

	@Override
	public boolean executeTest() {
		initTest();

		if (!meAgentless) // Agent-based: run netstat locally
		{
			return executeNetstat(commandToUse, false);

		}

		else {
			if (isPerfmon) {
				checkNbt();
				// Without a NetBIOS name neither the remote runner nor the helper can be built, so
				// the helper is released and the run fails.
				if (nbtName == null) {
					errorMsg = "Failed to get the NETBios name for  "
							+ targetHost;
					logToErrorFile("ERROR", entity, errorMsg);
					removeJNIFromMemory();
					helper = null;
					updateAllResultSets();
					return false;

				}
				if (xcmdG == null)
					xcmdG = new XCmdGeneric(nbtName);

				// A target whose OS is nt skips the helper and uses remote netstat instead (see
				// the else branch below).
				if (!alos.equalsIgnoreCase("nt")) {
					if (helper == null) {
						helper = new NetworkTrafficTestHelper(nbtName, os);
						discCount = 0;
					}
					// Interfaces are rediscovered on the first run after the helper is built and
					// then once every maxDiscCount runs, because discCount wraps back to 0. With
					// maxDiscCount = 5, runs 1, 6 and 11 call getNetworkInterfaces.
					if (discCount >= maxDiscCount) {
						discCount = 0;
					}
					if (discCount == 0) {
						ntkInterfaces = helper.getNetworkInterfaces();
						if (ntkInterfaces == null) {
							// If Interface names not obtained
							// Reinitialize helper and use netstat
							removeJNIFromMemory();
							helper = null;
							agentlessCmd = "netstat -e";
							return executeNetstat(agentlessCmd, true);

						}
					}

					discCount++;

					double[][] ntkInterfaceMeasures = helper
							.getNtkInterfaceMeasures(ntkInterfaces);

					if (ntkInterfaceMeasures == null) {
						// If xcmd fails to get JNI measures, reinitialize
						// to get interace names in next execution

						errorMsg = "NetworkTrafficTest is failed to get the jni values for "
								+ targetHost;
						logToErrorFile("ERROR", entity, errorMsg);
						updateAllResultSets();
						removeJNIFromMemory();
						helper = null;
						return false;
					}
					try {
						// Column 0 of each row is the interface's received count and column 1 its
						// sent count. Rows {100, 40} and {-1, 60} sum to 100 received and 100
						// sent, since the -1 is clamped to 0.
						receivedPkts = sendPkts = 0.0;
						for (int i = 0; i < ntkInterfaceMeasures.length; i++) {
							// Negative values are not taken
							if(ntkInterfaceMeasures[i][0]<0)
							{
								ntkInterfaceMeasures[i][0] = 0;
							}
							if(ntkInterfaceMeasures[i][1]<0)
							{
								ntkInterfaceMeasures[i][1] = 0;
							}
							receivedPkts += ntkInterfaceMeasures[i][0];
							sendPkts += ntkInterfaceMeasures[i][1];
						}

					} catch (NumberFormatException nfe) {

						errorMsg = "NetworkTrafficTest: Number format error for "
								+ targetHost;
						nfe.printStackTrace();
						updateAllResultSets();
						return false;
					}

					// With no baseline (either previous total is zero) the run publishes 0.0 for
					// both rates and only stores the totals. A host whose sent total stays at 0
					// therefore keeps getting 0.0.
					if ((prevReceivedPkts == 0) || (prevSendPkts == 0)) {

						addValueToResultSet(index, iPktRateIndex, 0.0);
						addValueToResultSet(index, oPktRateIndex, 0.0);
						prevReceivedPkts = receivedPkts;
						prevSendPkts = sendPkts;
						updateAllResultSets();
						return true;

					} else {
						computeResults();
						prevReceivedPkts = receivedPkts;
						prevSendPkts = sendPkts;
						updateAllResultSets();
						return true;

					}

				} else {

					agentlessCmd = "netstat -e";
					return executeNetstat(agentlessCmd, true);
				}

			} // -- end of isPerfmon
			else if (!isSSH && !isRexec || !alos.equalsIgnoreCase("solaris")) {
				if (!isSSH && !isRexec || !alos.equalsIgnoreCase("linux")) {
					if (!isSSH && !isRexec || !alos.equalsIgnoreCase("tru64")) {
						if (!isSSH && !isRexec
								|| !alos.equalsIgnoreCase("hpux")) {
							if (isSSH || isRexec)
								if (alos.equalsIgnoreCase("aix")) {
									// -----------------------------------------------------
									// Agentless on AIX
									// -----------------------------------------------------
									if (alpassword.equalsIgnoreCase("none")
											|| aluser.equalsIgnoreCase("NONE")) {
										errorMsg = "NetworkTrafficTest is configured in Agentless and os/aluser can't  be NONE for "
												+ targetHost;
										logToErrorFile("ERROR",
												entity, errorMsg);
										updateAllResultSets();
										return false;
									}
									String linktype = "";
									if (isSSH)
										linktype = "ssh";
									else if (isRexec)
										linktype = "rexec";
									// Built once with the chosen link type and credentials, then
									// reused on later runs.
									if (netG == null) {
										
										netG = new NetworkTrafficGeneric(
												linktype, targetHost, sshPort,
												aluser, alpassword);
									}
									

									// Each returned line holds an interface name, a received value
									// and a sent value separated by #. For example, eth0#12.5#3.0
									// stores 12.5 and 3.0 under a key ending in eth0.
									ArrayList in = netG
											.getActualResultsOnAix(timeSinceLastTest);

									// A null list drops netG so the next run reconnects; the run
									// still counts as successful.
									if (in == null) {
										updateAllResultSets();
										netG = null;
										return true;
									}
									try {
										int size = in.size();
										StringTokenizer st = null;
										for (int i = 0; i < size; i++) {
											String line = (String) in.get(i);

											st = new StringTokenizer(line, "#");
											// A line with one token or fewer ends the loop early;
											// rows already added are kept and published.
											if (st.countTokens() <= 1) {

												updateAllResultSets();
												return true;
											}
											String ifName = st.nextToken();
											double recvpkt = (new Double(
													st.nextToken())).doubleValue();
											double sentpkt = (new Double(
													st.nextToken())).doubleValue();
											// index is overwritten for each interface, so after
											// this loop the shared field holds the last
											// interface's key.
											index = siteName
													+ siteAndInfoSeparator
													+ infoFieldSeparator
													+ ifName;
											addValueToResultSet(index, iPktRateIndex,
													checkValue(recvpkt));
											addValueToResultSet(index, oPktRateIndex,
													checkValue(sentpkt));

										}

									} catch (Exception e) {
										// A parse error prints the trace, publishes the rows added
										// so far and fails the run.
										e.printStackTrace();
										updateAllResultSets();
										return false;
									}

									updateAllResultSets();

								}// END OF AIX
						}
						else {// ----------------------------------------
								// HPUNIX
								// Execution Starts here
								// -----------------------------------------------------------------
							if (alpassword.equalsIgnoreCase("none")
									|| aluser.equalsIgnoreCase("NONE")) {
								errorMsg = "NetworkTrafficTest is configured in Agentless and os/aluser can't  be NONE for "
										+ targetHost;
								logToErrorFile("ERROR", entity,
										errorMsg);
								updateAllResultSets();
								return false;
							}
							String linktype = "";
							if (isSSH) {
								linktype = "ssh";
							} else if (isRexec) {
								linktype = "rexec";
							}
							if (netG == null) {

								netG = new NetworkTrafficGeneric(linktype,
										targetHost, sshPort, aluser, alpassword);
							}

							ArrayList in = netG
									.getActualResultsOnHPUnix(timeSinceLastTest);

							if (in == null) { // netstat command has failed
								updateAllResultSets();
								netG = null;
								return true;
							}
							try {
								int size = in.size();
								StringTokenizer st = null;
								for (int i = 0; i < size; i++) {
									String line = (String) in.get(i);

									st = new StringTokenizer(line, "#");
									// Only an empty line stops the loop here. A line with just a
									// name makes the next nextToken throw, and the catch below
									// handles it.
									if (st.countTokens() <= 0) {

										updateAllResultSets();
										return true;
									}
									String ifName = st.nextToken();
									double recvpkt = (new Double(st.nextToken())).doubleValue();
									double sentpkt = (new Double(st.nextToken())).doubleValue();
									index = siteName + siteAndInfoSeparator
											+ infoFieldSeparator + ifName;

									addValueToResultSet(index, iPktRateIndex, checkValue(recvpkt));
									addValueToResultSet(index, oPktRateIndex, checkValue(sentpkt));
								}
							} catch (Exception e) {
								// The trace is printed and the rows added so far are published;
								// the method still returns true.
								e.printStackTrace();
								updateAllResultSets();
							}

							updateAllResultSets();
						}
					} else { // -------------------------------------
						// Tru64
						// Execution starts
						// here.
						// ---------------------------------------------------------------
						if (alpassword.equalsIgnoreCase("none")
								|| aluser.equalsIgnoreCase("NONE")) {
							errorMsg = "NetworkTrafficTest is configured in Agentless and os/aluser can't  be NONE for "
									+ targetHost;
							logToErrorFile("ERROR", entity,
									errorMsg);
							updateAllResultSets();
							return false;
						}
						String linktype = "";
						if (isSSH) {
							linktype = "ssh";
						} else if (isRexec) {
							linktype = "rexec";
						}
						if (netG == null) {

							netG = new NetworkTrafficGeneric(linktype,
									targetHost, sshPort, aluser, alpassword);
						}

						ArrayList in = netG
								.getActualResultsOnTru64(timeSinceLastTest);

						if (in == null) {
							updateAllResultSets();
							netG = null;
							return true;
						}
						try {
							int size = in.size();
							StringTokenizer st = null;
							System.out.println("OUT is " + in);
							for (int i = 0; i < size; i++) {
								String line = (String) in.get(i);
								st = new StringTokenizer(line, "#");
								if (st.countTokens() <= 0) {
									updateAllResultSets();
									return true;
								}
								String ifName = st.nextToken();
								double recvpkt = (new Double(st.nextToken())).doubleValue();
								double sentpkt = (new Double(st.nextToken())).doubleValue();
								index = siteName + siteAndInfoSeparator + infoFieldSeparator + ifName;
								addValueToResultSet(index, iPktRateIndex, checkValue(recvpkt));
								addValueToResultSet(index, oPktRateIndex, checkValue(sentpkt));
							}
						} catch (Exception e) {
							e.printStackTrace();
							updateAllResultSets();
						}
						updateAllResultSets();
					}
				} else { // -----------------------------------------
					// LINUX
					// Execution starts
					// here
					// ---------------------------------------------------------------------
					if (alpassword.equalsIgnoreCase("none")
							|| aluser.equalsIgnoreCase("NONE")) {
						errorMsg = "NetworkTrafficTest is configured in Agentless and os/aluser can't  be NONE for "
								+ targetHost;
						logToErrorFile("ERROR", entity, errorMsg);
						updateAllResultSets();
						return false;
					}
					String linktype = "";
					if (isSSH) {
						linktype = "ssh";
					} else if (isRexec) {
						linktype = "rexec";
					}
					if (netG == null) {

						netG = new NetworkTrafficGeneric(linktype, targetHost,
								sshPort, aluser, alpassword);
					}

					// The Linux reader also receives this test instance, unlike the other OS
					// readers.
					ArrayList in = netG
							.getActualResultsOnLinux(timeSinceLastTest, this);

					if (in == null) {
						updateAllResultSets();
						netG = null;
						return true;
					}
					try {
						int size = in.size();
						StringTokenizer st = null;
						for (int i = 0; i < size; i++) {

							String line = (String) in.get(i);

							st = new StringTokenizer(line, "#");
							if (st.countTokens() <= 0) {

								updateAllResultSets();
								return true;
							}
							String ifName = st.nextToken();
							double recvpkt = (new Double(st.nextToken())).doubleValue();
							double sentpkt = (new Double(st.nextToken())).doubleValue();
							index = siteName + siteAndInfoSeparator + infoFieldSeparator + ifName;
							addValueToResultSet(index, iPktRateIndex, checkValue(recvpkt));
							addValueToResultSet(index, oPktRateIndex, checkValue(sentpkt));

						}

					} catch (Exception e) {
						e.printStackTrace();
						updateAllResultSets();
					}

					updateAllResultSets();
				}
			} else { // -----------------------------------------
				// Solaris
				// Execution starts
				// here
				// ---------------------------------------------------------------------

				if (alpassword.equalsIgnoreCase("none")
						|| aluser.equalsIgnoreCase("NONE")) {
					errorMsg = "NetworkTrafficTest is configured in Agentless and os/aluser can't  be NONE for "
							+ targetHost;
					logToErrorFile("ERROR", entity, errorMsg);
					updateAllResultSets();
					return false;
				}

				String linktype = "";
				if (isSSH) {
					linktype = "ssh";
				} else if (isRexec) {
					linktype = "rexec";
				}
				if (netG == null) {

					netG = new NetworkTrafficGeneric(linktype, targetHost,
							sshPort, aluser, alpassword);
				}

				ArrayList in = netG.getActualResultsOnSolaris(timeSinceLastTest);

				if (in == null) {
					updateAllResultSets();
					netG = null;
					return true;
				}
				try {
					int size = in.size();
					StringTokenizer st = null;
					for (int i = 0; i < size; i++) {

						String line = (String) in.get(i);
						
						st = new StringTokenizer(line, "#");
						if (st.countTokens() <= 0) {

							updateAllResultSets();
							return true;
						}
						String ifName = st.nextToken();
						double recvpkt = (new Double(st.nextToken())).doubleValue();
						double sentpkt = (new Double(st.nextToken())).doubleValue();
						
						index = siteName + siteAndInfoSeparator	+ infoFieldSeparator + ifName;						
						addValueToResultSet(index, iPktRateIndex, checkValue(recvpkt));
						addValueToResultSet(index, oPktRateIndex, checkValue(sentpkt));
						
					}

				} catch (Exception e) {
					e.printStackTrace();
					updateAllResultSets();
				}

				updateAllResultSets();
			}
		}

		// Reached after the Unix blocks finish, and by agentless runs that matched no block.
		return true;
	}

	/**
	 * Runs netstat -e either locally through EgUtilities or on the target through xcmdG, and sums
	 * the counts from lines that match the search tags. It then publishes 0.0 on the first sample,
	 * or rates from computeResults. The result must hold at least two entries, the first being the
	 * list of output lines.
	 */
	private boolean executeNetstat(String cmd, boolean isRemote) {
		ArrayList out = null;
		sendPkts = 0.0;
		receivedPkts = 0.0;
		if (!isRemote)
			out = egutil.getExecOutputLines(cmd);
		else
			out = xcmdG.executeRemoteCommand(cmd);

		if (out == null || out.size() < 2) {
			errorMsg = new String("Failed to run " + cmd);
			updateAllResultSets();
			return false;
		}

		ArrayList lines = (ArrayList) out.get(0);

		String line = null;
		String tag = null;

		// With no output lines the run publishes and reports success without touching the
		// baseline.
		if (lines == null || lines.size() <= 0) {
			updateAllResultSets();
			return true;
		}

		int numOfLines = lines.size();

		// EgLangInfo supplies comma-separated search strings for the unicast and non-unicast rows.
		// Both sets of tags are merged, so both rows add into the same received and sent totals.
		String recvPkts = EgLangInfo.getAgentCommandSearch("netstat -e",
				"Unicast packets");
		String sentPkts = EgLangInfo.getAgentCommandSearch("netstat -e",
				"Non-unicast packets");

		ArrayList tagsList = getTokensList(recvPkts);
		tagsList.addAll(getTokensList(sentPkts));
		int numOfTags = tagsList.size();

		for (int j = 0; j < numOfLines; j++) {
			line = (String) lines.get(j);

			for (int i = 0; i < numOfTags; i++) {

				tag = (String) tagsList.get(i);

				if (line.startsWith(tag) || (line.indexOf(tag) >= 0)) {

					// The last two tokens hold the received and sent counts
					StringTokenizer st = new StringTokenizer(line);

					// Only the last two tokens are kept. 'Unicast packets 1200 800' has 4 tokens,
					// so 2 are skipped, giving 1200 received and 800 sent.
					int tokensTooss = st.countTokens() - 2;
					for (int k = 0; k < tokensTooss; k++) {
						st.nextToken();
					}
					String recvData = st.nextToken();
					String transData = st.nextToken();

					try {

						receivedPkts += Double.parseDouble(recvData);
						sendPkts += Double.parseDouble(transData);

					} catch (NumberFormatException nfe) {
						System.out.println("Number format error");
						nfe.printStackTrace();
					}

				}

			}

		}

		// The same first-sample rule as the helper path applies: if either baseline is zero, only
		// the totals are stored.
		if ((prevReceivedPkts == 0) || (prevSendPkts == 0)) {
			addValueToResultSet(index, iPktRateIndex, 0.0);
			addValueToResultSet(index, oPktRateIndex, 0.0);
			prevReceivedPkts = receivedPkts;
			prevSendPkts = sendPkts;
			updateAllResultSets();
			return true;
		}

		computeResults();

		prevReceivedPkts = receivedPkts;
		prevSendPkts = sendPkts;
		updateAllResultSets();
		return true;
	}

	/**
	 * Splits on commas, trims each piece and drops empty ones, so ' A , ,B' yields [A, B]. A null
	 * string makes the StringTokenizer constructor throw; that is caught, and the list comes back
	 * empty.
	 */
	private ArrayList getTokensList(String tokenizerString) {
		ArrayList tokenList = new ArrayList();

		try {
			StringTokenizer st = new StringTokenizer(tokenizerString, ",");
			int count = st.countTokens();
			for (int i = 0; i < count; i++) {

				String tokenValue = st.nextToken();
				if (tokenValue == null || tokenValue.trim().length() <= 0)
					continue;

				tokenList.add(tokenValue.trim());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return tokenList;
	}

	@Override
	public void stopTest() {
		removeJNIFromMemory();
	}

	/**
	 * Only perfmon mode owns a helper. Its handles are released and the field is cleared, so the
	 * next executeTest builds a fresh helper and rediscovers interfaces.
	 */
	public void removeJNIFromMemory() {
		if (this.isPerfmon) {
			if (helper != null)
				helper.removeHandles();
			helper = null;
		}
	}

	/**
	 * Rate is (current - previous) / timeSinceLastTest, so going from 1000 to 1600 packets over 60
	 * gives 10.0. A negative interval, or a drop in the total such as a counter reset, gives -5.0
	 * instead. A zero interval with a positive change divides to infinity, which checkValue turns
	 * into -5.0. Callers store the new baseline only after this call, so the order matters.
	 */
	void computeResults() {
		double recvPktsDelta = (receivedPkts - prevReceivedPkts);
		double sendPktsDelta = (sendPkts - prevSendPkts);

		double receivedRate = 0;
		if((timeSinceLastTest <0) || (recvPktsDelta < 0))
			receivedRate = -5.0;
		else
			receivedRate = recvPktsDelta / timeSinceLastTest;

		double sendRate = 0;
		if((timeSinceLastTest <0) || (sendPktsDelta < 0))
			sendRate = -5.0;
		else
			sendRate = sendPktsDelta / timeSinceLastTest;

		addValueToResultSet(index, iPktRateIndex, checkValue(receivedRate));
		addValueToResultSet(index, oPktRateIndex, checkValue(sendRate));

	}
	/**
	 * Any value above 999999999999999.0, infinity included, becomes -5.0, the same marker used for
	 * rates that can't be computed.
	 */
	private double checkValue(double value)
	{
		if(value > 999999999999999.0){
			 			
			value = -5.0;
		}
		return value;
	}

}
