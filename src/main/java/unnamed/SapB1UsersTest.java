package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class SapB1UsersTest extends SapB1Base {

	/**
	 * Last SQL text built by debugComputeMeasures, rebuilt for each day of its window.
	 */
	private String mainUserQuery = "";
	private String firstTimeQuery = "";
	/**
	 * Separator between the fields of every detail string; static, so it is read from EgTesterInfo
	 * once and shared by all instances, with sync0 as the lock guarding that set.
	 */
	protected static String fieldSep = new String("");
	protected static String sync0 = new String("x");
	ArrayList elemList = null;
	String prevMeasTime = null;
	boolean isFirstTime = true;
	/**
	 * Per-period detail tables mapping group name to a list of fieldSep-joined strings for logins,
	 * failed setups and logouts; debugComputeMeasures replaces all three with empty tables on each
	 * run after the first.
	 */
	public Hashtable ddLogonTbl = new Hashtable();
	public Hashtable ddSessFailedTbl = new Hashtable();
	public Hashtable ddLogOutTbl = new Hashtable();
	public Hashtable sessionLoginTimeTbl = new Hashtable(); // group name -> (session key -> login time)
	/**
	 * Group name -> six Doubles indexed by the *_IDX constants, plus the "All" entry; groups are
	 * added on first sight and never removed, so a quiet group is still reported with zero counts
	 * and its carried total.
	 */
	public Hashtable measTbl = new Hashtable();
	private static String myDatePattern = "dd/MM/yy hh:mm:ss a";
	public final SimpleDateFormat mySDF = new SimpleDateFormat(myDatePattern);
	/**
	 * Slot 0 is a running count carried across periods, slots 1 to 3 are per-period counts, and
	 * slots 4 and 5 are those counts per minute.
	 */
	public static final int TOTAL_SESSIONS_IDX = 0;
	public static final int NEW_SESSIONS_IDX = 1;
	public static final int FAILED_SESSIONS_IDX = 2;
	public static final int LOGGED_OUT_SESSIONS_IDX = 3;
	public static final int NEW_SESSION_RATE_IDX = 4;
	public static final int FAILED_SESSION_RATE_IDX = 5;
	/**
	 * Whole minutes in measurePeriod, the divisor of both rates; integer division drops the
	 * remainder, so 90000 ms gives 1.
	 */
	public int measurePeriodMins = 0;

	public SapB1UsersTest( String[] args  )
	{
		super( args );
		// Checked twice so the separator is fetched under sync0 while still empty, and instances
		// created after it is set skip the lock.
		if(fieldSep.length() == 0){
			synchronized(sync0){
				if(fieldSep.length() == 0)
					fieldSep = (new EgTesterInfo( "agent" )).getDDSeparator1();
			}
		}

		measurePeriodMins = (int)measurePeriod/60000;
		printOut("measurePeriodMins = "+ measurePeriodMins);
	}

	/**
	 * Six slots, one per *_IDX constant, all starting at zero.
	 */
	ArrayList getInitMeasList(){
		ArrayList outMeasList = new ArrayList();
		for(int i=0;i<6;i++)
			outMeasList.add(new Double(0));
		return outMeasList;
	}

	/**
	 * Called with addMeasure true so measures are recorded; the parameter shadows the measTbl
	 * field, and debugComputeMeasures works on the field.
	 */
	@Override
	public void computeMeasures( Hashtable measTbl )
	{
		debugComputeMeasures(measTbl, true);
	}
	
	/**
	 * First-run snapshot of sessions still open. The window starts two hours back and ends now.
	 */
	void collectLoggedInUserData(){
		// Both ends are formatted as a date, a space and a separator-free time, then split on the
		// space into the date and time bounds of the query.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR, -2);
		Date r = c.getTime();		
		String stopLogoutMillisDate = formatDate(r.getTime(), "yyyy-MM-dd HHmmss");
		String stopLogoutMillisDateNow = formatDate(System.currentTimeMillis(), "yyyy-MM-dd HHmmss");
		StringTokenizer st = new StringTokenizer(stopLogoutMillisDate," ");
		String f_date= st.nextToken();
		String f_time= st.nextToken();
		StringTokenizer st1 = new StringTokenizer(stopLogoutMillisDateNow," ");
		String t_date= st1.nextToken();
		String t_time= st1.nextToken();

		// Date and Time are bounded apart, so a window that spans midnight is read one day at a
		// time: its first day up to 240000, then its last day from 000000.
		String[][] days = f_date.equals(t_date) ? new String[][]{{f_date, f_time, t_time}}
				: new String[][]{{f_date, f_time, "240000"}, {t_date, "000000", t_time}};
		ArrayList  outList = new ArrayList();
		for(String[] day : days){
			firstTimeQuery = "Select UserCode,Action,Date,Time,SessionID,Source,ProcName,ProcessID from usr5 where Date >= '"+ day[0]
					+"' and Date <= '"+day[0]+"' and Time <= '"+ day[2]+"' and Time >= '"+ day[1]+"'  order by Date, Time, Action, ProcessID";
			outList.addAll(executeQuery(firstTimeQuery, 8));
		}
		printOut("outList is " + outList.toString());

		Hashtable infoTbl = null;
		String userCode ="";
		String sAction ="";
		String sDate = "";
		String sTime = "";
		String sSessId = "";
		String sSource = "";
		String procName = "";
		String processId ;
		ArrayList elemList;

		for(int i =0;i< outList.size(); i++){

			elemList =(ArrayList) outList.get(i);
			userCode = (String) elemList.get(0);
			sAction = (String) elemList.get(1);
			sDate =  (String) elemList.get(2);
			sTime = (String) elemList.get(3);
			// A 9-character time gets a leading zero, so 930:15:20 becomes 0930:15:20 and, with a
			// 10-character date and the space, makes the 21-character form getDurationLogOut reads
			// with HHmm:ss:SS.
			if(sTime.length()== 9)
				sTime = "0"+sTime;
			// Keeps only the text before the first dot of the date.
			if(sDate.contains("."))
				sDate = sDate.split("\\.")[0];
			sSessId =  (String) elemList.get(4);
			sSource = (String) elemList.get(5);
			// Long SBO_DI_API source strings collapse to one name, so those connections share a
			// group.
			if( sSource.length() > 40 && sSource.startsWith( "SBO_DI_API" ) )
				sSource = "SBO_DI_API";
			procName = (String) elemList.get(6);
			processId = (String) elemList.get(7);
			// Session identity that pairs a logout with its login: user, session id and process id
			// joined by underscores.
			String key = userCode+"_"+sSessId+"_"+processId;
			String sPrefix = "";
			String completeKeyName = "";
			// Group name is Source\ProcName, Source\ with no process name, ProcName with no
			// source, or Other when both are empty; debugComputeMeasures builds it the same way,
			// so its logouts and totals land in the groups seeded here.
			if(sSource != null && sSource.length() != 0 )
				sPrefix = sSource+"\\";
			if(procName != null && procName.length() != 0 )
				completeKeyName = sPrefix + procName;
			else
				completeKeyName = sPrefix +"";
			if(completeKeyName.length() == 0)
				completeKeyName = "Other";
			printOut("Group name is "+completeKeyName);
			infoTbl = (Hashtable)sessionLoginTimeTbl.get(completeKeyName);
			if(infoTbl == null ){
				infoTbl = new Hashtable();
				sessionLoginTimeTbl.put(completeKeyName,infoTbl);		
			}

			// A login stores its time under its key and a later logout removes it, so what remains
			// per group are the sessions still open at the end of the window.
			if(sAction.equalsIgnoreCase("I")){
				infoTbl.put(key, sDate+" "+sTime);
			}
			else if(sAction.equalsIgnoreCase("O")) {
				String pv = (String) infoTbl.remove(key);
				if(pv != null){
					printOut("DEBUG : session "+key + " had logged out");
				}else {
					printOut("DEBUG : Untracked session "+key+ " had logged out");
				}
			}
		}

		// Each group's open-session count becomes its starting total, and their sum goes to All,
		// which is created here if absent so incrementLists can find it later.
		Enumeration logonEn = sessionLoginTimeTbl.keys();
		String infoName =null;
		int totalLoginSessions =0;
		while(logonEn.hasMoreElements()){
			infoName =(String) logonEn.nextElement();
			infoTbl = (Hashtable)sessionLoginTimeTbl.get(infoName);
			totalLoginSessions += infoTbl.size();
			ArrayList measVec = (ArrayList) measTbl.get(infoName);
			if(measVec == null){
				measVec = getInitMeasList();
				measTbl.put(infoName, measVec);
			}
			measVec.set(TOTAL_SESSIONS_IDX,new Double(infoTbl.size()));
		}
		printOut("totalLoginSessions = "+totalLoginSessions);

		infoTbl = (Hashtable)sessionLoginTimeTbl.get("All");
		ArrayList measVec = (ArrayList) measTbl.get("All");
		if(measVec == null){
			measVec = getInitMeasList();
			measTbl.put("All", measVec);
		}
		measVec.set(TOTAL_SESSIONS_IDX,new Double(totalLoginSessions));		
	}
	
	/**
	 * On the first call it seeds totals and records six NaDbl placeholders through addNewMeasure
	 * with no group name; every later call computes real measures, and addMeasure false lets main
	 * run the computation without recording anything.
	 */
	public void debugComputeMeasures(  Hashtable inMeasures, boolean addMeasure)
	{

		long interval =0;
		
		if(isFirstTime){
			prevMeasTime = formatDate(System.currentTimeMillis());
			isFirstTime = false;
			collectLoggedInUserData();
			// first run only records placeholder measures
			ArrayList outMeasList = new ArrayList();
			for(int i=0;i<6;i++)
				outMeasList.add(NaDbl);
			if(addMeasure)
				addNewMeasure( outMeasList);

			printOut("Added dummy measures");
			return;
		}

		// Zeroes the per-period slots of every known group, keeping each TOTAL_SESSIONS value as
		// the start for this period's net change.
		initializeMeasTbl();// Initialize measurements to zero value.

		String infoName = "";
		ArrayList userInfoVec = null;
		ddLogonTbl = new Hashtable();
		ddSessFailedTbl = new Hashtable();
		ddLogOutTbl = new Hashtable();


		String loginUserCode = "";
		String sessionId = "";
		String clientIP = "";
		String ActionDate = "";
		String diffLogoutTime = "";

		printOut("timeSinceLastTest = "+timeSinceLastTest);
		double logoutCount = 0;
		// timeSinceLastTest is taken as seconds and the cast applies before the multiplication, so
		// 300.7 gives 300000 ms; below 0.1 the configured measurePeriod is used.
		if(timeSinceLastTest >= 0.1)
			interval = (long)timeSinceLastTest*1000;
		else
			interval = measurePeriod;

		// The window ends now and begins interval milliseconds earlier; prevMeasTime is
		// overwritten with its start.
		long prevMillis = System.currentTimeMillis()-interval;
		long nowMillis = System.currentTimeMillis();
		prevMeasTime = formatDate(prevMillis, "yyyy-MM-dd HHmmss");
		String nowMeasTime = formatDate(nowMillis, "yyyy-MM-dd HHmmss");

		int dateFirstIdx = prevMeasTime.indexOf(" ");
		int dateELastIdx = nowMeasTime.indexOf(" ");
		String f_Date = "";
		String f_Time = "";
		String t_Date = "";
		String t_Time = "";
		// Split at the space into the yyyy-MM-dd date and HHmmss time that the Date and Time
		// bounds of the query use.
		if(dateFirstIdx > -1){
			f_Date = prevMeasTime.substring(0,dateFirstIdx);
			f_Time = prevMeasTime.substring(dateFirstIdx+1);
		}
		if(dateELastIdx > -1){
			t_Date = nowMeasTime.substring(0,dateELastIdx);
			t_Time = nowMeasTime.substring(dateELastIdx+1);
		}

		printOut("prev millis date : " + prevMeasTime );

		ArrayList measVec = null;

		//Query to fetch all users information.
		ArrayList loginUserList = null;

		int size = 11;// number of selected columns
		// As in the first run, a window that spans midnight is read one day at a time.
		String[][] days = f_Date.equals(t_Date) ? new String[][]{{f_Date, f_Time, t_Time}}
				: new String[][]{{f_Date, f_Time, "240000"}, {t_Date, "000000", t_Time}};
		ArrayList  tempomainUserList = new ArrayList();
		for(String[] day : days){
			// Eleven columns read back by position in the loop below, in the same date, time,
			// action and process order as the first-run query.
			mainUserQuery = "Select UserCode,Action,ClientIP,Date,Time,ProcessID,SessionID,ReasonDesc," +
					"WinUsrName,ProcName,Source from usr5 where Date >= '"+ day[0] +"'and Date <= '" + day[0] + "' " +
					"and Time >= '"+ day[1]+"'and Time<= '"+day[2]+"'  order by Date, Time, Action, ProcessID";
			tempomainUserList.addAll(executeQuery(mainUserQuery, size));
		}
		printOut("outList is " + tempomainUserList.toString());
		loginUserList = tempomainUserList;

		String sAction = "";
		String loginStr = "-";
		String sourceStr = "";
		String clientDesc = null;
		String winuserName = null;
		String processId = null;
		String procName = null;
		String datRange_re = "\\d{4}-\\d{2}-\\d{2}";
		String timeRange_re_1 = "\\d{4}:\\d{2}:\\d{2}";
		String timeRange_re_2 = "\\d{2}:\\d{2}:\\d{2}";
		
		Hashtable loginCntTbl = new Hashtable();

		for(int i =0;i< loginUserList.size(); i++){
			ArrayList elemList = (ArrayList)loginUserList.get(i);
			loginUserCode = (String) elemList.get(0);
			sAction = (String) elemList.get(1);
			clientIP = (String) elemList.get(2);
			ActionDate =  (String) elemList.get(3);
			diffLogoutTime = (String) elemList.get(4);

			// Same leading-zero padding as the first run, so both sides of a duration share the
			// 10-character time form.
			if(diffLogoutTime.length()== 9)
				diffLogoutTime = "0"+diffLogoutTime;
			if(ActionDate.contains(".")){
				String[] dupString =ActionDate.split("\\.");
				ActionDate = dupString[0];
			}
			// The three regex flags record whether the raw date and time have a shape
			// getDurationLogOut can compare; they gate the duration on logout.
			String seqDate = ActionDate +" "+ diffLogoutTime	;
			boolean dateFlag = ActionDate.matches(datRange_re);
			boolean timeFlag1 = diffLogoutTime.matches(timeRange_re_1);
			boolean timeFlag2 = diffLogoutTime.matches(timeRange_re_2);
			processId = (String) elemList.get(5);
			sessionId = (String) elemList.get(6);
			clientDesc = (String) elemList.get(7);
			winuserName = (String) elemList.get(8);
			procName = (String) elemList.get(9);
			sourceStr = (String) elemList.get(10);
			String infoNamePrefix = "";
			String infoNameStr = "";
			if( sourceStr.length() > 40 && sourceStr.startsWith( "SBO_DI_API" ) )
				sourceStr = "SBO_DI_API";

			if(sourceStr != null && sourceStr.length() != 0 )
				infoNamePrefix = sourceStr+"\\";

			if(procName != null && procName.length() != 0)
				infoNameStr = infoNamePrefix + procName;
			else
				infoNameStr = infoNamePrefix +"";

			if(infoNameStr.length() == 0)
				infoNameStr = "Other";

			printOut("Group name is "+infoNameStr);

			// A 21-character value is read with HHmm:ss:SS and a 19-character or longer one with
			// HH:mm:ss, and both are rewritten as yyyy-MM-dd HH:mm:ss; on a parse failure the
			// stack trace is printed and seqDate stays as read.
			if((seqDate.length()>= 21) || (seqDate.length()== 19)){
				SimpleDateFormat sdf = null;
				if(seqDate.length()==21)
					sdf = new SimpleDateFormat("yyyy-MM-dd HHmm:ss:SS");// for tracking milliseconds.
				else
					sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					Date parsedDate = sdf.parse(seqDate);
					SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					seqDate = sdf1.format(parsedDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			// Groups first seen in this period get a zeroed list.
			measVec = (ArrayList)measTbl.get(infoNameStr);
			if(measVec == null){
				measVec = getInitMeasList();
				measTbl.put(infoNameStr, measVec);
			}

			// A login adds one to the group's net count in loginCntTbl and, through
			// incrementLists, one to NEW_SESSIONS of both the group and All; its detail string
			// carries - in the slot where logouts carry a duration.
			if(sAction.equalsIgnoreCase("I")){ //login
				Integer cntNum = (Integer)loginCntTbl.get(infoNameStr );
				if(cntNum == null)
					cntNum = new Integer(0);
				//added this information specifically regarding login count so that 
				// the final computation can take care of it.
				loginCntTbl.put( infoNameStr, new Integer(cntNum.intValue()+1));
					
				loginStr ="-";
				incrementLists(measVec,NEW_SESSIONS_IDX, 1);
				String elemStr = loginUserCode+fieldSep+sessionId+fieldSep + clientIP+fieldSep+
						seqDate+fieldSep+loginStr+fieldSep+processId+fieldSep+winuserName+fieldSep+clientDesc;
				userInfoVec = (ArrayList)ddLogonTbl.get(infoNameStr); 
				if(userInfoVec == null){
					userInfoVec = new ArrayList();
					ddLogonTbl.put(infoNameStr, userInfoVec);
				}
				userInfoVec.add(elemStr);
				printOut("dd Strings::"+elemStr);
				printOut("login list for group "+ infoNameStr +" size = "+userInfoVec.size());
			}

			else if(sAction.equalsIgnoreCase("F") || sAction.equalsIgnoreCase("N") ){// Session setup failed.
				// Actions F and N both count as failed session setups and do not change the net
				// count.
				loginStr ="-";
				incrementLists(measVec,FAILED_SESSIONS_IDX, 1);				
				userInfoVec = (ArrayList)ddSessFailedTbl.get(infoNameStr); 
				if(userInfoVec == null){
					userInfoVec = new ArrayList();
					ddSessFailedTbl.put(infoNameStr, userInfoVec);
				}
				userInfoVec.add(loginUserCode+fieldSep+sessionId+fieldSep + clientIP+fieldSep+seqDate+
						fieldSep+loginStr+fieldSep+processId+fieldSep+winuserName+fieldSep+clientDesc);
			}
			//logout
			else if(sAction.equalsIgnoreCase("O")){
				// A logout subtracts one from the net count whether or not its login was tracked.
				Integer cntNum = (Integer)loginCntTbl.get(infoNameStr );
				if(cntNum == null)
					cntNum = new Integer(0);
				//added this information specifically regarding login count so that 
				// the final computation can take care of it.
				loginCntTbl.put( infoNameStr, new Integer(cntNum.intValue()-1));

				String key = loginUserCode+"_"+sessionId+"_"+processId;
				double loggedTime = 0;
				Hashtable groupLoginTbl = (Hashtable) sessionLoginTimeTbl.get(infoNameStr);
				// The login time is known only for sessions recorded in sessionLoginTimeTbl; if
				// absent, the logout is still counted and its duration stays 0, and removing a
				// found key keeps a repeated O for it from being timed twice.
				String pv = groupLoginTbl == null ? null : (String) groupLoginTbl.get(key);
				if(pv != null){ // login time of this session is known
					loginStr = pv;
					diffLogoutTime = seqDate;

					logoutCount--;
					// The stored login string is in either form getDurationLogOut accepts, and the
					// logout side is the reformatted 19-character seqDate.
					if(dateFlag && (timeFlag1 || timeFlag2)){ 
						loggedTime = getDurationLogOut(loginStr,diffLogoutTime);
						printOut("Display login time" + loginStr);
					}

					groupLoginTbl.remove(key);
				}

				incrementLists(measVec,LOGGED_OUT_SESSIONS_IDX, 1);

				userInfoVec = (ArrayList)ddLogOutTbl.get(infoNameStr); 
				if(userInfoVec == null){
					userInfoVec = new ArrayList();
					ddLogOutTbl.put(infoNameStr, userInfoVec);
				}
				// The logout detail string puts the duration in minutes where login strings have
				// -.
				userInfoVec.add(loginUserCode+fieldSep+sessionId+fieldSep + clientIP+fieldSep+
						seqDate+fieldSep+loggedTime+fieldSep+processId+fieldSep+winuserName+fieldSep+clientDesc);
				printOut("logout list size" + userInfoVec.size());
			}
		}

		// A group that started at 4 open sessions and saw 3 logins and 1 logout gets a net count
		// of 2 and ends at 6; incrementLists adds the same change to All.
		Enumeration  infoEn = measTbl.keys();
		double incrementValue = 0;
		Integer loginCount = 0;
		while(infoEn.hasMoreElements()){
			infoName = (String) infoEn.nextElement();
			measVec = (ArrayList) measTbl.get(infoName);
			loginCount = (Integer)loginCntTbl.get(infoName);
			printOut("For group "+infoName + ", got user count Diff " + loginCount);
			if(loginCount != null)
				incrementLists(measVec,TOTAL_SESSIONS_IDX, loginCount);//Login Count is updated here.

			// Counts per minute of measurePeriod rounded to three places: 7 new sessions in a
			// 5-minute period give 1.4.
			String roundedValue =round( ((Double)measVec.get(NEW_SESSIONS_IDX)).doubleValue()/measurePeriodMins,3);
			measVec.set(NEW_SESSION_RATE_IDX, new Double(Double.parseDouble(roundedValue)));
			String roundedFailedValue =round( ((Double)measVec.get(FAILED_SESSIONS_IDX)).doubleValue()/measurePeriodMins,3);
			measVec.set(FAILED_SESSION_RATE_IDX, new Double(Double.parseDouble(roundedFailedValue)));		
		}

		// All exists here because collectLoggedInUserData creates it on the first run.
		ArrayList allMeasList = (ArrayList) measTbl.get("All");
		String roundedValue =round( ((Double)allMeasList.get(NEW_SESSIONS_IDX)).doubleValue()/measurePeriodMins,3);
		allMeasList.set(NEW_SESSION_RATE_IDX, new Double(Double.parseDouble(roundedValue)));
		String roundedFailedValue =round( ((Double)allMeasList.get(FAILED_SESSIONS_IDX)).doubleValue()/measurePeriodMins,3);
		allMeasList.set(FAILED_SESSION_RATE_IDX, new Double(Double.parseDouble(roundedFailedValue)));


		//add new measure only if not ran from standalone test
		
		Enumeration reportIter = measTbl.keys();
		// Every entry, All included, is recorded under its own name, with its three detail lists
		// printed alongside.
		while(reportIter.hasMoreElements())
		{
			printOut("--------------------------------------------");
			infoName = (String)reportIter.nextElement();
			measVec = (ArrayList)measTbl.get(infoName);
			printOut("Adding measure for info : "+infoName);
			printOut(measVec.toString());
			if(addMeasure)
				addNewMeasure( infoName, measVec);

			userInfoVec = (ArrayList)ddLogonTbl.get(infoName);
			ArrayList userInfo1 = (ArrayList) ddSessFailedTbl.get(infoName);
			ArrayList userInfo2 = (ArrayList)ddLogOutTbl.get(infoName);
			printOut("Logon list: "+userInfoVec);//size of this gives New sessions
			printOut("session failed list: "+userInfo1);
			printOut("Logout list: "+userInfo2);//size of this gives No of user logged out.
			printOut("--------------------------------------------");
		}
	}

	/**
	 * Only slots 1 to 5 are reset; slot 0, the running total, carries into the next period.
	 */
	void initializeMeasTbl(){
		Enumeration infoEn = measTbl.keys();
		String infoName = "";
		ArrayList measVec = null;
		while(infoEn.hasMoreElements()){
			infoName = (String) infoEn.nextElement();
			measVec = (ArrayList) measTbl.get(infoName);
			for(int i=1;i<6;i++){
				measVec.set(i, new Double(0));
			}
		}
	}

	/**
	 * Adds incrementValue to slot idx of both the given list and the All list, so All accumulates
	 * every per-group change; measTbl must already hold All, which the first run ensures.
	 */
	void incrementLists(ArrayList measVec, int idx, int incrementValue){
		printOut("Incrementing position "+idx+ " with val " +incrementValue);
		Double currValue = (Double)measVec.get(idx);
		measVec.set(idx, new Double(currValue.doubleValue()+incrementValue));

		ArrayList allMeas = (ArrayList)measTbl.get("All");
		currValue = (Double)allMeas.get(idx);
		allMeas.set(idx, new Double(currValue.doubleValue()+incrementValue));
	}


	/**
	 * Minutes from login to logout, rounded to three places; each string picks its pattern by
	 * length, 21 or more with HHmm:ss:SS and 19 with HH:mm:ss. Any other length returns 0, as do a
	 * null or empty login, a logout not after the login, and a parse failure.
	 */
	public double getDurationLogOut(String loginTime, String logoutTime){
		double diff = 0;
		if(loginTime == null || loginTime.isEmpty())
			return 0;

		Date logindate = null;
		Date logoutdate = null;
		int loginLength = loginTime.length();
		int logoutLength = logoutTime.length();
		if(!((loginLength >= 21) || (loginLength== 19)) || !((logoutLength >= 21) || (logoutLength== 19)) )
			return diff;

		SimpleDateFormat loginSdf = null;
		if(loginLength >= 21)
			loginSdf = new SimpleDateFormat("yyyy-MM-dd HHmm:ss:SS");// for tracking milliseconds.
		else
			loginSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		SimpleDateFormat logoutSdf = null;
		if(logoutLength >= 21)
			logoutSdf = new SimpleDateFormat("yyyy-MM-dd HHmm:ss:SS");// for tracking milliseconds.
		else
			logoutSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try{
			logindate = loginSdf.parse(loginTime);
			logoutdate = logoutSdf.parse(logoutTime);
			int result = logoutdate.compareTo(logindate);
			if(result > 0)
			{			
				long dt = logindate.getTime();
				long diffTime = logoutdate.getTime() - dt;  //time diff in millis

				// Floating-point division, so fractions of a minute are kept: 150000 ms gives 2.5.
				diff = Double.parseDouble(round(diffTime/60000.0,3));//min diff of two time

			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return diff;
	}


	//for testing only
	public static void main(String[] args)
	{
		// Runs three cycles five seconds apart without recording measures: the first seeds the
		// open-session totals and the next two count events.
		SapB1UsersTest sapTest = new SapB1UsersTest(args);
		for(int i =0; i<3;i++){
			sapTest.printOut("Executing debug Compute Measures :" );
			sapTest.debugComputeMeasures(new Hashtable(),false);
			try{Thread.sleep(5000);}catch(Exception e){}
		}
	}

}
