package jcc.manager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import jcc.loglib.LogInfo;
import jcc.loglib.utility.DBConn;
import jcc.loglib.utility.DBConnPool;

// the manager's log centre: events go to the system log through LogInfo and to the event log file,
// logs and session histories reported by devices go to the tables DeviceLog and SessionHistory
public class LogCenter {
	// manager events without a LogInfo constant
	static final String SVR_ROLE = "0130040";
	static final String SVR_REGISTER = "0130041";
	static final String SVR_PORTCONFLICT = "0110042";
	static final String SVR_LICENSEVIOLATE = "0110043";
	static final String SVR_MASTERLICENSEVIOLATE = "0110044";
	static final String SVR_LOSTCONNECTION = "0120045";
	static final String SVR_INCOMPATIBLE = "0120046";

	private static LogCenter logcenter = new LogCenter();
	private PrintStream m_eventlog = null;
	private long m_lastInsertTime = 0;

	public static LogCenter getInstance() {
		return logcenter;
	}

	public synchronized void init() {
		try {
			File f = new File(ManagerConstants.default_log);
			f.getParentFile().mkdirs();
			m_eventlog = new PrintStream(new FileOutputStream(f, true), true, "UTF-8");
		} catch (Exception e) {
			DebugCenter.putDebug("Cannot open the event log " + ManagerConstants.default_log + ": " + e.getMessage(), 1);
		}
	}

	public synchronized void close() {
		if (m_eventlog != null)
			m_eventlog.close();
		m_eventlog = null;
	}

	private static String gmtNow() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date());
	}

	// user/ip name the user of a session event, null otherwise
	private void put(String event, String user, String ip, String... params) {
		LogInfo li = new LogInfo();
		for (String p : params)
			li.addParameters(p, 0);
		if (user != null)
			li.putlog(event, user, ip, li.mParameters);
		else
			li.putlog(event, li.mParameters);
		synchronized (this) {
			if (m_eventlog != null)
				m_eventlog.println(gmtNow() + " GMT " + event + " " + String.join(", ", params));
		}
	}

	public void putServerLog(String event) {
		put(event, null, null);
	}

	public void putDeviceLog(String event, String model, String mac, String ip) {
		put(event, null, null, model, mac, ip);
	}

	public void putTrapLog(String event, String name, String mac, String trap, int rss, int usb) {
		put(event, null, null, name, mac, trap);
	}

	public void putSessionLog(String event, String user, String ip) {
		put(event, user, ip, user, ip);
	}

	public void putServerRoleLog(String name, int role) {
		put(SVR_ROLE, null, null, name, String.valueOf(role));
	}

	public void putServerRegisterLog(String ip, String name) {
		put(SVR_REGISTER, null, null, name, ip);
	}

	public void putServerPortConflictLog(String port) {
		put(SVR_PORTCONFLICT, null, null, port);
	}

	public void putLicenseviolateLog() {
		put(SVR_LICENSEVIOLATE, null, null);
	}

	public void putMasterLicenseviolateLog(String ip) {
		put(SVR_MASTERLICENSEVIOLATE, null, null, ip);
	}

	public void putLostConnection(String name, String ip) {
		put(SVR_LOSTCONNECTION, null, null, name, ip);
	}

	public void putServercompatible(String name, String ip) {
		put(SVR_INCOMPATIBLE, null, null, name, ip);
	}

	// unique insert time (ms), key of DeviceLog and SessionHistory
	private synchronized long nextInsertTime() {
		m_lastInsertTime = Math.max(System.currentTimeMillis(), m_lastInsertTime + 1);
		return m_lastInsertTime;
	}

	private static String clean(String s) {
		return s == null ? "" : s.replace("\0", "").trim();
	}

	private void insert(String sql, Object... values) {
		DBConn con = DBConnPool.getConnection();
		if (con == null) {
			DebugCenter.putDebug("Log database not available, device log lost", 1);
			return;
		}
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ps.executeUpdate();
			ps.close();
		} catch (Exception e) {
			DebugCenter.putDebug("Failed to store a device log: " + e.getMessage(), 0);
		} finally {
			try {
				con.close();
			} catch (Exception e) {
			}
		}
	}

	// a log line reported by a device (portid: the reporting port, devtime: device time)
	public void putDeviceReportLog(String did, String portid, int devtime, byte[] content, int rss, int usb) {
		String log = new String(content, StandardCharsets.UTF_8);
		if (log.length() > 2048)
			log = log.substring(0, 2048);
		insert("insert into DeviceLog (Inserttime,Deviceid,Portid,Datetime,Devicelogtime,Logstring) values (?,?,?,?,?,?)",
				nextInsertTime(), clean(did), clean(portid), Timestamp.valueOf(gmtNow()),
				String.valueOf(devtime & 0xffffffffL), clean(log));
	}

	// a session history record of a device port, kept Base64 encoded
	public void putDeviceSessionhistory(String rootid, String did, int devtime, byte[] content, byte level) {
		insert("insert into SessionHistory (Inserttime,Rootid,DID,Devicetime,GDT,TYPE,Size,Logstring) values (?,?,?,?,?,?,?,?)",
				nextInsertTime(), clean(rootid), clean(did), (long) (devtime & 0xffffffffL), Timestamp.valueOf(gmtNow()),
				String.valueOf(level & 0xff), (long) content.length, Base64.getEncoder().encodeToString(content));
	}

	// drops all logs, before this server takes over the data of a master
	public void clearDatabase() {
		DBConn con = DBConnPool.getConnection();
		if (con == null)
			return;
		try {
			Statement st = con.createStatement();
			st.executeUpdate("delete from LogRecordsTable");
			st.executeUpdate("delete from DeviceLog");
			st.executeUpdate("delete from SessionHistory");
			st.close();
		} catch (Exception e) {
			DebugCenter.putDebug("Failed to clear the log database: " + e.getMessage(), 0);
		} finally {
			try {
				con.close();
			} catch (Exception e) {
			}
		}
	}
}
