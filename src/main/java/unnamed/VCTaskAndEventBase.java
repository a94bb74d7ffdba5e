/*
 * Collects task and event history from a virtual center through the vim25 API for one monitored
 * target, and keeps the results in tables that outlive any single instance. Static hashtables
 * keyed by reportingName hold each target's settings, timing and last results. getHash copies them
 * into instance fields and setHash writes them back. isDataCollected limits collection to once per
 * measure period, builds a VCConnectionThread over esx and this object, and waits on its done flag
 * in checkForTimeout, which treats lastRunTime as a heartbeat the collection steps keep bumping.
 * toMonitorVcEvents computes a time window and fills the task and event tables through short-lived
 * history collectors, and the getters hand those tables out as clones.
 */
package unnamed;

import com.eg.IniFile;
import com.vmware.vim25.ArrayOfEvent;
import com.vmware.vim25.ArrayOfTaskInfo;
import com.vmware.vim25.ComputeResourceEventArgument;
import com.vmware.vim25.DatacenterEventArgument;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ElementDescription;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventFilterSpec;
import com.vmware.vim25.EventFilterSpecByEntity;
import com.vmware.vim25.EventFilterSpecByTime;
import com.vmware.vim25.EventFilterSpecRecursionOption;
import com.vmware.vim25.HostEventArgument;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RetrieveOptions;
import com.vmware.vim25.RetrieveResult;
import com.vmware.vim25.TaskDescription;
import com.vmware.vim25.TaskFilterSpec;
import com.vmware.vim25.TaskFilterSpecByEntity;
import com.vmware.vim25.TaskFilterSpecByTime;
import com.vmware.vim25.TaskFilterSpecRecursionOption;
import com.vmware.vim25.TaskFilterSpecTimeOption;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.TaskReason;
import com.vmware.vim25.TaskReasonAlarm;
import com.vmware.vim25.TaskReasonSchedule;
import com.vmware.vim25.TaskReasonSystem;
import com.vmware.vim25.TaskReasonUser;
import com.vmware.vim25.VmEventArgument;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class VCTaskAndEventBase extends GenericTest {

	/**
	 * Holds the URL last passed to getVCConnection, so stopTest and disconnectVC hand the pooled
	 * connection back under the URL it was taken with.
	 */
	URL up;
	/**
	 * Pooled connection from getVCConnection; null when none was obtained or after disconnectVC.
	 * checkForTimeout flags it with isAnyTimeout when its wait gives up.
	 */
	Vm25Connection vcConn;
	/**
	 * Heartbeat timestamp in milliseconds. Almost every collection step rewrites it, and
	 * checkForTimeout measures its deadline from this value, so a long step that stops updating it
	 * lets the wait expire.
	 */
	public long lastRunTime = System.currentTimeMillis();
	/**
	 * When true, the next task collector creation reloads the descriptionId-to-label table from
	 * the task manager. It is carried per reportingName through hash_TaskDescriptionFlag.
	 */
	private boolean taskDescriptionFlag = true;
	/**
	 * Lock shared by every instance, so that only one thread at a time checks or rereads
	 * eg_tests.ini and rebuilds the two cached tables below.
	 */
	private static String synch2 = new String("synch2");
	private static String testInfoFile = EgInstallInfo.getInstallDir()
			+ "/agent/config/eg_tests.ini";
	private static IniFile testInfoFilePtr = null;
	/**
	 * Cached parse of section VCTaskFilterTypes: test name maps to a Vector holding two Vectors,
	 * task names then event names.
	 */
	private static Hashtable ht_VcTaskFilters;
	/**
	 * Cached parse of section VirtualCenterTasks: test name maps to a Vector of task names with
	 * duplicates removed.
	 */
	private static Hashtable ht_TaskTypesFromVmTasks;
	/**
	 * Modification time and size of eg_tests.ini at the last parse. getFilterTypes reparses only
	 * when either value differs.
	 */
	private static long ini_lastModified = 0L;
	private static long ini_lastSize = 0L;

	/**
	 * Local clock time at which the previous collection window ended. A value of -1 or 0 counts as
	 * no previous run, which makes the next window zero-width.
	 */
	private long lastTestRunTime = -1;
	/**
	 * Kept per instance only and not in the shared tables, so each new instance skips collection
	 * on its first toMonitorVcEvents call and only records the window start.
	 */
	private boolean firstTime = true;

	/**
	 * Wrapper around vcConn, created by getVCConnection and set to null by finishWork,
	 * disconnectVC and a successful cycle. The vim25 calls below are guarded by null checks on it.
	 */
	VCHelper vcHelper = null;
	/**
	 * Per-target connection settings (user, password, ssl, web port, virtual center address),
	 * shared through esxHash so that all instances with one reportingName use the same object.
	 */
	ESX3iInfo esx = null;
	public static boolean isSslDone = false;
	private long lastTime = 0;

	/**
	 * Results of the latest cycle: started and completed tasks keyed by descriptionId, event
	 * tables keyed by event class name, and task description labels. getHash reloads each one from
	 * the static hash_ table of the same kind.
	 */
	private Hashtable ht_Started_Task_Details = new Hashtable();
	private Hashtable ht_Completed_Task_Details = new Hashtable();
	private Hashtable ht_Task_Descriptions = new Hashtable();
	private Hashtable ht_Info_Event_Details = new Hashtable();
	private Hashtable ht_Error_Event_Details = new Hashtable();
	private Hashtable ht_User_Event_Details = new Hashtable();
	private Hashtable ht_Warning_Event_Details = new Hashtable();
	/**
	 * Shared stores with one entry per reportingName that carry instance state between test
	 * objects. setHash skips null instance tables, so a null result leaves the previous entry in
	 * place.
	 */
	public static Hashtable hash_Started_Task_Details = new Hashtable();
	public static Hashtable hash_Completed_Task_Details = new Hashtable();
	public static Hashtable hash_Task_Descriptions = new Hashtable();
	public static Hashtable hash_TaskDescriptionFlag = new Hashtable();
	public static Hashtable hash_Info_Event_Details = new Hashtable();
	public static Hashtable hash_Error_Event_Details = new Hashtable();
	public static Hashtable hash_User_Event_Details = new Hashtable();
	public static Hashtable hash_Warning_Event_Details = new Hashtable();

	/**
	 * Per-reportingName lock object. The constructor replaces this initial value with the String
	 * held in syncStringHash.
	 */
	public String syncString = new String("jk");
	/**
	 * Global lock guarding the first-time creation of a reportingName's shared entries.
	 */
	private static String sync = new String("jk");
	public static Hashtable syncStringHash = new Hashtable();

	/**
	 * Counter that makes each new reportingName's lock string in vmHash distinct, for example
	 * virtual_center0 and then virtual_center1.
	 */
	public static int vcCount = 0;
	/**
	 * Replaced in the constructor by the String stored in vmHash for this reportingName.
	 * isDataCollected synchronizes on that object, so instances for the same target run one cycle
	 * at a time while other targets proceed.
	 */
	protected String vc = "virtual_center";
	private boolean isConnected = false;

	/**
	 * Per-reportingName values for vc, lastTime, isConnected and lastTestRunTime.
	 * lastTestRunTimeHash is written by the constructor and by the success path of
	 * isDataCollected, not by setHash.
	 */
	private static Hashtable vmHash = new Hashtable();
	public static Hashtable esxHash = new Hashtable();
	public static Hashtable isConnectedHash = new Hashtable();
	private static Hashtable lastTimeHash = new Hashtable();
	private static Hashtable lastTestRunTimeHash = new Hashtable();

	/**
	 * Returns the pooled connection to Vm25ConnectionPool under the URL from the last
	 * getVCConnection. It passes an extra true argument that disconnectVC does not pass.
	 */
	public void stopTest() {
		Vm25ConnectionPool.freeConnection(up, vcConn, true);
	}

	/**
	 * Loads this reportingName's shared state into the instance. The scalars are copied only when
	 * an entry exists, but esx, syncString and the tables are assigned directly, so a missing
	 * entry would make them null. The constructor creates all of these entries.
	 */
	private void getHash() {
		lastRunTime = System.currentTimeMillis();
		Long lst = (Long) lastTimeHash.get(reportingName);
		if (lst != null)
			this.lastTime = lst.longValue();
		Boolean ic = (Boolean) isConnectedHash.get(reportingName);
		if (ic != null)
			this.isConnected = ic.booleanValue();
		Long lst1 = (Long) lastTestRunTimeHash.get(reportingName);
		if (lst1 != null)
			lastTestRunTime = lst1.longValue();
		this.esx = (ESX3iInfo) esxHash.get(reportingName);
		this.syncString = (String) syncStringHash.get(reportingName);
		this.ht_Started_Task_Details = (Hashtable) hash_Started_Task_Details
				.get(reportingName);
		this.ht_Completed_Task_Details = (Hashtable) hash_Completed_Task_Details
				.get(reportingName);
		this.ht_Task_Descriptions = (Hashtable) hash_Task_Descriptions
				.get(reportingName);
		this.ht_Info_Event_Details = (Hashtable) hash_Info_Event_Details
				.get(reportingName);
		this.ht_Error_Event_Details = (Hashtable) hash_Error_Event_Details
				.get(reportingName);
		this.ht_User_Event_Details = (Hashtable) hash_User_Event_Details
				.get(reportingName);
		this.ht_Warning_Event_Details = (Hashtable) hash_Warning_Event_Details
				.get(reportingName);
		Boolean savedFlag = (Boolean) hash_TaskDescriptionFlag.get(reportingName);
		if (savedFlag != null)
			this.taskDescriptionFlag = savedFlag.booleanValue();
	}

	/**
	 * Writes the instance state back. Null result tables are skipped, so after a cycle whose
	 * retrieval returned null the shared store keeps the previous table, while this instance's
	 * getter returns null.
	 */
	private void setHash() {
		lastRunTime = System.currentTimeMillis();
		lastTimeHash.put(reportingName, new Long(this.lastTime));
		isConnectedHash.put(reportingName, new Boolean(this.isConnected));
		esxHash.put(reportingName, this.esx);
		if (this.ht_Started_Task_Details != null)
			hash_Started_Task_Details.put(reportingName, this.ht_Started_Task_Details);
		if (this.ht_Completed_Task_Details != null)
			hash_Completed_Task_Details.put(reportingName,
					this.ht_Completed_Task_Details);
		if (this.ht_Task_Descriptions != null)
			hash_Task_Descriptions.put(reportingName, this.ht_Task_Descriptions);
		if (this.ht_Info_Event_Details != null)
			hash_Info_Event_Details.put(reportingName, this.ht_Info_Event_Details);
		if (this.ht_Error_Event_Details != null)
			hash_Error_Event_Details.put(reportingName, this.ht_Error_Event_Details);
		if (this.ht_User_Event_Details != null)
			hash_User_Event_Details.put(reportingName, this.ht_User_Event_Details);
		if (this.ht_Warning_Event_Details != null)
			hash_Warning_Event_Details.put(reportingName,
					this.ht_Warning_Event_Details);
		hash_TaskDescriptionFlag.put(reportingName, new Boolean(
				this.taskDescriptionFlag));
	}

	/**
	 * Runs on every failed cycle. It empties the result tables so the getters return empty tables,
	 * makes the task descriptions reload on the next cycle, and drops vcHelper. isDataCollected
	 * calls setHash afterwards, so the empty tables replace the shared ones.
	 */
	protected void finishWork() {
		this.ht_Started_Task_Details = new Hashtable();
		this.ht_Completed_Task_Details = new Hashtable();
		this.ht_Task_Descriptions = new Hashtable();
		this.ht_Info_Event_Details = new Hashtable();
		this.ht_Error_Event_Details = new Hashtable();
		this.ht_User_Event_Details = new Hashtable();
		this.ht_Warning_Event_Details = new Hashtable();
		this.taskDescriptionFlag = true;
		vcHelper = null;
	}

	/**
	 * Returns a two-element Vector holding the filter table and then the task type table, and
	 * reparses eg_tests.ini only when its timestamp or size changed. If the file does not exist,
	 * File.lastModified and length both return 0, which matches the initial cached values, so the
	 * cached tables are returned; before any parse those are null.
	 */
	private Vector getFilterTypes() {
		// get the filter types from eg_tests.ini (sections VCTaskFilterTypes
		// and VirtualCenterTasks)

		Vector result = null;
		File f = new File(testInfoFile);
		lastRunTime = System.currentTimeMillis();

		synchronized (synch2) {
			if ((ini_lastModified == f.lastModified())
					&& (ini_lastSize == f.length())) {
				lastRunTime = System.currentTimeMillis();
				result = new Vector();
				result.add(ht_VcTaskFilters);
				result.add(ht_TaskTypesFromVmTasks);
				return result;
			} else {
				// The stamp is recorded before parsing, so the next call uses the cache. The
				// IniFile reference is cleared once both sections are read.
				testInfoFilePtr = new IniFile(testInfoFile);
				ini_lastModified = f.lastModified();
				ini_lastSize = f.length();
				ht_VcTaskFilters = new Hashtable();
				// Process Filters info
				String sect = "VCTaskFilterTypes"; // VC Task/Event Filter types
				String vars[] = null;
				vars = testInfoFilePtr.getVariables(sect);
				String value = null;
				String taskValue;
				String eventValue;
				Vector keyName;
				int i, j, istrToken;
				StringTokenizer strToken;
				if (vars != null) {
					for (i = 0, istrToken = vars.length; i < istrToken; i++) {
						lastRunTime = System.currentTimeMillis();
						// Entries look like VCTaskEvtTest:<test> = <tasks>:<events>, with each
						// side comma-separated. For example VCTaskEvtTest:T1 = A, B, A : X gives
						// key T1 with tasks {A, B} and events {X}. Fields after the second colon
						// are ignored.
						value = testInfoFilePtr.getValue(sect, vars[i]);
						if (value != null) {
							strToken = new StringTokenizer(value, ":");
							// StringTokenizer drops empty fields, so a value such as ":X" or "A:"
							// yields a single token and the entry is skipped.
							if (strToken.countTokens() >= 2) {
								String key = null;
								taskValue = strToken.nextToken().trim();
								eventValue = strToken.nextToken().trim();
								keyName = new Vector();
								if (taskValue != null) {
									StringTokenizer st = new StringTokenizer(
											taskValue, ",");
									int token = st.countTokens();
									for (j = 0; j < token; j++)
										keyName.add(st.nextToken().trim());
								}
								Vector eName = new Vector();
								if (eventValue != null) {
									StringTokenizer st = new StringTokenizer(
											eventValue, ",");
									int token = st.countTokens();
									for (j = 0; j < token; j++)
										eName.add(st.nextToken().trim());
								}
								/* filter out duplicate tasks/events */
								HashSet hs = new HashSet(keyName);
								// Copying through a HashSet removes duplicates but loses the order
								// given in the ini file.
								keyName = new Vector(hs);
								HashSet hs1 = new HashSet(eName);
								eName = new Vector(hs1);

								// Only entries whose name carries the VCTaskEvtTest: prefix are
								// kept, keyed by the text after it. Other entries are parsed and
								// then discarded.
								if (vars[i].startsWith("VCTaskEvtTest:")) {
									int begIdx = "VCTaskEvtTest:".length(), endIdx = vars[i]
											.length();
									key = vars[i].substring(begIdx, endIdx);
								}
								if (key != null) {
									Vector typesToFilter = new Vector();
									typesToFilter.add(keyName);
									typesToFilter.add(eName);
									ht_VcTaskFilters.put(key, typesToFilter);
								}
							}
						}
					}
				}

				// Get the VC Task types from eg_tests.ini (section:
				// VirtualCenterTasks)
				ht_TaskTypesFromVmTasks = new Hashtable();
				// Entries here are VCTaskEvtTest:<test> = comma-separated task names. A null value
				// still stores an empty list for that test.
				sect = "VirtualCenterTasks";
				vars = testInfoFilePtr.getVariables(sect);
				value = null;
				String taskName;
				StringTokenizer strToken1;
				int numTK;
				if (vars != null) {
					for (i = 0, istrToken = vars.length; i < istrToken; i++) {
						lastRunTime = System.currentTimeMillis();
						value = testInfoFilePtr.getValue(sect, vars[i]);
						Vector vTaskTypes = new Vector();
						if (value != null) {
							strToken1 = new StringTokenizer(value, ",");
							numTK = strToken1.countTokens();
							if (numTK > 0) {
								for (j = 0; j < numTK; j++) {
									taskName = strToken1.nextToken().trim();
									if (taskName != null)
										vTaskTypes.add(taskName);
								}
							}
						}
						String key = null;
						if (vars[i].startsWith("VCTaskEvtTest:")) {
							int begIdx = "VCTaskEvtTest:".length(), endIdx = vars[i]
									.length();
							key = vars[i].substring(begIdx, endIdx);
						}
						if (key != null) {
							/* filter out duplicate tasks */
							HashSet hs1 = new HashSet(vTaskTypes);
							Vector vTaskTypes1 = new Vector(hs1);
							ht_TaskTypesFromVmTasks.put(key, vTaskTypes1);
						}
					}
				}
			} // else if ini timestamps are not equal
			testInfoFilePtr = null;
		}
		lastRunTime = System.currentTimeMillis();
		result = new Vector();
		result.add(ht_VcTaskFilters);
		result.add(ht_TaskTypesFromVmTasks);
		return result;
	}

	/**
	 * Reads the connection parameters, creates this reportingName's shared entries on first
	 * construction, and copies the settings into the shared esx object. A parameter that is null,
	 * empty or "none" in any case counts as absent and leaves its esx field unchanged. A missing
	 * user also sets the esx3i flag to false.
	 */
	public VCTaskAndEventBase(String[] sa) {
		super(sa);
		this.needAgentlessDD = true;
		String user = getValueForParam("Vc_user");
		String password = getValueForParam("Vc_password");
		String ssl = getValueForParam("ssl");
		String webPort = getValueForParam("webPort");

		// Check and create happen under the global lock, so two instances built at once for one
		// reportingName share a single set of entries, one lock string and one vcCount number.
		synchronized (sync) {
			if (((String) syncStringHash.get(reportingName)) == null) {
				String a = new String(reportingName);
				syncStringHash.put(reportingName, a);
				ESX3iInfo e = new ESX3iInfo(reportingName);
				esxHash.put(reportingName, e);
				String s = new String("virtual_center" + vcCount);
				vcCount++;
				vmHash.put(reportingName, s);
				lastTimeHash.put(reportingName, new Long(0));
				lastTestRunTimeHash.put(reportingName, new Long(0));
				isConnectedHash.put(reportingName, new Boolean(this.isConnected));
				hash_Started_Task_Details.put(reportingName, new Hashtable());
				hash_Completed_Task_Details.put(reportingName, new Hashtable());
				hash_Task_Descriptions.put(reportingName, new Hashtable());
				hash_TaskDescriptionFlag.put(reportingName, new Boolean(true));
				hash_Info_Event_Details.put(reportingName, new Hashtable());
				hash_Error_Event_Details.put(reportingName, new Hashtable());
				hash_User_Event_Details.put(reportingName, new Hashtable());
				hash_Warning_Event_Details.put(reportingName, new Hashtable());
			}
			this.syncString = (String) syncStringHash.get(reportingName);
		}
		synchronized (syncString) {
			esx = (ESX3iInfo) esxHash.get(reportingName);
		}
		if (user != null && !user.equalsIgnoreCase("none")
				&& user.length() != 0) {
			esx.setRootUser(user);
			esx.setEsx3i(true);
		} else {
			esx.setEsx3i(false);
		}

		if (password != null && !password.equalsIgnoreCase("none")
				&& password.length() != 0) {
			esx.setRootPassword(password);
		}
		if (ssl != null && !ssl.equalsIgnoreCase("none") && ssl.length() != 0) {
			esx.setSsl(ssl);
		}
		if (webPort != null && webPort.length() != 0
				&& !webPort.equalsIgnoreCase("none"))
			esx.setWebPort(webPort);

		if (targetHost != null && targetHost.length() != 0
				&& !targetHost.equalsIgnoreCase("none")) {
			esx.setVirtualCenterHostIp(targetHost);
		}

		// The table fields still hold the fresh empty Hashtables from the field initializers, and
		// lastTime is 0 and isConnected false. Constructing another instance for a reportingName
		// therefore resets its shared results, its lastTime and isConnected, and sets the
		// description flag back to true.
		setHash();

		// The String stored for this reportingName becomes the lock used by isDataCollected.
		vc = (String) vmHash.get(reportingName);
		lastRunTime = System.currentTimeMillis();
	}

	/**
	 * Runs at most one collection per measure period and reports whether the virtual center was
	 * reachable. Inside the vc lock it loads shared state, decides whether to collect, waits on
	 * the thread, and stores the outcome. On success vcHelper is dropped and lastTestRunTime is
	 * stored. On a failed, unfinished, timed-out or throwing cycle, finishWork empties the
	 * results. A skipped cycle returns the cached isConnected.
	 */
	public boolean isDataCollected() {
		int isEsxAvailable = 0;
		synchronized (vc) {
			getHash();
			lastRunTime = System.currentTimeMillis();

			// Example: with measurePeriod 300000 ms the cutoff is 270000 ms. A call 200000 ms
			// after the last cycle is skipped and returns the stored isConnected, while a call
			// 280000 ms after it collects.
			long cTime = System.currentTimeMillis();

			// skip collection if the last one was within 90% of the measure period
			if ((cTime - this.lastTime) < (.90 * measurePeriod)) {
				isEsxAvailable = 1;
			}

			try {
				if (isEsxAvailable == 0) {
					lastRunTime = System.currentTimeMillis();

					VCConnectionThread vcConnThread = new VCConnectionThread(
							esx, this);
					boolean timeOutFlag_VC = this.checkForTimeout(vcConnThread);

					// lastTime is set before the outcome is known, so failed and timed-out cycles
					// also count toward the 90% spacing. An exception from building the thread or
					// from the wait leaves it unchanged.
					this.lastTime = cTime;

					if (timeOutFlag_VC) {
						if (vcConnThread.done) {
							// if this thread collected data
							boolean status_collection = vcConnThread.status;
							if (status_collection == false) { // data collection
								// failed
								this.isConnected = false;
								finishWork();
								setHash();
								return false;
							} else { // data collection success
								this.isConnected = true;
								vcHelper = null;
								// lastTestRunTime, which toMonitorVcEvents advances, is saved only
								// here. The failure paths leave the shared value as it was, so the
								// next window, after getHash reloads it, still starts at the last
								// successful end.
								lastTestRunTimeHash.put(reportingName, new Long(
										this.lastTestRunTime));
								setHash();
								return true;
							}
						} else { // thread did not finish
							this.isConnected = false;
							finishWork();
							setHash();
							return false;
						}

					} else {
						// checkForTimeout returned false, meaning it interrupted the thread after
						// the heartbeat deadline passed.
						System.out
								.println("["
										+ this
												.getClass()
												.getName()
										+ "] Connection timedout with the Virtual center ["
										+ this.esx.getVirtualCenterHostIp()
										+ "] ");
						this.isConnected = false;
						finishWork();
						setHash();
						return false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				this.isConnected = false;
				finishWork();
				setHash();
				return false;
			}
		}
		if (isConnected) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Runs one collection window: it refreshes the ini-derived filters, then fills the task tables
	 * and the event tables. The window end is the virtual center's clock when vcHelper can read
	 * it, and the local clock otherwise. The start is that end minus the local time elapsed since
	 * lastTestRunTime. The first call on an instance only records the start time and collects
	 * nothing.
	 */
	public void toMonitorVcEvents() {
		long vcTimeStamp = System.currentTimeMillis();
		long beginTimeStamp = -1;
		vcTimeStamp = System.currentTimeMillis();
		beginTimeStamp = vcTimeStamp;
		Vector vRes = getFilterTypes();
		if (vRes != null && vRes.size() >= 2) {
			// it contains filters present in eg_tests.ini file
			ht_VcTaskFilters = (Hashtable) vRes.get(0);
			// it contains VC Tasks types from eg_tests.ini
			ht_TaskTypesFromVmTasks = (Hashtable) vRes.get(1);
		}
		if (this.firstTime) {
			this.lastTestRunTime = vcTimeStamp;
			this.firstTime = false;
			return;
		}
		lastRunTime = System.currentTimeMillis();

		XMLGregorianCalendar currentVCTime = null;
		long beginTimeStampVC = -1;
		// Two forms are read: a millisecond value used for the window arithmetic, and a calendar
		// whose time zone the collector builders reuse for the filter bounds.
		if (vcHelper != null) {
			beginTimeStampVC = vcHelper.getCurrentVCTime();
			currentVCTime = vcHelper.getCurrentVCTime(true);
		}

		// If either form is missing, the local clock stands in for the virtual center's clock. The
		// calendar can still be non-null here, and is then used only for its time zone.
		if (currentVCTime == null || beginTimeStampVC < 0) {
			beginTimeStampVC = beginTimeStamp;
		}
		getVCTasks(beginTimeStamp, beginTimeStampVC, currentVCTime);
		lastRunTime = System.currentTimeMillis();

		getVCEvents(beginTimeStamp, beginTimeStampVC, currentVCTime);
		lastRunTime = System.currentTimeMillis();

		// The next window begins where this one ended, measured on the local clock. The shared
		// copy of this value is updated only when isDataCollected sees success.
		this.lastTestRunTime = beginTimeStamp;

		vcTimeStamp = System.currentTimeMillis();
	}

	/**
	 * Fills the info, error, user and warning event tables in turn, each through its own history
	 * collector filtered by that category and by the same window. Each table is reset to empty
	 * first, so a missing collector or spec leaves it empty, while a retrieval that finds nothing
	 * sets it to null. An exception in one category skips the rest, which keep whatever they held
	 * before this call.
	 */
	public void getVCEvents(long beginTimeStamp, long beginTimeStampVC,
			XMLGregorianCalendar currentVCTime) {
		try {
			ManagedObjectReference infoEventHCR = createEventHistoryCollector(
					"info", beginTimeStamp, beginTimeStampVC, currentVCTime);
			PropertyFilterSpec[] filterSpec_InfoEvent = null;
			if (infoEventHCR != null)
				filterSpec_InfoEvent = createTaskFilterSpec(infoEventHCR);
			lastRunTime = System.currentTimeMillis();
			this.ht_Info_Event_Details = new Hashtable();
			if (filterSpec_InfoEvent != null) {
				this.ht_Info_Event_Details = monitorEvents(
						filterSpec_InfoEvent, false);
				lastRunTime = System.currentTimeMillis();
			}
			destroyHistoryCollector(infoEventHCR);

			ManagedObjectReference errorEventHCR = createEventHistoryCollector(
					"error", beginTimeStamp, beginTimeStampVC, currentVCTime);
			PropertyFilterSpec[] filterSpec_ErrorEvent = null;
			if (errorEventHCR != null)
				filterSpec_ErrorEvent = createTaskFilterSpec(errorEventHCR);

			lastRunTime = System.currentTimeMillis();
			this.ht_Error_Event_Details = new Hashtable();
			if (filterSpec_ErrorEvent != null) {
				this.ht_Error_Event_Details = monitorEvents(
						filterSpec_ErrorEvent, false);
				lastRunTime = System.currentTimeMillis();
			}
			destroyHistoryCollector(errorEventHCR);

			ManagedObjectReference userEventHCR = createEventHistoryCollector(
					"user", beginTimeStamp, beginTimeStampVC, currentVCTime);
			PropertyFilterSpec[] filterSpec_UserEvent = null;
			if (userEventHCR != null)
				filterSpec_UserEvent = createTaskFilterSpec(userEventHCR);

			lastRunTime = System.currentTimeMillis();
			this.ht_User_Event_Details = new Hashtable();
			if (filterSpec_UserEvent != null) {
				this.ht_User_Event_Details = monitorEvents(filterSpec_UserEvent,
						false);
				lastRunTime = System.currentTimeMillis();
			}
			destroyHistoryCollector(userEventHCR);
			ManagedObjectReference warningEventHCR = null;
			lastRunTime = System.currentTimeMillis();
			warningEventHCR = createEventHistoryCollector("warning",
					beginTimeStamp, beginTimeStampVC, currentVCTime);
			lastRunTime = System.currentTimeMillis();

			PropertyFilterSpec[] filterSpec_WarningEvent = null;
			if (warningEventHCR != null) {
				filterSpec_WarningEvent = createTaskFilterSpec(warningEventHCR);
			}
			lastRunTime = System.currentTimeMillis();
			this.ht_Warning_Event_Details = new Hashtable();
			if (filterSpec_WarningEvent != null) {
				this.ht_Warning_Event_Details = monitorEvents(
						filterSpec_WarningEvent, false);
				lastRunTime = System.currentTimeMillis();
			}
			destroyHistoryCollector(warningEventHCR);
		} catch (Exception e) {
			System.out
					.println("Exception occured while collecting event details");
			e.printStackTrace();
		}
	}

	/**
	 * Fills the started and completed task tables from two task collectors over the same window,
	 * one matching each task's start time and one its completion time. A task that both started
	 * and finished inside the window appears in both tables. Each collector is destroyed right
	 * after its latestPage is read.
	 */
	public void getVCTasks(long beginTimeStamp, long beginTimeStampVC,
			XMLGregorianCalendar currentVCTime) {
		try {
			lastRunTime = System.currentTimeMillis();

			ManagedObjectReference sTaskHCR = createTaskHistoryCollector(
					TaskFilterSpecTimeOption.STARTED_TIME, beginTimeStamp,
					beginTimeStampVC, currentVCTime);
			PropertyFilterSpec[] filterSpec_createdSTaskHCR = null;
			if (sTaskHCR != null)
				filterSpec_createdSTaskHCR = createTaskFilterSpec(sTaskHCR);

			lastRunTime = System.currentTimeMillis();
			this.ht_Started_Task_Details = new Hashtable();

			// Monitor the Task
			if (filterSpec_createdSTaskHCR != null) {
				this.ht_Started_Task_Details = monitorTask(filterSpec_createdSTaskHCR);
			}
			destroyHistoryCollector(sTaskHCR);

			ManagedObjectReference cTaskHCR = createTaskHistoryCollector(
					TaskFilterSpecTimeOption.COMPLETED_TIME, beginTimeStamp,
					beginTimeStampVC, currentVCTime);
			PropertyFilterSpec[] filterSpec_createdCTaskHCR = null;
			if (cTaskHCR != null)
				filterSpec_createdCTaskHCR = createTaskFilterSpec(cTaskHCR);

			lastRunTime = System.currentTimeMillis();
			this.ht_Completed_Task_Details = new Hashtable();

			// Monitor the Task
			if (filterSpec_createdCTaskHCR != null) {
				this.ht_Completed_Task_Details = monitorTask(filterSpec_createdCTaskHCR);
			}
			destroyHistoryCollector(cTaskHCR);
		} catch (Exception e) {
			System.out
					.println("Exception occured while collecting task details");
			e.printStackTrace();
		}
	}

	/**
	 * Releases a collector on the server and ignores any error. It does nothing when the
	 * collector, the helper or its service is null. lock and unlock use the same label, and the
	 * catch keeps unlock reachable when destroyCollector throws.
	 */
	private void destroyHistoryCollector(ManagedObjectReference hcr) {
		if (hcr == null || vcHelper == null || vcHelper.getService() == null)
			return;
		vcHelper.lock(reportingName + " : " + "VCTaskAndEventBase ");
		try {
			vcHelper.getService().destroyCollector(hcr);
		} catch (Exception ex) {
		}
		vcHelper.unlock(reportingName + " : " + "VCTaskAndEventBase ");
	}

	/*
	 * Creates Task History Collector
	 */
	private ManagedObjectReference createTaskHistoryCollector(
			TaskFilterSpecTimeOption timeOpt, long beginTimeStamp,
			long beginTimeStampVC, XMLGregorianCalendar currentVCTime) {
		try {
			// Window example: lastTestRunTime 1,000,000 and beginTimeStamp 1,300,000 give
			// diffInTime 300,000. With the virtual center's clock at 5,000,000, the window runs
			// from 4,700,000 to 5,000,000. Without a previous run diffInTime stays 0 and begin
			// equals end.
			long diffInTime = 0, modbeginTimeStamp = 0;
			if (lastTestRunTime > 0) {
				diffInTime = beginTimeStamp - lastTestRunTime;
			}

			modbeginTimeStamp = beginTimeStampVC - diffInTime;

			TaskFilterSpecByTime timeFilter = null;
			GregorianCalendar startTime, endTime;
			XMLGregorianCalendar sTime = null, eTime = null;
			// Both bounds are copies of the virtual center's calendar, so they carry its time
			// zone; only the instant is replaced.
			if (currentVCTime != null) {
				// keep the time zone of the VC time
				startTime = currentVCTime.toGregorianCalendar();
				startTime.setTimeInMillis(modbeginTimeStamp);

				endTime = currentVCTime.toGregorianCalendar();
				endTime.setTimeInMillis(beginTimeStampVC);

				sTime = DatatypeFactory.newInstance().newXMLGregorianCalendar(
						startTime);
				eTime = DatatypeFactory.newInstance().newXMLGregorianCalendar(
						endTime);
			} else {
				// In this local-clock branch the calendar variables are crossed: startTime holds
				// the end and endTime holds the start. The crossed assignments below undo that, so
				// the bounds equal those of the other branch.
				endTime = new GregorianCalendar();
				startTime = new GregorianCalendar();
				Date sDate = new Date(beginTimeStampVC);
				Date eDate = new Date(modbeginTimeStamp);
				startTime.setTime(sDate);
				endTime.setTime(eDate);
				sTime = DatatypeFactory.newInstance().newXMLGregorianCalendar(
						endTime);
				eTime = DatatypeFactory.newInstance().newXMLGregorianCalendar(
						startTime);
			}
			timeFilter = new TaskFilterSpecByTime();
			timeFilter.setBeginTime(sTime);
			timeFilter.setEndTime(eTime);
			// timeOpt decides whether the window is matched against each task's start time or its
			// completion time.
			timeFilter.setTimeType(timeOpt);

			lastRunTime = System.currentTimeMillis();

			TaskFilterSpec filter = new TaskFilterSpec();
			filter.setTime(timeFilter);

			// Filter on Entity for which tasks are created
			ManagedObjectReference tmor = null;
			ManagedObjectReference rootFolder = null;
			// The task manager and root folder are read under the helper lock. Both are read
			// inside one try, so a failure on the first leaves both null.
			if (vcHelper != null) {
				if (vcHelper.getServiceContent() != null) {
					vcHelper
							.lock(reportingName + " : " + "VCTaskAndEventBase ");
					try {
						tmor = vcHelper.getServiceContent().getTaskManager();
						rootFolder = vcHelper.getServiceContent()
								.getRootFolder();
					} catch (Exception ex) {
					}
					vcHelper.unlock(reportingName + " : "
							+ "VCTaskAndEventBase ");
				}
			}

			// Filtering on the root folder with recursion ALL covers every entity below it.
			// Without a root folder no entity filter is set.
			if (rootFolder != null) {
				TaskFilterSpecByEntity taskEntity = new TaskFilterSpecByEntity();
				taskEntity.setEntity(rootFolder);
				taskEntity.setRecursion(TaskFilterSpecRecursionOption.ALL);
				filter.setEntity(taskEntity);
			}

			ManagedObjectReference taskHCR = null;

			lastRunTime = System.currentTimeMillis();

			if (tmor != null) {
				// Method descriptions are fetched once per reportingName, since setHash persists
				// the flag, and again after a failed cycle (finishWork). They map a descriptionId
				// to the label used for unnamed system tasks.
				if (taskDescriptionFlag) {
					this.ht_Task_Descriptions = new Hashtable();

					TaskDescription taskDes = (TaskDescription) vcHelper
							.getDynamicProperty(tmor, "description");
					List method_taskDescription = null;
					if (taskDes != null)
						method_taskDescription = taskDes.getMethodInfo();
					if (method_taskDescription != null) {
						ElementDescription element_des;
						String elem_Key;
						String elem_value;
						for (int i = 0; i < method_taskDescription.size(); i++) {
							lastRunTime = System.currentTimeMillis();
							element_des = (ElementDescription) method_taskDescription
									.get(i);
							elem_Key = element_des.getKey();
							elem_value = element_des.getLabel();
							this.ht_Task_Descriptions.put(elem_Key, elem_value);
						}
					}
					// The flag is cleared even when no descriptions came back, so an empty table
					// is kept until finishWork sets the flag again.
					taskDescriptionFlag = false;
				}

				vcHelper.lock(reportingName + " : " + "VCTaskAndEventBase ");
				try {
					taskHCR = vcHelper.getService().createCollectorForTasks(
							tmor, filter);
				} catch (Exception ex) {
				}
				vcHelper.unlock(reportingName + " : "
						+ "VCTaskAndEventBase ");

			}
			// The page size bounds how many entries the latestPage property holds, and only that
			// property is read, so at most 1000 tasks come back per window.
			if (taskHCR != null) {
				// set the page size of the collector
				vcHelper.lock(reportingName + " : " + "VCTaskAndEventBase ");
				try {
					vcHelper.getService().setCollectorPageSize(taskHCR, 1000);
				} catch (Exception ex) {
				}
				vcHelper.unlock(reportingName + " : "
						+ "VCTaskAndEventBase ");
			}
			lastRunTime = System.currentTimeMillis();
			return taskHCR;
		} catch (Exception e) {
			System.out
					.println("Exception occured in VCTaskAndEventBase while creating Task History Collector");
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Builds an event history collector for one category, using the same begin and end arithmetic
	 * as the task collector. A null eventType adds no category filter. Returns null when no event
	 * manager or service is available, or on any exception.
	 */
	private ManagedObjectReference createEventHistoryCollector(
			String eventType, long beginTimeStamp, long beginTimeStampVC,
			XMLGregorianCalendar currentVCTime) {
		try {

			long diffInTime = 0, modbeginTimeStamp = 0;
			if (lastTestRunTime > 0) {
				diffInTime = beginTimeStamp - lastTestRunTime;
			}
			modbeginTimeStamp = beginTimeStampVC - diffInTime;

			EventFilterSpecByTime timeFilter = null;
			GregorianCalendar startTime, endTime;
			XMLGregorianCalendar sTime = null, eTime = null;
			if (currentVCTime != null) {
				// keep the time zone of the VC time
				startTime = currentVCTime.toGregorianCalendar();
				startTime.setTimeInMillis(modbeginTimeStamp);

				endTime = currentVCTime.toGregorianCalendar();
				endTime.setTimeInMillis(beginTimeStampVC);

				sTime = DatatypeFactory.newInstance().newXMLGregorianCalendar(
						startTime);
				eTime = DatatypeFactory.newInstance().newXMLGregorianCalendar(
						endTime);
			} else {
				endTime = new GregorianCalendar();
				startTime = new GregorianCalendar();
				Date sDate = new Date(beginTimeStampVC);
				Date eDate = new Date(modbeginTimeStamp);
				startTime.setTime(sDate);
				endTime.setTime(eDate);
				sTime = DatatypeFactory.newInstance().newXMLGregorianCalendar(
						endTime);
				eTime = DatatypeFactory.newInstance().newXMLGregorianCalendar(
						startTime);
			}
			timeFilter = new EventFilterSpecByTime();
			timeFilter.setBeginTime(sTime);
			timeFilter.setEndTime(eTime);
			lastRunTime = System.currentTimeMillis();
			EventFilterSpec efs = new EventFilterSpec();
			efs.setTime(timeFilter);
			// The callers here pass the categories info, error, user and warning.
			if (eventType != null)
				efs.getCategory().add(eventType);

			ManagedObjectReference eventMgr = null;
			ManagedObjectReference rootFolder = null;
			if (vcHelper != null) {
				if (vcHelper.getServiceContent() != null) {
					vcHelper
							.lock(reportingName + " : " + "VCTaskAndEventBase ");
					try {
						eventMgr = vcHelper.getServiceContent()
								.getEventManager();
						rootFolder = vcHelper.getServiceContent()
								.getRootFolder();
					} catch (Exception ex) {
					}
					vcHelper.unlock(reportingName + " : "
							+ "VCTaskAndEventBase ");
				}
			}

			if (rootFolder != null) {
				EventFilterSpecByEntity taskEntity = new EventFilterSpecByEntity();
				taskEntity.setEntity(rootFolder);
				taskEntity.setRecursion(EventFilterSpecRecursionOption.ALL);
				efs.setEntity(taskEntity);
			}

			ManagedObjectReference eventHCR = null;

			lastRunTime = System.currentTimeMillis();

			if (eventMgr != null) {
				vcHelper.lock(reportingName + " : " + "VCTaskAndEventBase ");
				try {
					if (vcHelper.getService() != null) {
						lastRunTime = System.currentTimeMillis();
						eventHCR = vcHelper.getService()
								.createCollectorForEvents(eventMgr, efs);
					}
				} catch (Exception ex) {
				}
				vcHelper.unlock(reportingName + " : "
						+ "VCTaskAndEventBase ");
				lastRunTime = System.currentTimeMillis();
			}

			// As with task collectors, the page size of 1000 bounds how many events the single
			// latestPage read returns.
			if (vcHelper != null) {
				if (vcHelper.getService() != null && eventHCR != null) {
					vcHelper.lock(reportingName + " : "
							+ "VCTaskAndEventBase ");
					try {
						vcHelper.getService().setCollectorPageSize(eventHCR,
								1000);
					} catch (Exception ex) {
					}
					vcHelper.unlock(reportingName + " : "
							+ "VCTaskAndEventBase ");
				}
			}
			lastRunTime = System.currentTimeMillis();

			return eventHCR;
		} catch (Exception e) {
			System.out
					.println("Exception occured in VCTasksAndEventBase while creating EventHistoryCollector");
			e.printStackTrace();
			return null;
		}
	}

	/*
	 * Creates TaskFilterSpec to get the latestPage from Task History Collector
	 */
	private PropertyFilterSpec[] createTaskFilterSpec(
			ManagedObjectReference filterHCR) {
		try {
			PropertyFilterSpec[] specs;
			PropertySpec propSpec;
			PropertyFilterSpec propFilterSpec;
			lastRunTime = System.currentTimeMillis();

			// Only latestPage of the one collector object is requested, since all is false. The
			// same spec shape serves task and event collectors, and the property's value is then
			// an ArrayOfTaskInfo or an ArrayOfEvent.
			propSpec = new PropertySpec();
			propSpec.setAll(new Boolean(false));
			propSpec.getPathSet().add("latestPage");

			// A null collector still yields a spec, only without type or object. The callers here
			// only pass non-null collectors.
			if (filterHCR != null)
				propSpec.setType(filterHCR.getType());

			ObjectSpec objectSpec = new ObjectSpec();
			if (filterHCR != null)
				objectSpec.setObj(filterHCR);
			objectSpec.setSkip(new Boolean(false));
			propFilterSpec = new PropertyFilterSpec();
			propFilterSpec.getPropSet().add(propSpec);
			propFilterSpec.getObjectSet().add(objectSpec);
			specs = new PropertyFilterSpec[] { propFilterSpec };
			return specs;
		} catch (Exception e) {
			System.out
					.println("Exception occured om VCTaskAndEventBase during TaskFilterSpec creation");
			e.printStackTrace();
			return null;
		}
	}

	/*
	 * Monitor the task and get the information
	 */
	public Hashtable monitorTask(PropertyFilterSpec[] specs) {
		try {
			lastRunTime = System.currentTimeMillis();
			ObjectContent[] oCont = null;
			if (vcHelper != null) {
				vcHelper
						.lock(reportingName + " : " + "VCTaskAndEventBase ");
				try {

					ManagedObjectReference pc = vcHelper.getServiceContent()
							.getPropertyCollector();

					// Servers at version 4.0 or below use retrieveProperties. Newer ones use
					// retrievePropertiesEx with default options, and getResultFromRetrieveResult
					// turns the result into a list. Any failure leaves oCont null.
					if (vcHelper.vcVersion <= 4.0f) {
						List objs = null;
						try {
							objs = vcHelper.getService().retrieveProperties(pc,
									Arrays.asList(specs));
						} catch (Exception ex) {
						}
						if (objs != null)
							oCont = (ObjectContent[]) objs
									.toArray(new ObjectContent[objs.size()]);
					} else {
						RetrieveOptions ro = new RetrieveOptions();
						RetrieveResult rslts = null;
						try {
							if (pc != null)
								rslts = vcHelper.getService()
										.retrievePropertiesEx(pc,
												Arrays.asList(specs), ro);
						} catch (Exception ex) {
						}
						ArrayList objcs = new ArrayList();
						if (rslts != null)
							objcs = vcHelper.getResultFromRetrieveResult(objcs,
									rslts, pc);
						if (objcs != null && objcs.size() > 0) {
							try {
								oCont = (ObjectContent[]) objcs
										.toArray(new ObjectContent[objcs.size()]);
							} catch (Exception ex) {
							}
						}
					}

				} catch (Exception ex) {
				}
				// The helper lock is released before the tasks are processed, so the
				// getDynamicProperty calls below run outside it.
				vcHelper.unlock(reportingName + " : "
						+ "VCTaskAndEventBase ");
			}
			if (oCont == null) {
				return null;
			}

			lastRunTime = System.currentTimeMillis();

			Hashtable htTaskDetails;
			Hashtable montiorHtTaskList = new Hashtable();

			// Process the Tasks
			for (int i = 0; i < oCont.length; i++) {
				lastRunTime = System.currentTimeMillis();
				List dps = oCont[i].getPropSet();
				if (dps != null) {
					for (int j = 0; j < dps.size(); j++) {
						DynamicProperty dp = (DynamicProperty) dps.get(j);
						lastRunTime = System.currentTimeMillis();
						if (dp.getVal() instanceof ArrayOfTaskInfo) {
							ArrayOfTaskInfo aot = (ArrayOfTaskInfo) dp.getVal();
							lastRunTime = System.currentTimeMillis();
							if (aot != null) {
								List taskInfo = aot.getTaskInfo();
								if (taskInfo != null) {
									int num = taskInfo.size();
									for (int k = 0; k < num; k++) {
										lastRunTime = System
												.currentTimeMillis();
										String entityName = "", targetName = "", initiatedBy = "";
										String status = null, errInfo = null, descriptionId = "";
										Date createdDate = null, startDate = null, completeDate = null;
										ManagedObjectReference tmor = null;
										htTaskDetails = new Hashtable();
										tmor = ((TaskInfo) taskInfo.get(k))
												.getEntity();
										// The live name of the task's entity is preferred. The
										// name recorded in TaskInfo is the fallback when there is
										// no entity reference or the lookup returns null.
										if (tmor != null && vcHelper != null)
											targetName = (String) vcHelper
													.getDynamicProperty(tmor,
															"name");
										else
											targetName = ((TaskInfo) taskInfo
													.get(k)).getEntityName();

										if (targetName == null)
											targetName = ((TaskInfo) taskInfo
													.get(k)).getEntityName();

										descriptionId = ((TaskInfo) taskInfo
												.get(k)).getDescriptionId();
										if (descriptionId != null
												&& targetName != null) {
											String eName = null;

											// Two cases report the parent entity's name instead.
											// One is a descriptionId starting with Folder on a
											// folder named host or vm. The other is
											// ResourcePool.createResourcePool or
											// ResourcePool.createVApp on an entity named
											// Resources. If the parent cannot be read, the
											// original name stays.
											if (descriptionId
													.startsWith("Folder")
													&& (targetName
															.equalsIgnoreCase("host") || targetName
															.equalsIgnoreCase("vm")))
												eName = targetName;
											else if ((descriptionId
													.equalsIgnoreCase("ResourcePool.createResourcePool") && targetName
													.equalsIgnoreCase("Resources"))
													|| (descriptionId
															.equalsIgnoreCase("ResourcePool.createVApp") && targetName
															.equalsIgnoreCase("Resources")))
												eName = targetName;
											// for these tasks use the name of the parent entity
											if (eName != null) {
												ManagedObjectReference parentMOR = null;
												parentMOR = (ManagedObjectReference) vcHelper
														.getDynamicProperty(
																tmor, "parent");
												if (parentMOR != null) {
													targetName = (String) vcHelper
															.getDynamicProperty(
																	parentMOR,
																	"name");
												}
											}
										}

										entityName = ((TaskInfo) taskInfo
												.get(k)).getName();

										TaskInfoState status_state = null;
										status_state = ((TaskInfo) taskInfo
												.get(k)).getState();
										// String concatenation gives the state's string form, or
										// the text "null" when the task has no state.
										status = status_state + "";

										XMLGregorianCalendar qTime = ((TaskInfo) taskInfo
												.get(k)).getQueueTime();
										XMLGregorianCalendar sTime = ((TaskInfo) taskInfo
												.get(k)).getStartTime();
										XMLGregorianCalendar cTime = ((TaskInfo) taskInfo
												.get(k)).getCompleteTime();
										String key = ((TaskInfo) taskInfo
												.get(k)).getKey();
										int eventChainId = ((TaskInfo) taskInfo
												.get(k)).getEventChainId();
										// get the error and the reason for the task
										LocalizedMethodFault faultMsg = ((TaskInfo) taskInfo
												.get(k)).getError();
										TaskReason reason = ((TaskInfo) taskInfo
												.get(k)).getReason();
										lastRunTime = System.currentTimeMillis();
										ManagedObjectReference mor = ((TaskInfo) taskInfo
												.get(k)).getTask();
										if (qTime != null)
											createdDate = qTime
													.toGregorianCalendar()
													.getTime();
										if (sTime != null)
											startDate = sTime
													.toGregorianCalendar()
													.getTime();
										if (cTime != null)
											completeDate = cTime
													.toGregorianCalendar()
													.getTime();

										// A fault with a message sets State to error and puts the
										// message in Status. Otherwise Status is derived from the
										// state: success gives completed, running gives In
										// Progress, and anything else gives the state text itself.
										// Example: a task in the success state with no fault gets
										// Status completed.
										if (faultMsg != null) {
											String eMsg = faultMsg
													.getLocalizedMessage();
											if (eMsg != null) {
												status = "error";
												errInfo = eMsg;
											}
										}
										if (errInfo == null) {
											if (status
													.equalsIgnoreCase("success"))
												errInfo = "completed";
											else if (status
													.equalsIgnoreCase("running"))
												errInfo = "In Progress";
											else
												errInfo = status;
										}

										// found reason for the task
										if (reason != null) {
											// initiatedBy stays empty when the task has no reason
											// or a reason of another kind.
											if (reason instanceof TaskReasonUser)
												initiatedBy = ((TaskReasonUser) reason)
														.getUserName();
											else if (reason instanceof TaskReasonAlarm)
												initiatedBy = ((TaskReasonAlarm) reason)
														.getAlarmName();
											else if (reason instanceof TaskReasonSchedule)
												initiatedBy = ((TaskReasonSchedule) reason)
														.getName();
											else if (reason instanceof TaskReasonSystem) {
												initiatedBy = "System";
												// use the task description label
												// when the task has no name
												if ((entityName == null || entityName
														.length() == 0)
														&& ht_Task_Descriptions != null) {
													if (ht_Task_Descriptions
															.containsKey(descriptionId)) {
														entityName = (String) ht_Task_Descriptions
																.get(descriptionId);
													}
												}
											}
										}
										if (entityName != null)
											htTaskDetails.put("Name",
													entityName);
										if (targetName != null)
											htTaskDetails.put("Target",
													targetName);
										if (initiatedBy != null)
											htTaskDetails.put("InitatedBy",
													initiatedBy);
										if (createdDate != null)
											htTaskDetails.put("Date",
													createdDate);
										if (startDate != null)
											htTaskDetails.put("StartDate",
													startDate);
										if (completeDate != null)
											htTaskDetails.put("CompletedDate",
													completeDate);
										htTaskDetails.put("Status", errInfo);
										if (status != null)
											htTaskDetails.put("State", status);
										if (key != null)
											htTaskDetails.put("Key", key);
										lastRunTime = System.currentTimeMillis();
										htTaskDetails.put("EventChainId",
												new Integer(eventChainId));
										htTaskDetails.put("DescriptionId",
												descriptionId);
										HashMap htTaskList = null;
										// Tasks are grouped by descriptionId and then keyed by
										// task key. A repeated key under one descriptionId
										// replaces the earlier details.
										if (montiorHtTaskList
												.containsKey(descriptionId)) {
											htTaskList = (HashMap) montiorHtTaskList
													.get(descriptionId);
											if (htTaskList == null)
												htTaskList = new HashMap();
											htTaskList.put(key, htTaskDetails);
											montiorHtTaskList.put(
													descriptionId, htTaskList);
										} else {
											htTaskList = new HashMap();
											htTaskList.put(key, htTaskDetails);
											montiorHtTaskList.put(
													descriptionId, htTaskList);
										}
									}

								}
							}
						}
					}
				}
			}
			lastRunTime = System.currentTimeMillis();
			return montiorHtTaskList;
		} catch (Exception e) {
			System.out
					.println("Exception occured in VCTaskAndEventBase while collecting task details");
			e.printStackTrace();
			return null;
		}
	}

	/*
	 * This method is used for monitor the events and get the information
	 */
	public Hashtable monitorEvents(PropertyFilterSpec[] specs,
			boolean fetchChainIdEvents) {
		// Reads latestPage of an event collector and builds one of two shapes. With
		// fetchChainIdEvents false, it maps each event class name to a Vector of detail tables,
		// and migration, relocation and task events also get a RelatedEvents table. With it true,
		// it maps each class name to one small table, so later events of a class replace earlier
		// ones. Returns null when nothing was retrieved or processing threw.
		try {
			Hashtable ht_Events = new Hashtable();
			lastRunTime = System.currentTimeMillis();

			ObjectContent[] oCont = null;
			if (vcHelper != null) {
				ManagedObjectReference pc = null;
				vcHelper
						.lock(reportingName + " : " + "VCTaskAndEventBase ");
				try {
					if (vcHelper.getServiceContent() != null)
						pc = vcHelper.getServiceContent().getPropertyCollector();
					if (vcHelper.getService() != null) {
						// Same version split as in monitorTask: retrieveProperties up to 4.0, and
						// retrievePropertiesEx with default options above it.
						if (vcHelper.vcVersion <= 4.0f) {
							List objs = null;
							try {
								objs = vcHelper.getService().retrieveProperties(
										pc, Arrays.asList(specs));
							} catch (Exception ex) {
							}
							if (objs != null)
								oCont = (ObjectContent[]) objs
										.toArray(new ObjectContent[objs.size()]);
						} else {
							RetrieveOptions ro = new RetrieveOptions();
							RetrieveResult rslts = null;
							try {
								if (pc != null)
									rslts = vcHelper.getService()
											.retrievePropertiesEx(pc,
													Arrays.asList(specs), ro);
							} catch (Exception ex) {
							}
							ArrayList objcs = new ArrayList();
							if (rslts != null)
								objcs = vcHelper.getResultFromRetrieveResult(
										objcs, rslts, pc);
							if (objcs != null && objcs.size() > 0) {
								try {
									oCont = (ObjectContent[]) objcs
											.toArray(new ObjectContent[objcs
													.size()]);
								} catch (Exception ex) {
								}
							}
						}

					}
				} catch (Exception ex) {
				}
				vcHelper.unlock(reportingName + " : "
						+ "VCTaskAndEventBase ");
				lastRunTime = System.currentTimeMillis();
			}
			// A null here makes getVCEvents store null for that category, and the matching getter
			// then returns null.
			if (oCont == null) {
				System.out
						.println(this.reportingName
								+ " [VCTaskAndEventsBase] No Events retrieved!");
				return null;
			}

			// The helper lock has already been released, so getEventsUsingChainId below can take
			// it again for its own collector.
			for (int i = 0; i < oCont.length; i++) {
				lastRunTime = System.currentTimeMillis();
				List dps = oCont[i].getPropSet();
				if (dps != null) {
					for (int j = 0; j < dps.size(); j++) {
						lastRunTime = System.currentTimeMillis();
						DynamicProperty dp = (DynamicProperty) dps.get(j);
						if (dp.getVal() instanceof ArrayOfEvent) {
							ArrayOfEvent aoe = (ArrayOfEvent) dp.getVal();
							lastRunTime = System.currentTimeMillis();
							if (aoe == null) {
								return null;
							}
							List events = aoe.getEvent();
							if (events == null) {
								System.out.println("No new events");
							} else {
								int num = events.size();
								for (int k = 0; k < num; k++) {
									lastRunTime = System.currentTimeMillis();
									Hashtable htEventDetails = new Hashtable();

									String eventId = "";
									String eventMsg = "";
									String userName = "";
									String chainId = "";
									String clusterName = "";
									String displayName = "";
									String vmName = "";
									ManagedObjectReference vmRef = null;
									String dcName = "";

									Event event = (Event) events.get(k);
									XMLGregorianCalendar caltime = event
											.getCreatedTime();
									Date timeOfTheEvent = caltime
											.toGregorianCalendar().getTime();
									String eTime = timeOfTheEvent.toString();
									int key = event.getKey();
									userName = event.getUserName();
									eventMsg = event.getFullFormattedMessage();
									int eventChainId = event.getChainId();
									HostEventArgument hea = event.getHost();
									if (hea != null)
										displayName = hea.getName();

									VmEventArgument vea = event.getVm();
									if (vea != null) {
										lastRunTime = System.currentTimeMillis();
										vmName = vea.getName();
										vmRef = vea.getVm();
									}
									DatacenterEventArgument datacenter = event
											.getDatacenter();
									if (datacenter != null) {
										dcName = datacenter.getName();
									}
									ComputeResourceEventArgument computeResource = event
											.getComputeResource();
									if (computeResource != null) {
										String name = computeResource.getName();
										ManagedObjectReference computeMor = computeResource
												.getComputeResource();
										lastRunTime = System.currentTimeMillis();
										if (computeMor != null) {
											String typeName = computeMor
													.getType();
											if (typeName != null
													&& typeName
															.equalsIgnoreCase("ClusterComputeResource"))
												clusterName = name;
										}
									}
									// Missing or empty names, user and message are stored as "-",
									// so consumers get a non-empty string for these keys.
									if (clusterName == null
											|| clusterName.length() == 0)
										clusterName = "-";
									if (displayName == null
											|| displayName.length() == 0)
										displayName = "-";
									if (vmName == null || vmName.length() == 0)
										vmName = "-";
									if (dcName == null || dcName.length() == 0)
										dcName = "-";
									if (userName == null
											|| userName.length() == 0)
										userName = "-";
									if (eventMsg == null
											|| eventMsg.length() == 0)
										eventMsg = "-";
									chainId = eventChainId + "";
									eventId = key + "";
									// The vim25 package prefix is stripped, for example
									// com.vmware.vim25.VmRelocatedEvent becomes VmRelocatedEvent.
									// This short name is the key in the result.
									String className = event.getClass()
											.getName();
									lastRunTime = System.currentTimeMillis();
									if (className
											.startsWith("com.vmware.vim25.")) {
										int beg = "com.vmware.vim25.".length();
										if (className.length() > beg)
											className = className
													.substring(beg);
									}
									if (!fetchChainIdEvents) {
										// For these event classes a second collector fetches every
										// event that shares the chain id. The nested call passes
										// true, so it does not recurse further. It costs one extra
										// collector for each matching event.
										if (className
												.equalsIgnoreCase("VmRelocateFailedEvent")
												|| className
														.equalsIgnoreCase("VmRelocatedEvent")
												|| className
														.indexOf("Migrated") >= 0
												|| className
														.indexOf("Migration") >= 0
												|| className
														.indexOf("TaskEvent") >= 0) {
											Hashtable htEvents = getEventsUsingChainId(eventChainId);
											if (htEvents != null)
												htEventDetails.put(
														"RelatedEvents",
														htEvents);
										}
										htEventDetails
												.put("EventType", className);
										htEventDetails.put("EventId", eventId);
										htEventDetails.put("EventMsg",
												eventMsg);
										htEventDetails.put("UserName",
												userName);
										htEventDetails.put("CreatedTime",
												timeOfTheEvent);
										htEventDetails.put("ChainId", chainId);
										htEventDetails.put("ClusterName",
												clusterName);
										htEventDetails.put("HostDisplayName",
												displayName);
										htEventDetails.put("VmName", vmName);
										if (vmRef != null)
											htEventDetails.put("VmRef",
													vmRef.getValue());
										htEventDetails.put("DataCenterName",
												dcName);
										// Events are grouped by short class name and appended in
										// the order latestPage returns them.
										Vector vEvents = null;
										if (ht_Events
												.containsKey(className)) {
											vEvents = (Vector) ht_Events
													.get(className);
											if (vEvents == null)
												vEvents = new Vector();
											vEvents.add(htEventDetails);
											ht_Events.put(className, vEvents);
										} else {
											vEvents = new Vector();
											vEvents.add(htEventDetails);
											ht_Events.put(className, vEvents);
										}
									} else {
										// Chain mode keeps only host, cluster, message and time,
										// with one entry per class name.
										Hashtable ht = new Hashtable();
										ht.put("HostDisplayName", displayName);
										ht.put("ClusterName", clusterName);
										ht.put("EventMsg", eventMsg);
										ht.put("CreatedTime", timeOfTheEvent);
										ht_Events.put(className, ht);
									}
									lastRunTime = System.currentTimeMillis();
								}
							}
						}
					}
					lastRunTime = System.currentTimeMillis();
				}
			}
			lastRunTime = System.currentTimeMillis();
			return ht_Events;
		} catch (Exception e) {
			System.out
					.println("Exception occured in VCEventsBase while collecting event details");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Takes a pooled connection and wraps it in a new VCHelper. Returns false and leaves vcHelper
	 * unchanged when the pool gives none. The URL is kept in up for the later freeConnection.
	 */
	public boolean getVCConnection(URL urlVC, String vcUser, String vcPwd) {
		up = urlVC;
		vcConn = Vm25ConnectionPool.getConnection(urlVC, vcUser, vcPwd);
		if (vcConn == null) {
			return false;
		}

		vcHelper = new VCHelper(vcConn);
		lastRunTime = System.currentTimeMillis();
		return true;
	}

	/**
	 * Returns the connection to the pool and clears both references. The collector and retrieval
	 * methods above then return null or do nothing.
	 */
	public void disconnectVC() {
		Vm25ConnectionPool.freeConnection(up, vcConn);
		vcConn = null;
		vcHelper = null;
	}

	/**
	 * Polls vcThread.done every 50 ms or less and returns true as soon as it is set. The deadline
	 * is timeout after the latest lastRunTime, so each heartbeat from the collection extends it.
	 * When it passes, the thread is interrupted, the connection is flagged with isAnyTimeout, and
	 * false is returned.
	 */
	private boolean checkForTimeout(VCConnectionThread vcThread) {
		long timeoutOccurred = 0, timeSlice = 50, mytimeout, initTimeout, diff = 0, Actual = 10;

		// TIME_OUT_VmAPI is multiplied by 1000 to give milliseconds. Zero falls back to five times
		// msecPerMin.
		timeout = (EgMainAgent.TIME_OUT_VmAPI) * 1000L;
		if (timeout == 0)
			timeout = 5 * EgConfigInfo.msecPerMin;

		initTimeout = lastRunTime + timeout;

		while (true) {
			mytimeout = System.currentTimeMillis();
			if (timeSlice > 0) {
				suspendForPeriod(timeSlice);
			}

			if (vcThread.done) {
				// data collection completion.
				return true;
			}

			// lastRunTime was reset - keep waiting
			if (lastRunTime < 0) {
				timeSlice = 50;
				continue;
			}

			mytimeout = System.currentTimeMillis();
			Actual = 10;

			// diff is the time left before the deadline, counted from the last heartbeat. The loop
			// gives up once diff reaches zero. With timeout 300000 ms it stops after 300000 ms
			// without lastRunTime moving.
			diff = (lastRunTime + timeout) - mytimeout;

			// If timeout happen already
			if (timeSlice <= 0 || diff <= 0) {
				// hung - and collection hasn't worked for a while
				break;
			} else if (Actual < 0) {
				break;
			} else { // there is still time left
				// decrease the timeout slice if possible
				timeSlice = diff;
				// While diff is above 50, polling stays at 50 ms. A diff of 1 to 50 shortens the
				// next sleep.
				if (timeSlice > 50 || timeSlice < 0) {
					timeSlice = 50;
				}
				continue;
			}
		}

		/*
		 * If the data collection is not done by this time we interrupt the
		 * thread
		 */
		System.err
				.println("VCTaskAndEvents VCConnectionThread  for  timeout happened ... "
						+ timeSlice
						+ " diff = "
						+ diff
						+ " timeout = "
						+ timeout + " Actual " + Actual);
		// Interrupting only asks the thread to stop. The yield and the 50 ms sleep give it a
		// moment to react before this method returns and the caller resets state.
		vcThread.interrupt();
		Thread.currentThread();
		// try to give a CPU slice back to thread if says
		Thread.yield();
		try { // also a sleep to free CPU exclusively to timeout executor
			Thread.currentThread();
			Thread.sleep(50);
		} catch (Exception ex) {
		}
		if (vcConn != null)
			vcConn.isAnyTimeout = true;
		return false;
	}

	/**
	 * Sleeps until the deadline computed at entry, sleeping again after an early or interrupted
	 * wake. Each sleep lasts at least EgAgentCommon.minimumSleep, so a short remainder is rounded
	 * up to that minimum.
	 */
	private void suspendForPeriod(long duration) {
		long ntime = System.currentTimeMillis() + duration;
		while (duration > 0) {
			if (duration < EgAgentCommon.minimumSleep)
				duration = EgAgentCommon.minimumSleep; // sleep at least the
			// minimum sleep period
			try {
				Thread.sleep(duration);
			} catch (Exception ex) {
				System.out.println(ex);
			}
			duration = ntime - System.currentTimeMillis();
		}
	}

	/**
	 * Each getter returns a shallow clone. Callers can add or remove keys freely, but the nested
	 * task and event tables are shared with this object. A null return means the field is null,
	 * for example after a retrieval returned nothing.
	 */
	public Hashtable getAllStartedTaskDetails() {
		if (this.ht_Started_Task_Details != null)
			return (Hashtable) this.ht_Started_Task_Details.clone();
		else
			return null;
	}

	public Hashtable getAllCompletedTaskDetails() {
		if (this.ht_Completed_Task_Details != null)
			return (Hashtable) this.ht_Completed_Task_Details.clone();
		else
			return null;
	}

	/**
	 * These two read the static ini caches, which every target shares.
	 */
	public Hashtable getFilterTypesFromIni() {
		if (this.ht_VcTaskFilters != null)
			return (Hashtable) this.ht_VcTaskFilters.clone();
		else
			return null;
	}

	public Hashtable getTaskTypesFromEgTestsIni() {
		if (this.ht_TaskTypesFromVmTasks != null)
			return (Hashtable) this.ht_TaskTypesFromVmTasks.clone();
		else
			return null;
	}

	public Hashtable getTaskDescriptionDetails() {
		if (this.ht_Task_Descriptions != null)
			return (Hashtable) this.ht_Task_Descriptions.clone();
		else
			return null;
	}

	public Hashtable getInfoEventDetails() {
		if (this.ht_Info_Event_Details != null)
			return (Hashtable) this.ht_Info_Event_Details.clone();
		else
			return null;
	}

	public Hashtable getErrorEventDetails() {
		if (this.ht_Error_Event_Details != null)
			return (Hashtable) this.ht_Error_Event_Details.clone();
		else
			return null;
	}

	public Hashtable getUserEventDetails() {
		if (this.ht_User_Event_Details != null)
			return (Hashtable) this.ht_User_Event_Details.clone();
		else
			return null;
	}

	public Hashtable getWarningEventDetails() {
		if (this.ht_Warning_Event_Details != null)
			return (Hashtable) this.ht_Warning_Event_Details.clone();
		else
			return null;
	}

	/**
	 * Collects every event sharing eventChainId, with no time or entity filter and a page size of
	 * 100, by calling monitorEvents in chain mode. Returns an empty table when no collector can be
	 * created, and null when the chain read finds nothing or an exception occurs.
	 */
	public Hashtable getEventsUsingChainId(int eventChainId) {
		try {
			Hashtable ht_Events = new Hashtable();
			lastRunTime = System.currentTimeMillis();
			EventFilterSpec efs = new EventFilterSpec();
			efs.setEventChainId(new Integer(eventChainId));
			ManagedObjectReference eventHCR = null;
			lastRunTime = System.currentTimeMillis();
			if (vcHelper != null) {
				ManagedObjectReference eventMgr = null;
				vcHelper
						.lock(reportingName + " : " + "VCTaskAndEventBase ");
				try {
					eventMgr = vcHelper.getServiceContent().getEventManager();
					if (eventMgr != null) {
						try {
							if (vcHelper.getService() != null) {
								eventHCR = vcHelper.getService()
										.createCollectorForEvents(eventMgr, efs);
							}
						} catch (Exception ex) {
						}
						lastRunTime = System.currentTimeMillis();
					}
					try {
						if (vcHelper.getService() != null && eventHCR != null)
							vcHelper.getService().setCollectorPageSize(
									eventHCR, 100);
					} catch (Exception ex) {
					}
				} catch (Exception ex) {
				}
				vcHelper.unlock(reportingName + " : "
						+ "VCTaskAndEventBase ");
			}
			lastRunTime = System.currentTimeMillis();
			if (eventHCR != null) {
				PropertyFilterSpec[] filters = createTaskFilterSpec(eventHCR);
				if (filters != null)
					ht_Events = monitorEvents(filters, true);
				destroyHistoryCollector(eventHCR);
			}
			return ht_Events;
		} catch (Exception e) {
			System.out
					.println("Exception occured in VCTasksAndEventBase while collecting events related to chain id");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Manual check: builds one instance from the command-line arguments and runs three cycles a
	 * minute apart, printing the started tasks and the four event tables after each successful
	 * cycle. Because of the 90% spacing in isDataCollected, a measure period above about 66,667 ms
	 * makes the later cycles return the cached result.
	 */
	public static void main(String[] args) {
		try {
			VCTaskAndEventBase obj = new VCTaskAndEventBase(args);
			for (int z = 0; z < 3; z++) {
				boolean isDataCollected = obj.isDataCollected();
				System.out.println("Is Data collected = " + isDataCollected);
				if (isDataCollected) {
					Hashtable ht_AllStartedTasks = obj
							.getAllStartedTaskDetails();
					System.out
							.println("ht_AllStartedTasks =" + ht_AllStartedTasks);

					Hashtable ht_infoEvt = obj.getInfoEventDetails();
					System.out.println("ht_infoEvt =" + ht_infoEvt);
					Hashtable ht_errorEvt = obj.getErrorEventDetails();
					System.out.println("ht_errorEvt =" + ht_errorEvt);
					Hashtable ht_userEvt = obj.getUserEventDetails();
					System.out.println("ht_userEvt =" + ht_userEvt);
					Hashtable ht_warningEvt = obj.getWarningEventDetails();
					System.out.println("ht_warningEvt =" + ht_warningEvt);
				}
				try {
					Thread.sleep(1 * 60 * 1000);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} catch (Exception e) {
			System.out
					.println("Formet should be :java VCTaskAndEventBase <VCIP> <user> <pass> <ssl>");
			System.out.println("Caught Exception :  Name : "
					+ e.getClass().getName() + " Message : " + e.getMessage()
					+ " Trace : ");
			e.printStackTrace();
		}

	}
}
