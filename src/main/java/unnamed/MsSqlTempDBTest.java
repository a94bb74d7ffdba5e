/*
 * Collects SQL Server tempdb space figures as one row of eleven measures. The constructor turns
 * raw parameters into connection settings and gets a connection option and properties from
 * ConnectionManager, which each later connection reuses. computeMeasures calls getVersion once; if
 * that call fails it resets the flag so the next run tries again. It then opens a fresh
 * connection, reads the tempdb file-space usage, and adds either four drive-based values or four
 * -5 placeholders before calling addNewMeasure. getVersion and computeMeasures store their
 * connections in the same connection field, and each closes what it opened before returning.
 */
package unnamed;

import com.eg.IPV6Helper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public class MsSqlTempDBTest extends GenericTest {
	private String user = "";
	private String passwd = "";
	private String instance = "";
	private String domain = "";
	private String ssl = "false";

	int defValue = -1;
	private Connection connection = null;
	private boolean isNTLMv2 = false;
	public String useoption = "";
	private boolean isvalidTest = false;
	private boolean validCheckDone = false;
	private Properties infoProperties;
	private int timeoutSecs = 120;

	public MsSqlTempDBTest(String[] args) {
		super(args);
		// Eleven values: seven from the tempdb file-space query plus four from either the drive
		// query or the -5 placeholders; this count holds when the first query returns exactly one
		// row.
		setMeasureCount(11);
		// get parameter values as given in the Application context
		user = getValueForParam("user");
		passwd = getValueForParam("password");
		instance = getValueForParam("instance");
		domain = getValueForParam("domain");
		ssl = getValueForParam("ssl");
		portNo = getValueForParam("port");
		isNewDynamicInfoTest = true;
		// setting the empty values if they are NULL or none
		if (user == null || user.equalsIgnoreCase("NULL") || user.equalsIgnoreCase("none")) {
			user = "";
		}

		if (passwd == null || passwd.equalsIgnoreCase("NULL") || passwd.equalsIgnoreCase("none")) {
			passwd = "";
		}

		if (instance == null || instance.equalsIgnoreCase("NULL") || instance.equalsIgnoreCase("none")) {
			instance = "";
		}

		if (domain == null || domain.equalsIgnoreCase("NULL") || domain.equalsIgnoreCase("none")) {
			domain = "";
		}

		String isntlmv2 = getValueForParam("isntlmv2");
		// Only true, yes or y, trimmed and in any case, turns NTLMv2 on; anything else, including
		// a missing parameter, leaves it off.
		if (isntlmv2 != null
		   && (isntlmv2.trim().equalsIgnoreCase("true") || isntlmv2.trim().equalsIgnoreCase("yes") || isntlmv2
		      .trim().equalsIgnoreCase("y"))) {
			isNTLMv2 = true;
		} else {
			isNTLMv2 = false;
		}

		// y or yes becomes "true"; any other value is passed on to ConnectionManager unchanged.
		if (ssl != null
		   && ((ssl.trim().equalsIgnoreCase("y") || ssl.trim().equalsIgnoreCase("yes")))) {
			ssl = "true";
		}
		String timeout = getValueForParam("timeout(seconds)");
		// setting the timeout value to default if it is NULL or none
		if (timeout == null || timeout.equalsIgnoreCase("NULL") || timeout.equalsIgnoreCase("none")) {
			timeout = "120";
		}
		// A non-numeric value such as "abc" throws NumberFormatException and falls back to 120
		// seconds; negative numbers are accepted as parsed.
		try {
			timeoutSecs = Integer.parseInt(timeout);
		} catch (Exception e) {
			timeoutSecs = 120;
		}
		// Get the IPV6 address if the user entered address is IPV6 format
		targetHost = IPV6Helper.getValidIPAddress(targetHost);
		// establish connection with the database.
		useoption = ConnectionManager.establishConnection(entity, targetHost, user, passwd, instance,
		   "master", portNo, ssl, isNTLMv2, domain, debug, timeoutSecs);
		// get properties used for getting the connection
		infoProperties = ConnectionManager.getProperties(user, passwd, domain, isNTLMv2);
		// set the defaut value to -5 if test is running in passive mode
		if (isPassive) {
			defValue = -5;
		}
	}

	@Override
	public void computeMeasures(Hashtable resultset) {
		ResultSet rs = null;
		Statement stmt = null;
		double user_obj_kb = -5;
		double internal_obj_kb = -5;
		double version_store_kb = -5;
		double freespace_kb = -5;
		double mixedextent_kb = -5;
		double dbSize_kb = -5;
		double usedSpace_kb = -5;
		double percentageUsed = -5;
		ArrayList measureList = new ArrayList();
		Hashtable dataFileSizeHash = new Hashtable();
		try {
			// get the mssql server version if it is not determined.
			if (!validCheckDone) {
				// Set before the call because getVersion resets it to false when it cannot connect
				// or the query fails, which makes the next run retry the check; otherwise the
				// result stays cached in isvalidTest.
				validCheckDone = true;
				isvalidTest = getVersion();
			}
			// get the new connection everytime for the target host
			connection = ConnectionManager.getConnection(entity, targetHost, useoption, infoProperties,
			   debug, timeoutSecs);
			// in case connection is null then return
			if (connection == null) {
				logToErrorFile("ERROR:", entity, " connection is null for targetHost :" + targetHost
				   + " reportingName :" + reportingName + " Port :" + portNo + " Instance : " + instance);
				return;
			}
			// in case connection is not null then create statement, release
			// the connection in case of excepiton
			try {
				stmt = connection.createStatement();
			} catch (Exception e) {
				logToErrorFile("ERROR:", (entity + " Failed to Create Statement targetHost :" + targetHost
				   + " reportingName :" + reportingName + " Port :" + portNo + " Instance : " + instance),
				   e.toString());
				closeStmt(stmt);
				closeConn(connection);
				e.printStackTrace();
				return;
			}
			// execute query

			rs = stmt
			   .executeQuery("SELECT SUM (user_object_reserved_page_count)*8 as user_obj_kb,SUM (internal_object_reserved_page_count)*8 as internal_obj_kb,SUM (version_store_reserved_page_count)*8  as version_store_kb,SUM (unallocated_extent_page_count)*8 as freespace_kb,SUM (mixed_extent_page_count)*8 as mixedextent_kb FROM tempdb.sys.dm_db_file_space_usage");
			// Pages are 8 KB, hence the *8 in the query. Example: user 800, internal 200, version
			// 0, free 3000, mixed 0 KB gives dbSize 4000, used 1000 and 25 percent. If every sum
			// is 0, 0/0 makes percentageUsed NaN.
			while (rs.next()) {
				user_obj_kb = rs.getDouble(1);
				internal_obj_kb = rs.getDouble(2);
				version_store_kb = rs.getDouble(3);
				freespace_kb = rs.getDouble(4);
				mixedextent_kb = rs.getDouble(5);
				dbSize_kb = user_obj_kb + internal_obj_kb + version_store_kb + freespace_kb
				   + mixedextent_kb;
				usedSpace_kb = user_obj_kb + internal_obj_kb + version_store_kb + mixedextent_kb;
				percentageUsed = (usedSpace_kb / dbSize_kb) * 100;
				// Dividing by 1024 turns KB into MB; 4000 KB reports as 3.90625.
				measureList.add(new Double(dbSize_kb / 1024));
				measureList.add(new Double(user_obj_kb / 1024));
				measureList.add(new Double(internal_obj_kb / 1024));
				measureList.add(new Double(version_store_kb / 1024));
				measureList.add(new Double(mixedextent_kb / 1024));
				measureList.add(new Double(freespace_kb / 1024));
				measureList.add(new Double(percentageUsed));
			}

			closeRs(rs);
			// check whether test is valid for the current version of mssql
			// server
			// if yes then compute measures else report -5 values
			if (!isvalidTest) {
				// These four placeholders keep the row at eleven values when the server version is
				// treated as unsupported.
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				measureList.add(new Double(-5));
				addNewMeasure(measureList);
			} else {
				rs = null;
				String fileName = "";
				String fullFileName = "";
				double size = -5;
				double usedSize = -5;
				String drive = "";
				Hashtable driveLetterHash = new Hashtable();
				ArrayList values = new ArrayList();
				// Reads the tempdb data files (database_id 2, data_space_id 1) with their volumes.
				// A file whose max_size is -1 reports the used and total bytes of its volume in
				// MB; a capped file reports its own size and cap in MB.
				rs = stmt
				   .executeQuery("select stats.volume_mount_point as 'drive',db_name(stats.database_id) as 'database name',case when files.max_size=-1 then (stats.total_bytes-stats.available_bytes)/(1024*1024) when files.max_size>0 then (size*8)/1024 end as used_size_mb,case when files.max_size=-1 then stats.total_bytes/(1024*1024) when files.max_size > 0 then (max_size*8)/1024  end as max_file_size, case when growth=0 then 'no' when growth > 0 then 'yes' end as is_growth_enabled,max_size,physical_name  from sys.master_files files cross apply sys.dm_os_volume_stats(files.database_id, files.file_id) stats where files.data_space_id=1 and files.database_id=2");
				while (rs.next()) {
					drive = rs.getString(1);
					fileName = rs.getString(2);
					usedSize = rs.getDouble(3);
					size = rs.getDouble(4);
					double size_prm = rs.getDouble(6);
					String isGrowth = rs.getString(5);
					fullFileName = rs.getString(7);
					// A "yes" growth flag maps to 100; anything else maps to 0.
					double growth = isGrowth.equalsIgnoreCase("yes") ? 100d : 0d;
					// When the volume mount point is empty, the drive comes from physical_name:
					// "D:\tempdb\tempdb.mdf" gives "D:\" (the colon plus one character), and
					// "/var/opt/mssql/data/tempdb.mdf" gives "/var".
					if (drive == null || drive.length() == 0) {
						if (fullFileName.indexOf(":") > -1) {
							drive = fullFileName.substring(0, fullFileName.indexOf(":") + 2);
						} else if (fullFileName.indexOf("/") > -1) {
							StringTokenizer st = new StringTokenizer(fullFileName, "/");
							if (st.hasMoreTokens()) {
								String token = st.nextToken();
								drive = "/" + token;
							}
						}
						System.out.println(entity + "--> drive::" + drive);
					}
					// Rows are grouped per drive. The list holds max size, the used_size_mb column
					// (stored in usedSize), growth, and raw max_size, where -1 marks an unlimited
					// file reported with volume totals.
					values = (ArrayList) driveLetterHash.get(drive);
					if (values == null) {
						values = new ArrayList();
						values.add(new Double(size));
						values.add(new Double(usedSize));
						values.add(new Double(growth));
						values.add(new Double(size_prm));
						driveLetterHash.put(drive, values);
					} else {
						Double oldSize = (Double) values.get(0);
						Double oldAvbl = (Double) values.get(1);
						Double oldstatus = (Double) values.get(2);
						double prm = (Double) values.get(3);
						// Example: a capped row of 100 MB max and 50 MB used, then an unlimited
						// row of 500 and 300 on the same drive, stores 600, 350 and -1. When both
						// the stored entry and the new row are unlimited, neither branch runs, so
						// the new row's volume totals replace the stored ones instead of being
						// added twice.
						if (prm >= 0 && size_prm < 0) {
							size = size + oldSize.doubleValue();
							usedSize = usedSize + oldAvbl.doubleValue();
							size_prm = -1;
						}
						// A capped row is always added to the stored sums, and its non-negative
						// max_size is then stored in place of any earlier -1.
						if (size_prm >= 0) {
							size = size + oldSize.doubleValue();
							usedSize = usedSize + oldAvbl.doubleValue();
						}
						// Growth stays at 100 once either the stored entry or the new row has it;
						// otherwise it takes this row's value.
						if (oldstatus.doubleValue() == 100.0) {
							growth = 100.0;
						} else if (growth == 100.0) {
							growth = 100.0;
						}
						ArrayList valueList = new ArrayList();
						valueList.add(new Double(size));
						valueList.add(new Double(usedSize));
						valueList.add(new Double(growth));
						valueList.add(new Double(size_prm));
						driveLetterHash.put(drive, valueList);
					}
				}
				// Hashtable order is unspecified. growthStatus ends at 100 if any drive has growth
				// enabled, otherwise 0.
				Enumeration keys = driveLetterHash.keys();
				double totalSize = 0;
				double totalUsedSize = 0;
				double growthStatus = 0;
				String driveString = null;
				boolean initial = true;
				while (keys.hasMoreElements()) {
					driveString = (String) keys.nextElement();
					ArrayList list = (ArrayList) driveLetterHash.get(driveString);
					size = ((Double) list.get(0)).doubleValue();
					usedSize = ((Double) list.get(1)).doubleValue();
					totalSize = totalSize + size;
					totalUsedSize = totalUsedSize + usedSize;
					// keep the first growth status found to be enabled
					if (initial) {
						growthStatus = ((Double) list.get(2)).doubleValue();
						if (growthStatus > 0.0) {
							initial = false;
						}
					}
				}
				// totalUsedSize holds the summed used_size_mb values, so this subtracts them from
				// the summed max sizes.
				double totalFree = totalSize - totalUsedSize;
				double percentageChange = -5;
				// usedSpace_kb is in KB and totalSize is in MB, hence the *1024. Example: 1000 KB
				// used over 10 MB gives about 9.77 percent. The value stays -5 when the first
				// query returned no rows, and it becomes Infinity or NaN when no drive rows were
				// found.
				if (usedSpace_kb >= 0) {
					percentageChange = (usedSpace_kb / (totalSize * 1024)) * 100d;
				}
				measureList.add(new Double(totalSize));
				measureList.add(new Double(totalFree));
				measureList.add(new Double(percentageChange));
				measureList.add(new Double(growthStatus));
				addNewMeasure(measureList);
				if (debug) {
					System.out.println("measureList=========>" + measureList);
				}
			}
			// Closing here and again in the finally block relies on JDBC close being a no-op for a
			// resource that is already closed.
			closeRs(rs);
			closeStmt(stmt);
			closeConn(connection);
		} catch (Exception e) {

			logToErrorFile("Error :", (entity + " computeMeasures targetHost :" + targetHost
			   + " reportingName :" + reportingName + " Port :" + portNo + " Instance : " + instance),
			   e.toString());
			System.out.println("Exception in MsSqlTempDBTest:" + e.toString());
			e.printStackTrace();
		} finally {
			closeRs(rs);
			closeStmt(stmt);
			closeConn(connection);
		}
	}

	/**
	 * Setting the parameter to null only clears the local copy, so the caller's variable,
	 * including the connection field, still refers to the closed object. Any failure is printed
	 * and not rethrown.
	 */
	private void closeRs(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
				rs = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void closeStmt(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
				stmt = null;
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	private void closeConn(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
				conn = null;
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/***** This function checks whether the Mssql server version supports this test *******/

	public boolean getVersion() {
		// Opens its own connection in the shared connection field and closes it before returning.
		// It returns true when the server is treated as supported or the version text is empty.
		Statement stmt = null;
		ResultSet rs = null;
		String query = "select @@version";
		String version = "";
		double versionDouble = 0.0;
		try {
			connection = ConnectionManager.getConnection(entity, targetHost, useoption, infoProperties,
			   debug, timeoutSecs);
		} catch (Exception e) {
			closeConn(connection);
			logToErrorFile("MsSqlTempDBTest:", "getVersionMethod",
			   "Unable to getconnection for server " + reportingName + " " + e.toString());
			e.printStackTrace();
			// Clearing the flag makes the next computeMeasures call run this check again instead
			// of keeping false.
			validCheckDone = false;
			return false;
		}
		if (connection == null) {
			validCheckDone = false;
			return false;
		}
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery(query);
			while (rs != null && rs.next()) {
				version = rs.getString(1);
			}
			closeRs(rs);
			closeStmt(stmt);
			closeConn(connection);
			// An empty or missing version result is treated as supported, so the drive measures
			// are still computed.
			if (version == null || version.trim().length() == 0) {
				logToErrorFile("MsSqlTempDBTest:", "Query  select @@version returning null ",
				   "Hence assuming that this mssql server " + reportingName
				      + " is 2008 R2(sp1) and above version ");
				return true;
			} else {
				String versionString = version.toUpperCase();
				// The markers are matched at the start of the product version, the number after
				// " - " in the @@version text. Any match means the test is treated as unsupported.
				versionString = versionString.replaceFirst("(?s)^.*? - ([0-9.]+).*$", "$1");
				// Example: "... - 10.50.2500.0 (X64) ..." becomes "10.50.2500.0", which matches no
				// prefix and returns true, while "... - 10.50.1600.1 ..." returns false. If the
				// text has no " - " number, replaceFirst leaves the whole uppercased string, which
				// matches no prefix and returns true.
				if ((versionString.startsWith("9.")) || (versionString.startsWith("8."))
				   || (versionString.startsWith("10.0")) || (versionString.startsWith("10.50.1"))) {
					System.out.println("MsSqlTempDBTest test will support from Microsoft sql server 2008 R2(sp1) onwards");
					return false;
				} else {
					return true;
				}
			}
		} catch (Exception e) {
			closeRs(rs);
			closeStmt(stmt);
			closeConn(connection);
			logToErrorFile("Error :", (" MsSqlTempDBTest execute query "), e.toString());
			e.printStackTrace();
			validCheckDone = false;
			return false;
		}finally{
			closeRs(rs);
			closeStmt(stmt);
			closeConn(connection);
		}

	}

	/**
	 * Builds the test from command-line arguments and runs a single collection with an empty
	 * result table.
	 */
	public static void main(String[] args) {
		MsSqlTempDBTest test = new MsSqlTempDBTest(args);
		test.computeMeasures(new Hashtable());
	}

}
