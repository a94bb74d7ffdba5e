/*
 * Runs one TCP listener on a port read from an ini file, accepting connections on its own thread
 * and handing each socket to a ChildThread, while tracking sockets in four lists keyed by
 * connection type (BTM, CLR, AZURE_BTM, AZURE_CLR). createServerSocket opens the listener and
 * starts run(); closeServerSocket closes the tracked sockets and the listener, which makes
 * accept() throw so run() cleans up and, if restartServer is set, builds a new listener.
 * assignToAvailableThread and removeConnection spread named children over a bounded pool of
 * DTMProcessThread objects through threadMap, and updateProcessThdList retires pool threads left
 * without children. It also stores per-profile Settings and descriptor thresholds, broadcasts text
 * lines to one socket list, and logs errors to a file rotated at about 5 MB.
 */
package unnamed;

import com.eg.IniFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ServerSocketCreator extends Thread 
{
	/**
	 * Created lazily by getInstance; removeInstance clears it so the next getInstance builds a
	 * fresh object.
	 */
	private static ServerSocketCreator instance = null;

	private ServerSocket listener = null;
	/**
	 * Read by run() after the listener fails: only when true does it recreate the listener.
	 * closeServerSocket overwrites it with its argument.
	 */
	private boolean restartServer = true;
	/**
	 * The accept-loop thread; run() compares against it in its finally block.
	 */
	private Thread thread;
	/**
	 * Sockets accepted by run() start here through setConnection; it is also the BTM broadcast
	 * target, and its size picks the fallback process thread in assignToAvailableThread.
	 */
	private Vector clientSocketLister;
	private Vector clrSocketLister;
	private Vector azureBtmSocketLister = new Vector();
	private Vector azureClrSocketLister = new Vector();

	/**
	 * Both map profileKey to an inner Hashtable: mapSettings holds key to Settings,
	 * descriptorThresholds holds key to a threshold string.
	 */
	private Hashtable mapSettings, descriptorThresholds;
	/**
	 * Built with new String so each lock is its own object rather than a shared interned literal.
	 * sync guards instance creation; syncString guards the process-thread pool and threadMap.
	 */
	private static String sync = new String("SocketCreatorSync");
	private static String syncString = new String("DotNetBtm");

	/**
	 * Set true when run() starts; createServerSocket returns early while it is set, and
	 * closeServerSocket clears it.
	 */
	private static boolean isServerSocketCreated =false;
	/**
	 * Maps each socket passed to setToLister to its ChildThread; only the CLR branch of
	 * removeConnection removes entries.
	 */
	private Hashtable clrSocketChildThdHash = new Hashtable();
	/**
	 * Child name to the DTMProcessThread holding that child; updateProcessThdList treats any pool
	 * thread not found among its values as idle.
	 */
	private Hashtable threadMap = new Hashtable();
	private Vector processThreadList = new Vector();	
	private int processThreadLimit = 50;
	/**
	 * Suffix for the next "eG_ProcessThd_" name; it only grows, so names are never reused, even
	 * when a dead thread's slot is refilled.
	 */
	private int processThreadCount = 1;

	private com.eg.EgDateInfo dateInfo = new com.eg.EgDateInfo();
	private PrintWriter logWriter;
	private static final int fileSizeLimit = 5000000; 	//5MB
	private String errorLogFilePath = EgInstallInfo.getInstallDir() + "/agent/logs/dotnetthread/error_log";

	public static final String BTM_TYPE 		= "BTM";
	public static final String CLR_TYPE 		= "CLR";
	public static final String AZURE_BTM_TYPE 	= "AZURE_BTM";
	public static final String AZURE_CLR_TYPE 	= "AZURE_CLR";

	private ServerSocketCreator()
	{
		listener = null;
		mapSettings = new Hashtable();
		descriptorThresholds = new Hashtable();
		clientSocketLister = new Vector();
		clrSocketLister = new Vector();
		azureClrSocketLister = new Vector();
		azureBtmSocketLister = new Vector();
	}

	/**
	 * Double-checked locking on sync, so concurrent first callers build only one instance.
	 */
	public static ServerSocketCreator getInstance()
	{
		if(instance == null)
		{
			synchronized (sync)
			{
				if(instance == null)
					instance = new ServerSocketCreator();
			}
		}
		return instance;
	}

	public static void removeInstance()
	{
		instance = null;
	}

	/**
	 * The new limit is only consulted by later assignToAvailableThread calls; lowering it removes
	 * no existing pool threads.
	 */
	public void setThreadLimit(int limit)
	{
		System.out.println("[ServerSocketCreator] setThreadLimit() ="+limit);
		if(processThreadLimit != limit)
			processThreadLimit = limit;
	}

	public int getThreadLimit()
	{
		return processThreadLimit;
	}

	/**
	 * Returns true at once when a listener is already running, true after opening the listener and
	 * starting both threads, and false after logging any exception.
	 */
	public boolean createServerSocket()
	{
		boolean isCreated = false;

		try
		{
			if(isServerSocketCreated)
			{
				return true;
			}

			IniFile iniFileObj = new IniFile(EgInstallInfo.getInstallDir() +"/agent/config/eg_DotnetServer.ini", false);
			String portobj = iniFileObj.getValue("EG_DOTNET_SERVER_DATA", "PORT");

			String backLogobj  = iniFileObj.getValue("SERVER_SOCKET_SETTINGS", "BACKLOG");
			String timeoutObj  = iniFileObj.getValue("SERVER_SOCKET_SETTINGS", "TIME_OUT");

			// Each setting keeps its default when parsing throws for any reason, e.g. a missing or
			// non-numeric PORT leaves 14001, while " 15000 " is trimmed to 15000.
			int port = 14001;
			int backlog = 10;
			// 0 makes accept() wait forever. A nonzero value makes accept() time out once it elapses
			// with no connection, and run() then keeps listening on the same listener.
			int timeout = 0;

			try
			{
				port = Integer.parseInt(portobj.trim());
			}
			catch (Exception e) {	}

			try
			{
				backlog = Integer.parseInt(backLogobj.trim());
			}
			catch (Exception e) {	}

			try
			{
				timeout = Integer.parseInt(timeoutObj.trim());
			}
			catch (Exception e) {	}

			if(DTMProfilerHelper.debugFlag >= 1)
				System.out.println("[ServerSocketCreator] creating new instance of serversocket at port ="+port);

			listener = new ServerSocket(port, backlog);
			listener.setSoTimeout(timeout);
			isCreated = true;
			// This object runs as the Runnable of a new Thread rather than being started itself,
			// so `thread` is the thread that run() checks in its finally block.
			thread = new Thread(this);
			thread.start(); // start the thread
					
			System.out.println("[ServerSocketCreator] DTMProfilerHelper start()... ");
			DTMProfilerHelper.getInstance().startThread();
		}
		catch (SocketException e)
		{
			logToErrorFile("Error", "[ServerSocketCreator]", EgInstallInfo.getStackTraceAsString(e));
			isCreated = false;
		}
		catch (IOException e)
		{	
			logToErrorFile("Error", "[ServerSocketCreator]", EgInstallInfo.getStackTraceAsString(e));
			isCreated = false;
		}
		catch (Exception e)
		{	
			logToErrorFile("Error", "[ServerSocketCreator]", EgInstallInfo.getStackTraceAsString(e));
			isCreated = false;
		}
		return isCreated;
	}

	public ServerSocket getServerSocket()
	{
		return listener;
	}

	/**
	 * The restart choice is stored before the listener is closed, because closing it makes
	 * accept() in run() throw and run() then reads restartServer to decide whether to recreate.
	 * Tracked sockets are closed but stay in their lists.
	 */
	public void closeServerSocket(boolean restartSS)
	{		
		isServerSocketCreated = false;
		try
		{
			System.out.println("[ServerSocketCreator] DTMProfilerHelper stopThread()... ");
			DTMProfilerHelper.getInstance().stopThread();
			
			closeAllSockets();
			restartServer = restartSS;
			if(listener != null)
				listener.close();
		}
		catch (IOException e)
		{
			logToErrorFile("Error", "ServerSocketCreator : CloseServerSocket() ", EgInstallInfo.getStackTraceAsString(e));
		}
	}	

	/**
	 * Below the limit every child gets a new pool thread. At the limit it reuses the first slot
	 * whose thread is null or dead (refilled with a fresh thread) or whose thread has done set,
	 * else a slot chosen by modulo. The choice is recorded in threadMap under childName.
	 */
	public void assignToAvailableThread(String childName, String socketType)
	{
		DTMProcessThread pThread = null;
		boolean isChildAdded = false;
		try
		{
			synchronized(syncString)
			{
				if(processThreadList == null)
					processThreadList = new Vector();

				int thdCount = processThreadList.size();

				if(thdCount >= processThreadLimit)
				{
					for(int nIndx=0; nIndx<thdCount; nIndx++)
					{
						pThread  = (DTMProcessThread)processThreadList.get(nIndx);

						if (pThread == null || !pThread.isAlive())
						{
							pThread = new DTMProcessThread("eG_ProcessThd_"+processThreadCount);
							processThreadCount++;
							processThreadList.set(nIndx, pThread);
							pThread.addChildThread(childName, socketType);
							isChildAdded = true;
							break;
						}
						else if(pThread.done)
						{
							pThread.addChildThread(childName, socketType);
							isChildAdded = true;
							break;
						}
					}
					if(!isChildAdded)
					{
						// Example: limit 50 with 53 sockets in clientSocketLister gives index 3;
						// an index past the end of the list falls back to 0.
						int index = clientSocketLister.size() % processThreadLimit;
						if ((index + 1) > processThreadList.size())
							index = 0;
						pThread = (DTMProcessThread)processThreadList.get(index);
						pThread.addChildThread(childName, socketType);
					}
				}
				else
				{
					String pThreadName = "eG_ProcessThd_"+processThreadCount;
					processThreadCount++;
					pThread = new DTMProcessThread(pThreadName);
					processThreadList.add(pThread);
					pThread.addChildThread(childName, socketType);
				}
				threadMap.put(childName, pThread);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Accept timeouts just loop; any other exception, including the one caused by
	 * closeServerSocket, ends the loop and runs the cleanup and optional restart below. Connection
	 * names count up from eGDrones_1 per run() call.
	 */
	public void run()
	{
		Socket mySocket = null;
		String childThdName = "";
		isServerSocketCreated =true;
		try
		{
			int connCount = 1;			
			while(true)
			{
				ChildThread child = null;
				if(DTMProfilerHelper.debugFlag >= 1)
					System.out.println("ServerSocketCreator: Listening..");

				try
				{
					mySocket = getInstance().getServerSocket().accept();
				}
				catch (SocketTimeoutException ste)
				{
					continue;
				}

				child = new ChildThread(mySocket);

				childThdName = "eGDrones_"+connCount;

				// The socket is listed before the child starts, so it is already tracked once the
				// child runs.
				setConnection(mySocket);

				child.open(childThdName); // start the child thread

				connCount++;
			}
		}
		catch (Exception e)
		{
			try
			{
				logToErrorFile("Error", "ServerSocketCreator", EgInstallInfo.getStackTraceAsString(e));				
				closeServerSocket(restartServer);
				// mySocket and childThdName refer to the last accepted connection, or null and ""
				// if none was accepted.
				removeConnection(mySocket, childThdName, "ALL");
				if(mySocket != null)
					mySocket.close();
				if(restartServer)
				{
					logToErrorFile("Error", "ServerSocketCreator",  "Attempting to recreate the server socket..");
					// This assigns a new accept thread to `thread`, so the finally block below
					// sees a different thread.
					getInstance().createServerSocket();
				}
			}
			catch (IOException e1)
			{	
				logToErrorFile("Error", "ServerSocketCreator : Exception is caught while closing the server socket ", EgInstallInfo.getStackTraceAsString(e1));
			}

		} 
		finally
		{
			// After a restart `thread` points at the new accept thread, so the finishing old
			// thread leaves the flag for the new one.
			if(thread == Thread.currentThread())
				isServerSocketCreated =false;
			if(DTMProfilerHelper.debugFlag >= 1)
				System.out.println("[ServerSocketCreator] Server Socket got closed gracefully");
		}
	}

	/**
	 * Moves a socket out of clientSocketLister into the list for its type (CLR, AZURE_BTM or
	 * AZURE_CLR, case-insensitive) and records its ChildThread; any other type leaves it only
	 * removed. Only the removal runs under syncString.
	 */
	public void setToLister(Socket socObj, ChildThread child, String socketType)
	{
		try
		{
			synchronized(syncString)
			{
				clientSocketLister.remove(socObj);
			}

			if(socObj != null)
			{
				clrSocketChildThdHash.put(socObj, child);

				if (socketType.equalsIgnoreCase(CLR_TYPE))
					clrSocketLister.add(socObj);
				else if (socketType.equalsIgnoreCase(AZURE_BTM_TYPE))
					azureBtmSocketLister.add(socObj);
				else if (socketType.equalsIgnoreCase(AZURE_CLR_TYPE))
					azureClrSocketLister.add(socObj);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A null socket is ignored.
	 */
	public void setConnection(Socket socObj)
	{	
		try
		{
			if(socObj != null)			
				clientSocketLister.add(socObj);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * child is looked up as a threadMap key, which assignToAvailableThread fills with childName. BTM
	 * types detach the child and prune process threads; CLR types notify a helper. An unknown type
	 * does nothing.
	 */
	public void removeConnection(Socket socObj, String child, String socketType)
	{
		DTMProcessThread pThread = null;
		try
		{
			if(socketType.equalsIgnoreCase(BTM_TYPE))
			{
				if(socObj != null)
					clientSocketLister.remove(socObj);

				if(threadMap != null)
				{
					pThread  = (DTMProcessThread)threadMap.get(child);

					if(pThread != null && pThread.isAlive())
						pThread.removeChildThread(child);

					threadMap.remove(child);
				}
				updateProcessThdList();
			}
			else if(socketType.equalsIgnoreCase(AZURE_BTM_TYPE))
			{
				if(socObj != null)
					azureBtmSocketLister.remove(socObj);
				
				if(threadMap != null)
				{
					pThread  = (DTMProcessThread)threadMap.get(child);
	
					if(pThread != null && pThread.isAlive())
						pThread.removeChildThread(child);
	
					threadMap.remove(child);
				}
				updateProcessThdList();
			}
			else if(socketType.equalsIgnoreCase(CLR_TYPE))
			{
				if(socObj != null)
				{
					clrSocketLister.remove(socObj);				
					clrSocketChildThdHash.remove(socObj);
				}
				DTMProfilerHelper.getInstance().removeChildThread(child);
			}
			else if(socketType.equalsIgnoreCase(AZURE_CLR_TYPE))
			{
				if(socObj != null)
					azureClrSocketLister.remove(socObj);
				
				DTMAzureHelper.getInstance().removeChildThread(child);
			}
			else if(socketType.equalsIgnoreCase("ALL"))
			{
				if(socObj != null)
				{
					clientSocketLister.remove(socObj);
					clrSocketLister.remove(socObj);
					azureBtmSocketLister.remove(socObj);
					azureClrSocketLister.remove(socObj);
				}
				if(threadMap != null)
				{
					pThread  = (DTMProcessThread)threadMap.get(child);

					if(pThread != null && pThread.isAlive())
						pThread.removeChildThread(child);

					threadMap.remove(child);
				}
				updateProcessThdList();

				DTMProfilerHelper.getInstance().removeChildThread(child);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Works on clones under syncString: pool threads that are not values in threadMap hold no
	 * child, so live ones get the terminate flag and all are dropped from the pool. Example: pool
	 * [P1, P2, P3] with threadMap values {P1, P3} flags and removes P2.
	 */
	private void updateProcessThdList()
	{
		try
		{
			if(processThreadList == null)
				processThreadList = new Vector();
	
			synchronized(syncString)
			{
			Vector processThreadListLsntr = (Vector)processThreadList.clone();
			if(processThreadListLsntr == null || processThreadListLsntr.size() == 0)
				return;
			if(threadMap == null)
				threadMap = new Hashtable();
	
			Hashtable threadMapLsntr = (Hashtable)threadMap.clone();
	
			DTMProcessThread pThread = null;
			if(threadMapLsntr.size() > 0)
			{
				Enumeration threadObj = threadMapLsntr.elements();
				while(threadObj.hasMoreElements())
				{
					pThread = (DTMProcessThread)threadObj.nextElement();
					processThreadListLsntr.remove(pThread);
				}
			}
			if(processThreadListLsntr.size() == 0)
				return;
	
			int thdCount = processThreadListLsntr.size();
			for(int nIndx=0; nIndx<thdCount; nIndx++)
			{
				pThread  = (DTMProcessThread)processThreadListLsntr.get(nIndx);
				if(pThread == null || !pThread.isAlive())
					continue;
	
				pThread.setTerminateFlag(true);
			}
			processThreadList.removeAll(processThreadListLsntr);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for a null key, an unknown profile or an unknown key; a null profileKey makes
	 * Hashtable.get throw, which is caught, so null comes back too.
	 */
	public Settings getSettings(String key, String profileKey)
	{
		Settings stObj = null;
		if(key == null)
			return  stObj;
		try
		{
			Hashtable settings = (Hashtable)mapSettings.get(profileKey);
			if(settings == null)
				settings = new Hashtable();

			stObj = (Settings)settings.get(key);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return  stObj;
	}

	/**
	 * A null key yields "", but a key absent from the profile yields null.
	 */
	public String getDescriptorThreshold(String key, String profileKey)
	{
		String descDuration = "";
		if(key == null)
			return  descDuration;
		try
		{
			Hashtable threshold = (Hashtable)descriptorThresholds.get(profileKey);
			if(threshold == null)
				threshold = new Hashtable();
			descDuration = (String)threshold.get(key);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return  descDuration;
	}

	/**
	 * Creates the profile's inner table on first use; a null settings or profileKey makes
	 * Hashtable throw, which is caught, so nothing is stored.
	 */
	public void setSettingsInformation(String key, Settings settings, String profileKey)
	{
		Hashtable settingsProfile = null;
		if(key == null)
			return;
		try
		{
			settingsProfile = (Hashtable)mapSettings.get(profileKey);
			if(settingsProfile == null)
				settingsProfile = new Hashtable();

			settingsProfile.put(key,settings);

			mapSettings.put(profileKey, settingsProfile);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns a shallow clone, so callers can change the table without touching the stored one,
	 * though the Settings objects inside are shared.
	 */
	public Hashtable getAllSettings(String profileKey)
	{
		Hashtable allObj = new Hashtable();

		try
		{
			allObj = (Hashtable)mapSettings.get(profileKey);
			if(allObj == null)
				allObj = new Hashtable();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return (Hashtable)allObj.clone();
	}

	/**
	 * An unknown profileKey removes from a throwaway table, so nothing changes.
	 */
	private void removeConfigSettings(String profileKey, String profile)
	{
		Hashtable config = new Hashtable();
		try
		{
			config = (Hashtable)mapSettings.get(profileKey);
			if(config == null)
				config = new Hashtable();

			config.remove(profile);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setDescriptorThreshold(String key, String threshold, String profileKey)
	{
		Hashtable descThreshold = null;

		if(key == null)
			return;
		try
		{
			descThreshold = (Hashtable)descriptorThresholds.get(profileKey);

			if(descThreshold == null)
				descThreshold = new Hashtable();

			descThreshold.put(key, threshold);

			descriptorThresholds.put(profileKey, descThreshold);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public Hashtable getAllDescriptorThreshold(String profileKey)
	{
		Hashtable allObj = new Hashtable();
		try
		{
			allObj = (Hashtable)descriptorThresholds.get(profileKey);
			if(allObj == null)
				allObj = new Hashtable();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return (Hashtable)allObj.clone();
	}

	private void removeThreshold(String profileKey, String profile)
	{
		Hashtable descThreshold = null;
		try
		{
			descThreshold = (Hashtable)descriptorThresholds.get(profileKey);
	
			if(descThreshold == null)
				descThreshold = new Hashtable();
	
			descThreshold.remove(profile);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * profileKey doubles as the socket type for the removal notice, so the notice goes to the
	 * matching socket list and a profileKey matching no type sends nothing; the stored settings
	 * and thresholds are removed after.
	 */
	public void removeSettings(String profile, String profileKey)
	{
		try
		{
			if(profile == null)
				return;

			broadcast("-&eGRemove&-#"+profile,profileKey);
			removeConfigSettings(profileKey,profile);
			removeThreshold(profileKey,profile);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Appends "#END_BLOCK#" when absent plus a newline, e.g. "-&eGRemove&-#P1" is sent as
	 * "-&eGRemove&-#P1#END_BLOCK#\n" in UTF-8. It iterates a clone so list changes during the send
	 * do not disturb it, and an IOException on one socket is logged while the rest still receive
	 * the data.
	 */
	private void broadcast(String data, Vector socketList)
	{
		try
		{
			if(socketList == null || socketList.size() == 0)
			{
				if(DTMProfilerHelper.debugFlag >= 1)
					System.out.println("ServerSocketCreator:No cilent socket recieved....");
				return;
			}

			if(!data.endsWith("#END_BLOCK#"))
				data +="#END_BLOCK#";

			Socket sObj = null;
			socketList = (Vector)socketList.clone();
			int itrCnt = socketList.size();

			for (int cnt=0;cnt<itrCnt; cnt++)
			{
				try
				{
				sObj = (Socket)socketList.get(cnt);

				// The writer is flushed but not closed, since closing it would close the socket's
				// output stream.
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(sObj.getOutputStream(), "UTF-8"));

				writer.write(data+"\n");

				writer.flush();

				if (DTMProfilerHelper.debugFlag >= 1)
					System.out.println("[ServerSocketCreator] Broadcasting : "+data);
				}
				catch (IOException e)
				{
					logToErrorFile("Error", "[ServerSocketCreator]", EgInstallInfo.getStackTraceAsString(e));
				}
			}
		}
		catch (Exception e)
		{
			if (DTMProfilerHelper.debugFlag >= 1)
				System.out.println("[ServerSocketCreator] Exception caught while Broadcasting data to profiler");			

			
			logToErrorFile("Error", "[ServerSocketCreator]", EgInstallInfo.getStackTraceAsString(e));
		}
	}

	/**
	 * Picks the socket list by type, ignoring case; a null or unknown type sends nothing.
	 */
	public void broadcast(String data, String type)
	{
		try
		{
			if(type == null)
				return;

			if (type.equalsIgnoreCase(BTM_TYPE))
				broadcast(data, clientSocketLister);
			else if (type.equalsIgnoreCase(AZURE_BTM_TYPE))
				broadcast(data, azureBtmSocketLister);
			else if (type.equalsIgnoreCase(CLR_TYPE))
				broadcast(data, clrSocketLister);
			else if (type.equalsIgnoreCase(AZURE_CLR_TYPE))
				broadcast(data, azureClrSocketLister);
		}
		catch (Exception e)
		{
			if (DTMProfilerHelper.debugFlag >= 1)
				System.out.println("ServerSocketCreator: Exception caught while Broadcasting data to profiler");			
			
			logToErrorFile("Error", "ServerSocketCreator", EgInstallInfo.getStackTraceAsString(e));
		}
	}

	private void closeAllSockets()
	{
		try
		{
			if(clientSocketLister != null)
			{
				int itrCnt = clientSocketLister.size();
				for(int index=0; index<itrCnt; index++)
					((Socket)clientSocketLister.get(index)).close();
			}

			if(clrSocketLister != null)
			{
				int itrCnt = clrSocketLister.size();
				for(int index=0; index<itrCnt; index++)
					((Socket)clrSocketLister.get(index)).close();
			}

			if(azureBtmSocketLister != null)
			{
				int itrCnt = azureBtmSocketLister.size();
				for(int index=0; index<itrCnt; index++)
					((Socket)azureBtmSocketLister.get(index)).close();
			}
			
			if(azureClrSocketLister != null)
			{
				int itrCnt = azureClrSocketLister.size();
				for(int index=0; index<itrCnt; index++)
					((Socket)azureClrSocketLister.get(index)).close();
			}			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}	

	/**
	 * Synchronized so concurrent callers write whole lines. Each call creates the directory and
	 * file if needed, opens the file in append mode, writes one line "<timestamp> <level>
	 * <classNm>: <msg>" and closes it; a null msg writes nothing.
	 */
	private synchronized void  logToErrorFile(String level, String classNm, String msg)
	{
		if(msg == null)
			return;

		String timestamp = dateInfo.egetDate();

		try
		{
			String dir = EgInstallInfo.getInstallDir() + "/agent/logs/dotnetthread/";
			File logDir = new File(dir);
			if(!logDir.exists())
				logDir.mkdir();

			File lf = new File(errorLogFilePath);
			if(!lf.exists())
				lf.createNewFile();
			else
			{
				// Above 5,000,000 bytes the log becomes error_log.1, replacing any older backup,
				// and the append below starts a new file.
				if(lf.length() > fileSizeLimit) // if the filesize is > fileSizeLimit(5MB) then old file is kept as filename.1 and a new file is created
				{
					String back1Log = dir + "error_log.1";
					File backFile = new File(back1Log);
					if(backFile.exists())
						backFile.delete();

					EgInstallInfo.fileRename(lf, backFile);
				}
			}
			logWriter = new  PrintWriter(new FileWriter(errorLogFilePath, true)); // append = true
		}
		catch (Exception e)
		{
			System.err.println("[ServerSocketCreator] Cannot open log file "+errorLogFilePath);
			return;
		}
		try
		{
			String msgToWrite = new String(timestamp+" "+level+ " "+ classNm +": " + msg);
			logWriter.println(msgToWrite);
			logWriter.close();
		}
		catch (Exception e)
		{
			System.err.println("[ServerSocketCreator] Error while writing into log file "+ errorLogFilePath);
		}
		logWriter = null;
	}
}
