/*
 * Runs repadmin's replication summary sorted by delta and parses its Source DSA and Destination
 * DSA sections into one measure row per section and DC. The command runs locally, or on the remote
 * host through XCmdGeneric for agentless perfmon targets. Each row holds three doubles: the
 * failure count, the number after the slash, and the next column. A value of -5.0 means the text
 * was missing or not numeric. A text copy of each parsed row is kept in ddHash under the same key,
 * and freeTest empties it between runs.
 */
package unnamed;

import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * <p>Title: ADRepHealthTest</p>
 */
public class ADRepHealthTest extends GenericTest
{
	/**
	 * Holds the last command issued; both paths set the same repadmin command.
	 */
	private String cmd = "";
	
	/**
	 * Maps "tag:dcName" to a one-element list holding the rebuilt row text; a repeated key
	 * replaces the earlier entry.
	 */
	public Hashtable ddHash = new Hashtable();
	
	public static void main(String[] args)
	{
		ADRepHealthTest adTest = new ADRepHealthTest(args);
		adTest.computeMeasures(new Hashtable());
	}

	/**
	 * <p>Class constructor</p>
	 */
	public ADRepHealthTest(String[] args)
	{
		super(args);
		// Three measures, matching the three values added per row in computeMeasures.
		setMeasureCount(3);
		isNewDynamicInfoTest = true;
	}
	
	/**
	 * Expects getExecOutputLines to return [outputLines, errorLines]; error lines are only
	 * printed, and the output is still returned. Any other shape, or an exception, yields null.
	 */
	private ArrayList runCommandForAgentBase(String command) {
		ArrayList p = null;
		try {
			ArrayList errorArrayList = null;
			//run command
			ArrayList outputArrList = EgUtilities.createInstance().getExecOutputLines(command);
			if (outputArrList != null && outputArrList.size() == 2) {
				p = (ArrayList) outputArrList.get(0);
				errorArrayList = (ArrayList) outputArrList.get(1);
				if(errorArrayList != null && errorArrayList.size() > 0) {
					String errStr = errorArrayList.toString();
					System.out.println("Error Message [ADRepHealthTest] " + reportingName + " Could not Run " + command + " Command :" + errStr );
				}
			}
		} catch(Exception e) {
			return null;
		}
		return p;
	}
	
	@Override
	public void computeMeasures(Hashtable rawIdataHash)
	{
		// -5.0 is the value left in a measure when its text is missing or not a number.
		double numberFailures = -5.0;

		double percentFailures = -5.0;

		double timeSinceLastSuccess = -5.0;

		ArrayList p = new ArrayList();

		if (meAgentless == false)
		{
			cmd = "Repadmin /replsum /bysrc /bydest /sort:delta";
			p = runCommandForAgentBase(cmd);
		}
		else
		{
			// Agentless runs need perfmon and a name from checkNbt() in nbtName; without perfmon,
			// p stays empty and the method returns with no measures.
			if (isPerfmon)
			{
				checkNbt();
				if (nbtName == null || nbtName.length() == 0) {
					System.out.println("[ADRepHealthTest] Failed to get NbtName for : " + targetHost);
					stopTest();
					return;
				}
				cmd = "Repadmin /replsum /bysrc /bydest /sort:delta";
				p = runCommandForAgentLess(cmd);
			}
		}

		if (p == null || p.size() == 0) {
			return;
		}

		String line = "";
		String ddLine ="";
		String ddKey = "";
		ArrayList list = null;
		
		ArrayList taggedLines = new ArrayList();
		
		String sectionTag = "";

		StringTokenizer rowTokens = null;
		int size;
		String token;
		if (p != null)
		{
			int count = p.size();
			for (int i = 0; i < count; i++)
			{
				line = (String) p.get(i);
				if (line == null || line.length() == 0) {
					continue;
				}
				line = line.trim();
				// Header lines set the current section and are not kept themselves. The
				// operational-errors header ends tagging, so the lines after it are ignored until
				// the next header.
				if (line.startsWith("Source DSA"))
				{
					sectionTag = "SourceDSA";
				}
				else if (line.startsWith("Destination DSA"))
				{
					sectionTag = "DestinationDSA";
				}
				// lines after a header are tagged with that header
				else if (line.startsWith("Experienced the following operational errors"))
				{
					sectionTag = "";
				}
				else if (sectionTag != null && sectionTag.length() > 0)
				{
					// Example: a line "DC1 10m 3/50 6" in the source section becomes "SourceDSA
					// DC1 10m 3/50 6".
					taggedLines.add(sectionTag+ " " +line);
				}
			}
			if (taggedLines != null && taggedLines.size() != 0) {
				int sizeNew = taggedLines.size();

				String tag = " ";
				String dcName = " ";
				String largestDelta = " ";
				String failsTotal = " ";
				String percentText = " ";
				String remainData = "";

				for (int i = 0; i < sizeNew; i++) {
					String xline = (String)taggedLines.get(i);
					if (xline == null || xline.length() == 0)
						continue;
					xline = xline.trim();

					rowTokens = new StringTokenizer(xline, " ");
					size = rowTokens.countTokens();
					// A row needs the tag plus at least four columns: DC name, largest delta,
					// failures and one more.
					if (size > 4) {
						// Reset per row so values from the previous row never carry over.
						numberFailures = percentFailures = timeSinceLastSuccess = -5.0;
						token = rowTokens.nextToken().trim();
						if (token == null || token.length() == 0)
							continue;
						tag = token;
						token = rowTokens.nextToken().trim();
						if (token == null || token.length() == 0)
							continue;
						dcName = token;
						// Including the tag keeps a DC's source row and destination row apart.
						ddKey = tag +":"+dcName;
						token = rowTokens.nextToken().trim();
						if (token == null || token.length() == 0)
							continue;
						largestDelta = token;

						token = rowTokens.nextToken().trim();
						if (token == null || token.length() == 0)
							continue;

						failsTotal = token;

						// "3/50" splits into 3 for numberFailures and 50 for percentFailures; a
						// slash at position 0 does not split.
						if (failsTotal != null
								&& failsTotal.indexOf("/") > 0) {
							token = failsTotal.substring(0,
									failsTotal.indexOf("/"));			
							if(token != null && token.length() > 0) {
								numberFailures = getDoublevalue(token);
							}

							token = failsTotal.substring(failsTotal.indexOf("/") + 1);
							if(token != null && token.length() > 0) {
								percentFailures = getDoublevalue(token);
							}
						} else if (size >= 7) {
							token = rowTokens.nextToken().trim();
							if (token.equals("/")) {
								String firstPart = failsTotal;
								token = rowTokens.nextToken().trim();
								failsTotal = failsTotal + "" + "/"+ "" + token;
								if(VmConstants.isDebugEnabled()) {
									System.out.println(reportingName + " [ADRepHealthTest] combined string is  " + failsTotal);
								}
								if(firstPart != null && firstPart.length() > 0) {
									numberFailures = getDoublevalue(firstPart);
								}
								if(token != null && token.length() > 0) {
									percentFailures = getDoublevalue(token);
								}
							}
						}
						// The column after the failures gives timeSinceLastSuccess, so "SourceDSA
						// DC1 10m 3/50 6" yields 3, 50 and 6.
						token = rowTokens.nextToken().trim();

						percentText = token + "";
						if(percentText != null && percentText.length() > 0) {
							timeSinceLastSuccess = getDoublevalue(percentText);
						}

						remainData = "";
						// Only one further token is kept as remainData; any later tokens are
						// dropped.
						if (rowTokens.hasMoreTokens()) {
							token = rowTokens.nextToken().trim();
							remainData = token;
						}
						// The tag appears twice: alone, and inside ddKey.
						ddLine = tag + " " + ddKey + " " + largestDelta + " "+ failsTotal + " " + percentText + " " + remainData;
						if(VmConstants.isDebugEnabled()) {
							System.out.println(reportingName + " [ADRepHealthTest] ddline : " + ddLine);
						}

						ArrayList vList = new ArrayList();
						vList.add(new Double(numberFailures));				// measure[0] - numberFailures
						vList.add(new Double(percentFailures));			// measure[1] - percentFailures
						vList.add(new Double(timeSinceLastSuccess));		// measure[2] - timeSinceLastSuccess

						addNewMeasure(ddKey, vList);

						list = new ArrayList();
						list.add(ddLine);
						ddHash.put(ddKey, list);
					}
				}
			}
		}
	}	

	/**
	 * Uses the same [output, errors] shape as the local path, but any error line discards the
	 * output and returns null. An exception is printed rather than rethrown.
	 */
	private ArrayList runCommandForAgentLess(String command) {
		ArrayList p1 = null;
		try {
			if(command != null && command.length() > 0) {
				p1 = new XCmdGeneric(nbtName).executeRemoteCommand(command);
				if (p1 != null && p1.size() == 2) {
					ArrayList p1_tmp = (ArrayList) p1.get(0);
					ArrayList errorArrayList = (ArrayList) p1.get(1);
					if(errorArrayList != null && errorArrayList.size() > 0) {
						p1 = null;
						String errStr = errorArrayList.toString();
						System.out.println("Error Message [ADRepHealthTest] " + reportingName + " Could not Run " + command + " Command :" + errStr);
					} else {
						p1 = p1_tmp;
					}
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return p1;
	}
	
	/**
	 * Parses the trimmed text; null, empty or non-numeric input gives -5.0, so "(5)" or "10m:00s"
	 * reads as -5.0.
	 */
	private double getDoublevalue(String s)
	{
		double value = -5.0;
		if(s!=null && s.length()>0) {
			try {
				Double dblValue = Double.valueOf(s.trim());
				if(dblValue != null) {
					value = dblValue.doubleValue();
				}
			} catch (NumberFormatException exp) {
				value = -5.0;
				exp.printStackTrace();
			}
		}
		return value;
	}

	@Override
	public void freeTest()
	{
		// Swaps in a fresh table, so rows from the last run are dropped.
		ddHash = new Hashtable();
	}
}
