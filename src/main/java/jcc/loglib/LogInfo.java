package jcc.loglib;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;

import jcc.auth.Server_Util;
import jcc.auth.Server_info;
import jcc.config.api.CC1KConfigApi;
import jcc.loglib.utility.DBConn;
import jcc.loglib.utility.DBConnPool;

/*
 * System log records (table LogRecordsTable) and the packaging/merging of the log tables for replication.
 * An event ID is "CCSNNNN": CC category (01 system, 02 device, 03 authentication, 05 task),
 * S severity (1 error, 2 warning, 3 information), NNNN number.
 */
public class LogInfo {
	public static final String EVENT_SYSTEM_STARTSERVICE = "0130000";
	public static final String EVENT_SYSTEM_STOPSERVICE = "0130001";
	public static final String EVENT_SYSTEM_DEVONLINE = "0130010";
	public static final String EVENT_SYSTEM_DEVOFFLINE = "0120011";
	public static final String EVENT_SYSTEM_CCKEYERR = "0110020";
	public static final String EVENT_SYSTEM_FATALERR = "0110021";
	public static final String EVENT_SYSTEM_UPGRADE = "0130030";
	public static final String EVENT_SYSTEM_UPDATE = "0130031";
	public static final String EVENT_DEVTRAP_INFORMATION = "0230000";
	public static final String EVENT_AUTH_USRLOGIN = "0330000";
	public static final String EVENT_AUTH_USRLOGOUT = "0330001";
	public static final String EVENT_AUTH_SESSTIMEOUT = "0320002";
	public static final String EVENT_AUTH_LOSTCONN = "0320003";
	public static final String EVENT_SYSTASK_STARTTASK = "0530000";
	public static final String EVENT_SYSTASK_ADDTASK_NEW = "0530010";
	public static final String EVENT_SYSTASK_DELTASK_NEW = "0530011";
	public static final String EVENT_SYSTASK_MODTASK_NEW = "0530012";
	public static final String EVENT_SYSTASK_COMTASK = "0530030";
	public static final String EVENT_SYSTASK_COMTASKFAIL = "0520031";
	public static final String EVENT_SYSTASK_COMTASKPARTIAL = "0520032";
	public static final String EVENT_SYSTASK_MISSEDTASK = "0520040";
	public static final String EVENT_SYSTASK_EXPLOGFAIL = "0520050";
	public static final String EVENT_SYSTASK_BAKCFGFAIL = "0520060";
	public static final String EVENT_SYSTASK_BAKDATAFAIL = "0520061";
	public static final String EVENT_SYSTASK_POWCFAIL = "0520070";
	public static final String EVENT_SYSTASK_UPGFWFAIL = "0520080";
	public static final String EVENT_SYSTASK_UPGFWSUCC = "0530081";
	public static final String EVENT_SYSTASK_REPLIDATAFAIL = "0520090";
	public static final String EVENT_SYSTASK_REPLIDATASUCC = "0530090";

	// separator of the parameters in LogRecordsTable.ParametersList, texts of the events
	public static final String PARAM_SPLIT = "\036";
	public static final String LOG_BUNDLE = "jcc.loglib.logdescription";

	private static final String CSV_CODESET = "UnicodeLittle";
	private static long s_lastTT = 0;
	private static String s_serverID = null;
	private static String s_serverIP = "";
	private static long s_serverTried = 0;

	public ArrayList<String> mParameters = new ArrayList<String>();

	// type 0: the text is logged as it is
	public void addParameters(String param, int type) {
		mParameters.add(param == null ? "" : param);
	}

	public void putlog(String logID, ArrayList<String> params) {
		putlog(logID, "", "", "", params);
	}

	public void putlog(String logID, String devID, ArrayList<String> params) {
		putlog(logID, devID, "", "", params);
	}

	public void putlog(String logID, String user, String userIP, ArrayList<String> params) {
		putlog(logID, "", user, userIP, params);
	}

	private void putlog(String logID, String devID, String user, String userIP, ArrayList<String> params) {
		if (logID == null || logID.length() < 3)
			return;
		String[] p = params == null ? new String[0] : params.toArray(new String[0]);
		SyslogClient.send(logID, p);
		DBConn con = DBConnPool.getConnection();
		if (con == null) {
			System.out.println("LogInfo: log event " + logID + " " + String.join(",", p) + " not stored");
			return;
		}
		try {
			loadServer();
			SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			PreparedStatement ps = con.prepareStatement("insert into LogRecordsTable (GDT,TT,LogID,Serverity,Category,"
					+ "DevIDStr,SvrIDStr,SvrMAC,ParametersList,Location,Department,ResveredStr01,ResveredStr02,ResveredStr03,"
					+ "ResveredStr04) values (?,?,?,?,?,?,?,?,?,'','',?,?,'','')");
			ps.setTimestamp(1, Timestamp.valueOf(gmt.format(new Date())));
			ps.setLong(2, nextTT());
			ps.setString(3, cut(logID, 7));
			ps.setString(4, logID.substring(2, 3));
			ps.setString(5, logID.substring(0, 2));
			ps.setString(6, cut(devID, 2048));
			ps.setString(7, cut(s_serverID, 64));
			ps.setString(8, cut(s_serverIP, 512));
			ps.setString(9, cut(String.join(PARAM_SPLIT, p), 2048));
			ps.setString(10, cut(userIP, 128));
			ps.setString(11, cut(user, 128));
			ps.executeUpdate();
			ps.close();
		} catch (Exception e) {
			System.out.println("LogInfo: failed to store log event " + logID + ": " + e.getMessage());
		} finally {
			close(con);
		}
	}

	private static String cut(String s, int max) {
		if (s == null)
			return "";
		return s.length() > max ? s.substring(0, max) : s;
	}

	// TT: time in ms * 10000 + a counter, unique key of a log record
	private static synchronized long nextTT() {
		s_lastTT = Math.max(System.currentTimeMillis() * 10000, s_lastTT + 1);
		return s_lastTT;
	}

	// ID and IP of this server, from the local server record of the authentication server (tried once a minute)
	private static synchronized void loadServer() {
		if (s_serverID != null || System.currentTimeMillis() - s_serverTried < 60000)
			return;
		s_serverTried = System.currentTimeMillis();
		try {
			Server_info si = new Server_Util(CC1KConfigApi.GetInternalConfig().m_AuthSvrConfig).getcurrentServ_0();
			if (si != null) {
				s_serverID = si.getID();
				s_serverIP = si.getIP();
			}
		} catch (Exception e) {
		}
	}

	private static void close(DBConn con) {
		try {
			con.close();
		} catch (Exception e) {
		}
	}

	// device names live in the authentication server; the log identifies a device by its ID
	public static String getDeviceName(String id) {
		return id == null ? "" : id;
	}

	// directory of the uploaded firmware files
	public static String getrealfilepath() {
		return CC1KConfigApi.GetInstallDir() + File.separator + "UPLOADFILE";
	}

	// time of the last finished database synchronization (systemconfig SYNCDB/finish)
	public static void setSyncDatabaseTime(long time) {
		DBConn con = DBConnPool.getConnection();
		if (con == null)
			return;
		try {
			Statement st = con.createStatement();
			String t = String.valueOf(time);
			if (st.executeUpdate("update systemconfig set value1='" + t + "', value2='" + t + "', timetag=" + t
					+ " where vname='SYNCDB' and vtype='finish'") < 1)
				st.executeUpdate("insert into systemconfig values ('SYNCDB','finish','','" + t + "','" + t + "'," + t + ",null)");
			st.close();
		} catch (Exception e) {
			System.out.println("LogInfo: " + e.getMessage());
		} finally {
			close(con);
		}
	}

	// file names of the firmware records; deleted: records with deltag >= 1
	private static HashSet<String> firmwareFiles(boolean deleted) {
		HashSet<String> names = new HashSet<String>();
		DBConn con = DBConnPool.getConnection();
		if (con == null)
			return names;
		try {
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery("select filepath from appliancefile where "
					+ (deleted ? "deltag >= 1" : "(deltag is null or deltag < 1)"));
			while (rs.next()) {
				String fp = rs.getString(1);
				if (fp != null && fp.length() > 0)
					names.add(new File(fp).getName());
			}
			rs.close();
			st.close();
		} catch (Exception e) {
			System.out.println("LogInfo: " + e.getMessage());
		} finally {
			close(con);
		}
		return names;
	}

	// local firmware files that the remote server (list of its file names) does not have
	public static String[] eportfirmwarelist(String remoteFiles) {
		ArrayList<String> list = new ArrayList<String>();
		for (String name : firmwareFiles(false)) {
			File f = new File(getrealfilepath(), name);
			if (f.isFile() && (remoteFiles == null || !remoteFiles.contains(name)))
				list.add(f.getPath());
		}
		return list.toArray(new String[0]);
	}

	// removes the files of deleted firmware records that no remaining record uses
	public static void deleteFWFile() {
		HashSet<String> names = firmwareFiles(true);
		names.removeAll(firmwareFiles(false));
		for (String name : names)
			new File(getrealfilepath(), name).delete();
	}

	public boolean packagelog(String file) {
		return exportTable("LOGRECORDSTABLE", file);
	}

	public boolean packagetask(String file) {
		return exportTable("TASKMAIN", file);
	}

	public boolean packagedevicelog(String file) {
		return exportTable("DEVICELOG", file);
	}

	public boolean packagesessionhistory(String file) {
		return exportTable("SESSIONHISTORY", file);
	}

	public boolean packageappf(String file) {
		return exportTable("APPLIANCEFILE", file);
	}

	// isregister 0: the file replaces the local rows (registration), else it is merged in
	public boolean mergelog(String file, int isregister) {
		return importTable("LOGRECORDSTABLE", "TT", file, isregister, false, "1=1");
	}

	public boolean mergedevicelog(String file, int isregister) {
		return importTable("DEVICELOG", "INSERTTIME", file, isregister, false, "1=1");
	}

	public boolean mergesessionhistory(String file, int isregister) {
		return importTable("SESSIONHISTORY", "INSERTTIME", file, isregister, false, "1=1");
	}

	// server-local tasks (replication 0, black list cleaning 555, 100) are not exchanged
	public boolean mergetask(String file, int isregister) {
		return importTable("TASKMAIN", "TASKID", file, isregister, true, "tasktype not in (0,555,100)");
	}

	public boolean mergeappf(String file, int isregister) {
		return importTable("APPLIANCEFILE", "FILEID", file, isregister, true, "1=1");
	}

	private boolean exportTable(String table, String file) {
		new File(file).delete();
		DBConn con = DBConnPool.getConnection();
		if (con == null)
			return false;
		try {
			CallableStatement cs = con.prepareCall("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE (?,?,?,?,?,?)");
			cs.setString(1, null);
			cs.setString(2, table);
			cs.setString(3, file);
			cs.setString(4, ",");
			cs.setString(5, null);
			cs.setString(6, CSV_CODESET);
			cs.execute();
			cs.close();
			return true;
		} catch (Exception e) {
			System.out.println("LogInfo: export of " + table + " failed: " + e.getMessage());
			return false;
		} finally {
			close(con);
		}
	}

	// loads the file into a copy of the table, then moves the rows over; with timetag newer rows replace older ones
	private boolean importTable(String table, String key, String file, int isregister, boolean timetag, String filter) {
		String imp = "IMP" + table;
		DBConn con = DBConnPool.getConnection();
		if (con == null)
			return false;
		Statement st = null;
		try {
			st = con.createStatement();
			try {
				st.execute("drop table " + imp);
			} catch (Exception e) {
			}
			st.execute("create table " + imp + " as select * from " + table + " with no data");
			CallableStatement cs = con.prepareCall("CALL SYSCS_UTIL.SYSCS_IMPORT_TABLE (?,?,?,?,?,?,?)");
			cs.setString(1, null);
			cs.setString(2, imp);
			cs.setString(3, file);
			cs.setString(4, ",");
			cs.setString(5, null);
			cs.setString(6, CSV_CODESET);
			cs.setShort(7, (short) 0);
			cs.execute();
			cs.close();
			con.setAutoCommit(false);
			if (isregister == 0) {
				st.executeUpdate("delete from " + table + " where " + filter);
			} else if (timetag) {
				st.executeUpdate("delete from " + table + " where " + filter + " and " + key + " in (select a." + key
						+ " from " + table + " a, " + imp + " b where a." + key + " = b." + key + " and a.timetag < b.timetag)");
			}
			st.executeUpdate("insert into " + table + " select * from " + imp + " where " + filter + " and " + key
					+ " not in (select " + key + " from " + table + ")");
			con.commit();
			return true;
		} catch (Exception e) {
			System.out.println("LogInfo: import of " + table + " failed: " + e.getMessage());
			try {
				con.rollback();
			} catch (Exception e1) {
			}
			return false;
		} finally {
			try {
				con.setAutoCommit(true);
				st.execute("drop table " + imp);
			} catch (Exception e) {
			}
			close(con);
		}
	}
}
