package unnamed;

import com.egurkha.util.EgJNIUtil;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This class provides the MSMQ counters like Total Messages in all queues,Incoming Messages/sec,Outgoing Messages/sec
 * Sessions,Total Messages in all queues
 *
 */
class MsmqTest extends GenericTest {
	public static String obj = "MSMQ Service";
	/**
	 * The index of each counter fixes its position in counterValues, which the measures below read
	 * by number.
	 */
	public static String[] counters = { "Incoming Messages/sec", "Outgoing Messages/sec", "Sessions",
	   "Total Messages in all queues", "IP Sessions", "Incoming Multicast Sessions",
	   "MSMQ Incoming Messages", "MSMQ Outgoing Messages", "Outgoing HTTP Sessions",
	   "Outgoing Multicast Sessions", "Total bytes in all queues"
	};
	private double lastMessagesCount = -1;
	private double prevMsmqInMessages = -5;
	private double prevMsmqOutMessages = -5;
	private EgJNIUtil util = null;

	public MsmqTest(String[] args) {
		super(args);
		// Set the number of measures this test sends
		setMeasureCount(measureCount);
		isNewDynamicInfoTest = true;
	}

	@Override
	public void computeMeasures(Hashtable resultset) {
		// if not agent less,run the egurkha nt perfmon collector and collect the
		// counter values
		double[] counterValues = null;
		if (!meAgentless) {
			if (util == null) {
				util = new EgJNIUtil();
			}
			counterValues = util.getCounterValue(obj, counters);
		} else if (isPerfmon) {
			checkNbt();
			if (nbtName == null) {
				errorMsg = "Failed to get the NETBios name for  " + targetHost;
				setErrorMessage(errorMsg);
				stopTest();
				return;
			}

			if (util == null) {
				EgJNIUtil.isHostAvailable(nbtName);
				util = new EgJNIUtil();
			}
			counterValues = util.getCounterValue(obj, counters, nbtName, "perfmon");
		}
		// if counter values are null, then remote may be not availble,stop the
		// test, next iteration onwards we try to get counter values again
		if ((counterValues == null) || (counterValues.length < counters.length))

		{
			lastMessagesCount = -1;
			stopTest();
			return;
		}
		ArrayList valuesList = new ArrayList();
		for (int j = 0; j < counterValues.length; j++) {
			// Negative counter values are reported as -5.
			counterValues[j] = (counterValues[j] < 0) ? -5 : counterValues[j];
		}
		valuesList.add(new Double(counterValues[0]));
		valuesList.add(new Double(counterValues[1]));
		valuesList.add(new Double(counterValues[2]));
		// The fourth measure is always 0.
		valuesList.add(new Double(0));
		valuesList.add(new Double(counterValues[3]));
		double queuecountpermin = -1;
		// The change in queued messages is divided by timeSinceLastTest. For example, 500 now
		// against 200 before with 5 gives 60. The first run and any negative result report 0.
		if (counterValues[3] >= 0.0 && timeSinceLastTest > 0.0 && lastMessagesCount >= 0.0) {
			queuecountpermin = (counterValues[3] - lastMessagesCount) / timeSinceLastTest;
		}
		if (queuecountpermin < 0)
			queuecountpermin = 0;
		if (counterValues[3] >= 0) {
			lastMessagesCount = counterValues[3];
		} else
			lastMessagesCount = -1;
		valuesList.add(new Double(queuecountpermin));
		// The extra counters are sent only when more than six measures are configured. Only then
		// are the in and out baselines updated.
		if (measureCount > 6) {
			valuesList.add(new Double(counterValues[4]));
			valuesList.add(new Double(counterValues[5]));
			double msmqInMessages = counterValues[6];
			double inMessagesPersec = -5;
			// The difference since the last run divided by timeSinceLastTest. It is -5 until a
			// baseline exists.
			if (!((prevMsmqInMessages < 0) || (timeSinceLastTest <= 0))) {
				inMessagesPersec = (msmqInMessages - prevMsmqInMessages) / timeSinceLastTest;
			}
			valuesList.add(new Double(inMessagesPersec));
			double msmqOutMessages = counterValues[7];
			double outMessagesPersec = -5;
			if (!((prevMsmqOutMessages < 0) || (timeSinceLastTest <= 0))) {
				outMessagesPersec = (msmqOutMessages - prevMsmqOutMessages) / timeSinceLastTest;
			}
			valuesList.add(new Double(outMessagesPersec));
			// Outgoing HTTP Sessions
			valuesList.add(new Double(counterValues[8]));
			// Outgoing Multicast Sessions
			valuesList.add(new Double(counterValues[9]));
			// Total bytes in all queues, converted to KB
			double queuetotalsize = counterValues[10];
			// Bytes are converted to KB, so 2048 gives 2. Zero and -5 pass through unchanged.
			if (queuetotalsize > 0) {
				valuesList.add(new Double(queuetotalsize / 1024.0));
			} else {
				valuesList.add(new Double(queuetotalsize));
			}
			prevMsmqInMessages = msmqInMessages;
			prevMsmqOutMessages = msmqOutMessages;
		}
		addNewMeasure(valuesList);
	}

	@Override
	public void stopTest() {
		if(util != null){
			util.stop();
		}
		util = null;

		// The baselines are reset so the first delta after a restart is -5.
		prevMsmqInMessages = -5;
		prevMsmqOutMessages = -5;
	}
}
