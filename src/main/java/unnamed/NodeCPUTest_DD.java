/*
 * Builds and uploads per-worker CPU rows taken from a NodeCPUTest. Each method casts the passed
 * test to NodeCPUTest, adds fieldSep-joined lines with addLine and then calls uploadResults with
 * the remaining arguments, so rows must be added before the upload in the same call. Errors,
 * including a test of another type, are caught and logged through the NODELOGGER logger.
 */
package unnamed;

import com.eg.apm.NodeInfra;
import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NodeCPUTest_DD extends EgTest_DD {
	protected static final Logger logger = LoggerFactory
			.getLogger("NODELOGGER");
	public String prefix = "[NodeCPUTest_DD]";

	public NodeCPUTest_DD(String name) {
		super(name);

		logger.warn(prefix + " is started");
	}

	/**
	 * Acts only when info is +Workers, in any case. For each worker with CPU data it adds
	 * workerId, user %, system %, user time, system time and a trailing -5.0. It then clears that
	 * worker's CPU usage so a later call doesn't resend the same sample. The upload runs whenever
	 * the worker map is non-null, even if no worker had data.
	 */
	public void Number_Of_Workers_dd(String methodName,
			String measureName, String targetHost, String reportingName,
			String portNo, String siteName, String info,
			String msmtHost, String msmtTime, String state, EgTest egTest) {

		logger.trace(
				"{} methodName={} \t measureName={} \t targetHost={}  \t reportingName={} \t  portNo={}\t siteName={} \t info={}  \t msmtHost={}  \t msmtTime={}  \t state={}  \t ",
				prefix, methodName, measureName, targetHost,
				reportingName, portNo, siteName, info,
				msmtHost, msmtTime, state);

		try {

			if (!info.equalsIgnoreCase("+Workers")) {

				return;
			}
			HashMap workersDetails = ((NodeCPUTest) egTest).getWorkers();
			if (workersDetails != null) {

				Iterator<Map.Entry<String, NodeInfra>> itr = workersDetails
						.entrySet().iterator();
				while (itr.hasNext()) {

					Map.Entry<String, NodeInfra> entry = itr.next();
					String workerId = entry.getKey();
					NodeInfra nodeInfra = entry.getValue();
					if (nodeInfra.getCpuUsage() != null) {
						addLine(workerId
								+ fieldSep
								+ nodeInfra.getCpuUsage().getUserPct()
								+ fieldSep
								+ nodeInfra.getCpuUsage().getSystemPct()
								+ fieldSep
								+ nodeInfra.getCpuUsage().getUserTime()
								+ fieldSep
								+ nodeInfra.getCpuUsage().getSystemTime()
								+ fieldSep + "-5.0");

						logger.debug("{} Addline info: {} {} {} {} {} {} {} {} {} {}",
								new Object[] { prefix, workerId, fieldSep,
										Double.valueOf(nodeInfra.getCpuUsage().getUserPct()),
										fieldSep,
										Double.valueOf(nodeInfra.getCpuUsage().getSystemPct()),
										fieldSep,
										Double.valueOf(nodeInfra.getCpuUsage().getUserTime()),
										fieldSep,
										Double.valueOf(nodeInfra.getCpuUsage().getSystemTime()),
										fieldSep });
						nodeInfra.setCpuUsage(null);

					}
				}
				boolean status = uploadResults(methodName,
						measureName, reportingName, portNo, siteName,
						info, msmtHost, msmtTime, state);
				logger.debug(prefix + " while upload results status :" + status);
			} else {
				logger.debug("{} data is not available", prefix);
			}

		} catch (Exception e) {
			logger.error("{} [Number_Of_Workers_dd] while upload results {}",
					prefix, e);
		}

	}

	/**
	 * Adds one row per CPU dump file entry: five -5.0 placeholders followed by the entry's text.
	 * Unlike the workers method, info is not checked, and the upload runs even when the list is
	 * null or empty.
	 */
	public void User_CPU_dd(String methodName, String measureName,
			String targetHost, String reportingName, String portNo,
			String siteName, String info, String msmtHost,
			String msmtTime, String state, EgTest egTest) {

		logger.trace(
				"{} methodName={} \t measureName={} \t targetHost={}  \t reportingName={} \t  portNo={}\t siteName={} \t info={}  \t msmtHost={}  \t msmtTime={}  \t state={}  \t ",
				prefix, methodName, measureName, targetHost,
				reportingName, portNo, siteName, info,
				msmtHost, msmtTime, state);

		try {

			ArrayList cpuDumpFileList = ((NodeCPUTest) egTest)
					.getCpuDumpFilesList();

			String negativeValue = "-5.0";
			StringBuffer line = null;
			if (cpuDumpFileList != null && cpuDumpFileList.size() > 0) {
				for (int i = 0; i < cpuDumpFileList.size(); i++) {

					line = new StringBuffer();
					line.append(negativeValue).append(fieldSep);
					line.append(negativeValue).append(fieldSep);
					line.append(negativeValue).append(fieldSep);
					line.append(negativeValue).append(fieldSep);
					line.append(negativeValue).append(fieldSep);
					line.append((String) cpuDumpFileList.get(i));
					addLine(line.toString());
				}

			}
			boolean status = uploadResults(methodName, measureName,
					reportingName, portNo, siteName,
					info, msmtHost, msmtTime, state);
			logger.debug(prefix + " while upload results status : " + status);

		}

		catch (Exception e) {
			logger.error("{} [Number_Of_Workers_dd] while upload results {}",
					prefix, e);
		}

	}

}
