/*
 * Polls a fixed set of SNMP OIDs on each run and turns seven cumulative byte and packet counters
 * into differences against the values kept from the previous run. It then derives a total byte
 * difference and two accept percentages, and passes thirteen values to addNewMeasure in a fixed
 * order. getMeasure fetches each raw value, getDiff turns a current and previous pair into a
 * difference, and the prev* fields carry the counters from one computeMeasures call to the next.
 * Any negative value, normally -5.0, marks a measure as unavailable.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The CpVsxTrafficTest test is for getting the Check Point VSX
 * traffic measures from the SNMP MIB.
 */

class CpVsxTrafficTest extends EgSnmpGenericTest {
	/**
	 * Starting at -5.0 makes getDiff return -5.0 for every difference on the first run. The fields
	 * are overwritten only after a run has reported its measures.
	 */
	private double prevAcceptedBytes = -5.0;
	private double prevDroppedBytes = -5.0;
	private double prevRejectedBytes = -5.0;
    private double prevPacketsProcessed = -5.0;
    private double prevDroppedPackets = -5.0;
    private double prevAcceptedPackets = -5.0;
    private double prevRejectedPackets = -5.0;


    public CpVsxTrafficTest(String[] params) {
        super(params);
        // Thirteen is the number of values that computeMeasures adds to its list.
        setMeasureCount(13);
        snmpPortNo = getValueForParam("snmpPort");
        snmpVersion = getValueForParam("snmpVersion");
        community =  getValueForParam("snmpCommunity");
        isNewDynamicInfoTest = true;
    }
    public void computeMeasures(Hashtable h) {
        try {
            String baseOID = ".1.3.6.1.4.1.2620.1.16.22.2.1.3";
            double vsID = getMeasure(baseOID);

            String vsxPoints = ".1.3.6.1.4.1.2620.1.16.23.1.1.2";
            double numberVsxPoints = getMeasure(vsxPoints);

            String vsxModules = ".1.3.6.1.4.1.2620.1.16.23.1.1.3";
            double numberVsxModules = getMeasure(vsxModules);



            String acceptedBytesOID = ".1.3.6.1.4.1.2620.1.16.23.1.1.9";
			double acceptedBytes = getMeasure(acceptedBytesOID);

            String droppedBytesOID = ".1.3.6.1.4.1.2620.1.16.23.1.1.10";
			double droppedBytes = getMeasure(droppedBytesOID);

            String rejectedBytestOID = ".1.3.6.1.4.1.2620.1.16.23.1.1.11";
			double rejectedBytes = getMeasure(rejectedBytestOID);

            String packetsProcessedOID = ".1.3.6.1.4.1.2620.1.16.23.1.1.5";
            double packetsProcessed = getMeasure(packetsProcessedOID);

            String droppedPacketsOID= ".1.3.6.1.4.1.2620.1.16.23.1.1.6";
            double droppedPackets = getMeasure(droppedPacketsOID);

            String acceptedPacketsOID= ".1.3.6.1.4.1.2620.1.16.23.1.1.7";
            double acceptedPackets = getMeasure(acceptedPacketsOID);

            String rejectedPacketsOID= ".1.3.6.1.4.1.2620.1.16.23.1.1.8";
            double rejectedPackets = getMeasure(rejectedPacketsOID);



            // Byte differences are divided by 1024*1024, so a rise of 3145728 bytes is reported as
            // 3.0. Packet differences are left as plain counts.
            double bytesPerSecondAccepted = getDiff(acceptedBytes,prevAcceptedBytes,true);
			double bytesPerSecondDropped = getDiff(droppedBytes,prevDroppedBytes,true);
			double bytesPerSecondRejected = getDiff(rejectedBytes,prevRejectedBytes,true);
            double packetsPerSecondProcessed = getDiff(packetsProcessed,prevPacketsProcessed,false);
            double packetsPerSecondDropped = getDiff(droppedPackets,prevDroppedPackets,false);
            double packetsPerSecondAccepted = getDiff(acceptedPackets,prevAcceptedPackets,false);
            double packetsPerSecondRejected = getDiff(rejectedPackets,prevRejectedPackets,false);
			double bytesPerSecondTotal = -5.0;
			double bytesPerSecondAcceptedPercent = -5.0;
			double packetsPerSecondPercent = -5.0;

            // The total is set only when all three byte differences are valid; otherwise it stays
            // -5.0 and the accepted percent stays unset too.
            if (bytesPerSecondDropped >= 0.0 && bytesPerSecondAccepted >= 0.0 && bytesPerSecondRejected >= 0.0) {
				bytesPerSecondTotal = (bytesPerSecondDropped + bytesPerSecondAccepted + bytesPerSecondRejected);
			}
			// For example, accepted 3, dropped 1 and rejected 0 give a total of 4 and an accepted
			// percent of 75.
			if (bytesPerSecondTotal > 0.0) {
				bytesPerSecondAcceptedPercent = (bytesPerSecondAccepted/bytesPerSecondTotal)*100.0;
			}

            // This is accepted packets over processed packets, so 50 of 200 gives 25. A zero or
            // missing processed count leaves -5.0.
            if (packetsPerSecondProcessed > 0.0) {
            packetsPerSecondPercent  = (packetsPerSecondAccepted/packetsPerSecondProcessed)*100.0;
            }
			// Folds any negative result, such as one from a -5.0 accepted value, back into the
			// single unavailable marker.
			if (bytesPerSecondAcceptedPercent < 0.0) {
				bytesPerSecondAcceptedPercent = -5.0;
			}
            if (packetsPerSecondPercent < 0.0) {
                packetsPerSecondPercent = -5.0;
            }

            // The order of the adds fixes the position of each measure in the report.
            ArrayList list = new ArrayList();
            list.add(new Double(vsID));
            list.add(new Double(numberVsxPoints));
            list.add(new Double(numberVsxModules));
			list.add(new Double(bytesPerSecondTotal));
			list.add(new Double(bytesPerSecondAccepted));
			list.add(new Double(bytesPerSecondDropped));
			list.add(new Double(bytesPerSecondRejected));
			list.add(new Double(bytesPerSecondAcceptedPercent));
			list.add(new Double(packetsPerSecondProcessed));
			list.add(new Double(packetsPerSecondAccepted));
			list.add(new Double(packetsPerSecondDropped));
			list.add(new Double(packetsPerSecondRejected));
			list.add(new Double(packetsPerSecondPercent));
            System.out.println("CpVsxTrafficTest Measures::" + list);
            addNewMeasure(list);
			// Previous counters are replaced only after a run completes. If an exception skips
			// this block, the next difference spans more than one run.
			prevAcceptedBytes = acceptedBytes;
			prevDroppedBytes = droppedBytes;
			prevRejectedBytes = rejectedBytes;
			prevPacketsProcessed = packetsProcessed;
			prevAcceptedPackets = acceptedPackets;
			prevDroppedPackets = droppedPackets;
			prevRejectedPackets = rejectedPackets;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
	/**
	 * Returns -5.0 if either input is negative. It also returns -5.0 when the counter went down,
	 * so a counter reset produces no value instead of a negative rate.
	 */
	public double getDiff (double currVal, double prevVal, boolean isBytes) {
		double diff = -5.0;

		if (currVal >= 0.0 && prevVal>= 0.0) {
			diff = (currVal - prevVal);
			if (isBytes) {
				diff = diff/(1024.0*1024.0);
			}
			if (diff < 0.0) {
				diff = -5.0;
			}
		}
		return diff;
	}

    /**
     * Runs the SNMP query and parses every returned rhs entry, keeping the last one that parses as
     * a double. Entries that fail to parse are skipped, and the result is -5.0 if the query fails
     * or nothing parses.
     */
    public double getMeasure(String oid) {
        double returnVal = -5.0;
        boolean returnCode = runSnmpCmdForOid(oid);
        String tmpVal = "";
        if (returnCode) {
            for (int i = 0; i < lhs.length; i++) {
                tmpVal = rhs[i];
                try {
                    returnVal = Double.parseDouble(tmpVal);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
		return returnVal;
	}

}
