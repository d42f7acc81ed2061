/*
 * Migrates a database's schema and data from older layouts to newer ones with SQL run over a
 * DBConn, either the caller's or one taken from DBConnPool. getCurretnDBversion works out the
 * current version from the CURVER row in systemconfig or from which marker events exist. Each
 * upgradeF method moves one version span forward, upgradeF087T091 chains two of them, and
 * updateDBVersion records the result in the CURVER row. Several steps rebuild eventtable from the
 * jcc.loglib.event resource bundle while email links wait in a temporary table. When signal is 1,
 * the service wrapper is asked for more startup time before long phases.
 */
package jcc.manager.upgrade;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.ResourceBundle;

import jcc.loglib.db.LogRecordsTableDB;
import jcc.loglib.schema.LogRecordsTableSchema;
import jcc.loglib.utility.DBConn;
import jcc.loglib.utility.DBConnPool;
import jcc.loglib.vschema.LogRecordsTableSet;

public class upgrade_derby {
	public static String m_currentDBver = "1.0.085";
	// record separator placed between the entries of a parameters list
	public static byte delimit[]={(byte)'\36'};
	/**
	 * One-character string built from delimit, in any ASCII-compatible default charset. Code that
	 * edits parameter lists relies on it being one character long, as the ippos + 1 arithmetic in
	 * upgradeF087T089 shows.
	 */
	public static String s_split = new String(delimit);

	/**
	 * Makes a value fit inside a single-quoted SQL literal by doubling each quote, so it's becomes
	 * it''s. Null is passed through as null.
	 */
	private static String sqlText(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns the stored version string, a version inferred from marker events, or "" when neither
	 * works or anything throws. When the CURVER row supplies the answer, or an exception occurs,
	 * the connection is closed. On the marker-event path it is left open.
	 */
	private String getCurretnDBversion(DBConn conn) {
		String strCurerntDBversion = "";
		Statement stmt = null;
		ResultSet rs = null;
		try {

			String sql = "select value1 from systemconfig where vname='CURVER' and vtype='String' and model='Derby' ";

			// A null argument means the method draws its own connection from the pool. If the pool
			// also yields null, the method returns "" at once.
			if (conn == null)
				conn = DBConnPool.getConnection();
			if (conn == null)
				return strCurerntDBversion;
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				strCurerntDBversion = rs.getString(1);
			}
			rs.close();
			stmt.close();
			// A missing or empty CURVER value falls through to the marker-event check below. It
			// doesn't count as a result.
			if (strCurerntDBversion != null && strCurerntDBversion.length() > 0) {
				conn.close();
				return strCurerntDBversion;
			}
			sql = "select * " + " from eventtable " + "where eventid in ('0530091','0119000') " + "order by eventid asc";
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			int cnt = 0;

			// 0119000 adds 2 and 0530091 adds 1, so each combination gets its own sum. Only
			// 0530091 gives 1, only 0119000 gives 2, both give 3, and neither gives 0.
			while (rs.next()) {
				String tmp_eventid = rs.getString("eventid");

				if ((tmp_eventid != null) && (tmp_eventid.equals("0119000"))) {
					cnt += 2;
				}
				if ((tmp_eventid != null) && (tmp_eventid.equals("0530091"))) {
					cnt += 1;
				}
			}
			rs.close();
			stmt.close();
			// the combination of marker events present tells which old schema this is
			switch (cnt) {
			case 1:
				return "1.0.089";
			case 2:
				return "1.0.085";
			case 3:
				return "1.0.087";
			}
			// A sum of 0, meaning neither marker was found, gives the same "" as a failed lookup.
			return "";
		} catch (Exception ex) {
			ex.printStackTrace();
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqle) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqle) {
				}
			}
			return "";
		}
	}

	/**
	 * Returns 1 on success and -2 when no connection is available, a batch entry reports
	 * EXECUTE_FAILED, an insert or update touches no row, or anything throws. Only the exception
	 * path closes the statement and connection.
	 */
	private int upgradeF087T089(int signal, DBConn conn) {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			if (conn == null)
				conn = DBConnPool.getConnection();
			if (conn == null)
				return -2;
			stmt = conn.createStatement();
			// Widens text columns of appliancefile, emailtask, eventtable, logrecordstable, lrt,
			// taf, taskmain and ttm to varchar(2048). All of them run in one executeBatch call.
			stmt.addBatch("ALTER TABLE appliancefile alter remark set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE appliancefile alter description set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE appliancefile alter filepath set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE appliancefile alter modelname set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE emailtask alter mailto set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE emailtask alter remark set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE emailtask alter message set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE eventtable alter message set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE eventtable alter remark set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE logrecordstable alter parameterslist set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE lrt alter parameterslist set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE taf alter remark set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE taf alter description set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE taf alter filepath set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE taf alter modelname set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE taskmain alter param1 set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE taskmain alter param2 set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE taskmain alter param3 set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE taskmain alter param4 set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE taskmain alter param5 set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE taskmain alter param6 set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE taskmain alter param7 set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE taskmain alter param8 set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE taskmain alter param9 set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE taskmain alter param10 set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE taskmain alter remark set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE ttm alter param1 set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE ttm alter param2 set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE ttm alter param3 set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE ttm alter param4 set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE ttm alter param5 set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE ttm alter param6 set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE ttm alter param7 set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE ttm alter param8 set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE ttm alter param9 set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE ttm alter param10 set data type varchar(2048)");
			stmt.addBatch("ALTER TABLE ttm alter remark set data type varchar(2048)");

			int[] updateCounts = stmt.executeBatch();

			// Any entry flagged EXECUTE_FAILED stops the upgrade with -2. A driver that throws
			// BatchUpdateException instead is handled by the catch block, which also returns -2.
			for (int i = 0; i < updateCounts.length; i++) {
				if (updateCounts[i] == Statement.EXECUTE_FAILED) {
					return -2;
				}
			}
			stmt.clearBatch();
			// tmpet has the same five columns as the eventtable inserts below. tmper's composite
			// key allows each task_id and eventid pair only once.
			stmt.addBatch(
					"create table tmpet (eventid char(7) not null,status char(2) not null,logflag char(2) not null,message varchar(2048),remark varchar(2048),primary key (eventid))");
			stmt.addBatch(
					"create table tmper ( task_id int not null,eventid char(7) not null,primary key (task_id, eventid))");

			updateCounts = stmt.executeBatch();

			for (int i = 0; i < updateCounts.length; i++) {
				if (updateCounts[i] == Statement.EXECUTE_FAILED) {
					return -2;
				}
			}
			stmt.clearBatch();

			ResourceBundle rb = ResourceBundle.getBundle("jcc.loglib.event");
			Enumeration enum_rb = rb.getKeys();
			String key = null, event = null;
			// Adds one row per bundle key, with status '01', logflag '01', the bundle text as
			// message and a null remark. The loop ends when the enumeration runs out, and any
			// insert affecting fewer than one row aborts with -2.
			do {
				if (!enum_rb.hasMoreElements())
					break;
				key = (String) enum_rb.nextElement();
				event = rb.getString(key);
				if (stmt.executeUpdate("INSERT INTO tmpet VALUES ( '" + key
						+ "','01','01','" + event + "',null )") < 1) {
					return -2;
				}
			} while (true);
			// signalStarting(300000) asks the wrapper to wait up to 300000 ms more before treating
			// startup as stalled. This comes before the bulk deletes, which can run long.
			if (signal == 1) {
				org.tanukisoftware.wrapper.WrapperManager.signalStarting(300000);
			}
			// The order matters. Relations are copied into tmper before eventmailrelation is
			// emptied, and EmailTask is pruned against tmper, so only tasks still linked to a kept
			// event survive. The same nine IDs are removed from the logs and left out of the saved
			// relations.
			stmt.executeUpdate("delete from logrecordstable where logid in ('0119000','0119001','0119030','0430083','0430093','0630120','0630121','0630140','0630141')");
			stmt.executeUpdate("INSERT INTO tmper SELECT * FROM eventmailrelation where eventid not in ('0119000','0119001','0119030','0430083','0430093','0630120','0630121','0630140','0630141')");
			stmt.executeUpdate("delete from EmailTask where task_id not in (select distinct task_id from tmper) ");
			stmt.executeUpdate("delete from eventmailrelation");
			stmt.executeUpdate("delete from eventtable");

			// The first pass used up the enumeration, so getKeys is called again. The emptied
			// eventtable is then refilled with the same rows as tmpet.
			enum_rb = rb.getKeys();
			do {
				if (!enum_rb.hasMoreElements())
					break;
				key = (String) enum_rb.nextElement();
				event = rb.getString(key);
				if (stmt.executeUpdate("INSERT INTO eventtable VALUES ( '"
						+ key + "','01','01','" + event + "',null )") < 1) {
					return -2;
				}
			} while (true);

			// Puts the saved links back. This relies on eventmailrelation having exactly task_id
			// then eventid, because both copies use SELECT *.
			stmt.executeUpdate("INSERT INTO eventmailrelation SELECT * FROM tmper ");

			stmt.clearBatch();
			stmt.addBatch("drop table tmpet");
			stmt.addBatch("drop table tmper");
			updateCounts = stmt.executeBatch();

			for (int i = 0; i < updateCounts.length; i++) {
				if (updateCounts[i] == Statement.EXECUTE_FAILED) {
					return -2;
				}
			}
			stmt.executeUpdate("delete from taskmain where tasktype = 400 ");
			stmt.close();
			// A fresh statement is used for the row-by-row updates after the batch work.
			stmt = conn.createStatement();
			rs = null;
			// LogRecordsTableDB reads through the same connection, so its queries see the changes
			// made above.
			LogRecordsTableDB lrtdb = new LogRecordsTableDB(conn);
			if (signal == 1) {
				org.tanukisoftware.wrapper.WrapperManager.signalStarting(300000);
			}
			LogRecordsTableSet lrts = lrtdb
					.executeQuery("select * from logrecordstable where logid in ('0130120','0119020','0510090' ) ");
			if (lrts != null && lrts.size() > 0) {
				LogRecordsTableSchema lrt = null;
				// LogRecordsTableSet is read with indexes 1 through size, not from 0.
				for (int j = 1; j <= lrts.size(); j++) {
					lrt = lrts.get(j);
					String p_l = lrt.getParametersList();
					// A list such as a␞b becomes a␞b␞N/A. A null or empty list is left alone.
					if (p_l != null && p_l.length() > 0) {
						p_l = p_l + s_split + "N/A";
					}
					lrt.setParametersList(p_l);
					// Each row is matched by its TT value, and a row that no longer matches aborts
					// with -2. A null list is written as the text 'null', because sqlText returns
					// null and string concatenation turns it into "null".
					if (stmt.executeUpdate("update logrecordstable set parameterslist = '"
							+ sqlText(p_l)
							+ "' where tt = "
							+ lrt.getTT()) < 1) {
						return -2;
					}
				}
			}
			if (signal == 1) {
				org.tanukisoftware.wrapper.WrapperManager.signalStarting(300000);
			}
			lrts = lrtdb
					.executeQuery("select * from logrecordstable where logid = '0530091' ");
			if (lrts != null && lrts.size() > 0) {
				LogRecordsTableSchema lrt = null;
				for (int j = 1; j <= lrts.size(); j++) {
					lrt = lrts.get(j);
					String p_l = lrt.getParametersList();
					String strNA = "N/A" + s_split;
					if (p_l != null && p_l.length() > 0) {
						// insert an "N/A" entry before the last parameter
						int ippos = p_l.lastIndexOf(s_split);
						// For a␞b␞c, ippos is 3, pl1 is a␞b␞ and pl2 is c, giving a␞b␞N/A␞c. A
						// list with no separator is stored unchanged.
						if (ippos > -1) {
							String pl1 = p_l.substring(0, ippos + 1);
							String pl2 = p_l.substring(ippos + 1);
							p_l = pl1 + strNA + pl2;
						}
					}
					lrt.setParametersList(p_l);

					if (stmt.executeUpdate("update logrecordstable set parameterslist = '"
							+ sqlText(p_l)
							+ "' where tt = "
							+ lrt.getTT()) < 1) {
						return -2;
					}
				}
			}
			stmt.close();
			return 1;
		} catch (Exception ex) {
			ex.printStackTrace();
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqle) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqle) {
				}
			}
			return -2;
		}
	}

	/**
	 * Returns 1 or -2 with the same rules as upgradeF087T089. Unlike that step, it keeps every
	 * existing event-to-task link.
	 */
	private int upgradeF089T091(int signal, DBConn conn) {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			if (conn == null)
				conn = DBConnPool.getConnection();
			if (conn == null)
				return -2;
			stmt = conn.createStatement();
			// Maps five old event IDs to new ones, with the same mapping in eventmailrelation and
			// logrecordstable so links and log history stay consistent.
			stmt.addBatch("update eventmailrelation set eventid = '0430090' where eventid = '0430080' ");
			stmt.addBatch("update eventmailrelation set eventid = '0430091' where eventid = '0430081' ");
			stmt.addBatch("update eventmailrelation set eventid = '0430092' where eventid = '0430082' ");
			stmt.addBatch("update eventmailrelation set eventid = '0430094' where eventid = '0430084' ");
			stmt.addBatch("update eventmailrelation set eventid = '0430095' where eventid = '0430085' ");
			stmt.addBatch("update logrecordstable  set logid = '0430090' where logid = '0430080' ");
			stmt.addBatch("update logrecordstable  set logid = '0430091' where logid = '0430081' ");
			stmt.addBatch("update logrecordstable  set logid = '0430092' where logid = '0430082' ");
			stmt.addBatch("update logrecordstable  set logid = '0430094' where logid = '0430084' ");
			stmt.addBatch("update logrecordstable  set logid = '0430095' where logid = '0430085' ");

			// Creates TSH and TDL in the ATEN schema, each keyed by Inserttime. Two rows with the
			// same Inserttime are rejected.
			stmt.addBatch("create table ATEN.TSH("
					+ "Inserttime BIGINT not null," + "Rootid varchar(128),"
					+ "DID varchar(128)," + "Devicetime bigint,"
					+ "GDT timestamp," + "TYPE varchar(128),"
					+ "Size bigint," + "Logstring varchar(2048),"
					+ "primary key (Inserttime)" + ")");

			stmt.addBatch("create table ATEN.TDL(" + "Inserttime BIGINT not null,"
					+ "Deviceid varchar(128)," + "Portid varchar(128),"
					+ "Datetime timestamp," + "Devicelogtime varchar(48),"
					+ "Logstring varchar(2048)," + "primary key (Inserttime)"
					+ ")");

			if (signal == 1) {
				org.tanukisoftware.wrapper.WrapperManager.signalStarting(300000);
			}
			int[] updateCounts = stmt.executeBatch();

			for (int i = 0; i < updateCounts.length; i++) {
				if (updateCounts[i] == Statement.EXECUTE_FAILED) {
					return -2;
				}
			}
			stmt.clearBatch();
			stmt.addBatch(
					"create table tmpet (eventid char(7) not null,status char(2) not null,logflag char(2) not null,message varchar(2048),remark varchar(2048),primary key (eventid))");
			stmt.addBatch(
					"create table tmper ( task_id int not null,eventid char(7) not null,primary key (task_id, eventid))");

			updateCounts = stmt.executeBatch();

			for (int i = 0; i < updateCounts.length; i++) {
				if (updateCounts[i] == Statement.EXECUTE_FAILED) {
					return -2;
				}
			}
			stmt.clearBatch();

			ResourceBundle rb = ResourceBundle.getBundle("jcc.loglib.event");
			Enumeration enum_rb = rb.getKeys();
			String key = null, event = null;
			do {
				if (!enum_rb.hasMoreElements())
					break;
				key = (String) enum_rb.nextElement();
				event = rb.getString(key);
				if (stmt.executeUpdate("INSERT INTO tmpet VALUES ( '" + key
						+ "','01','01','" + event + "',null )") < 1) {
					return -2;
				}
			} while (true);

			// Every relation is saved here, so only email tasks that had no link at all are
			// deleted on the next line.
			stmt.executeUpdate("INSERT INTO tmper SELECT * FROM eventmailrelation ");
			stmt.executeUpdate("delete from EmailTask where task_id not in (select distinct task_id from tmper) ");
			stmt.executeUpdate("delete from eventmailrelation");
			stmt.executeUpdate("delete from eventtable");

			enum_rb = rb.getKeys();
			do {
				if (!enum_rb.hasMoreElements())
					break;
				key = (String) enum_rb.nextElement();
				event = rb.getString(key);
				if (stmt.executeUpdate("INSERT INTO eventtable VALUES ( '"
						+ key + "','01','01','" + event + "',null )") < 1) {
					return -2;
				}
			} while (true);

			// Restores all saved links into the rebuilt event set.
			stmt.executeUpdate("INSERT INTO eventmailrelation SELECT * FROM tmper ");

			stmt.clearBatch();
			stmt.addBatch("drop table tmpet");
			stmt.addBatch("drop table tmper");
			updateCounts = stmt.executeBatch();

			for (int i = 0; i < updateCounts.length; i++) {
				if (updateCounts[i] == Statement.EXECUTE_FAILED) {
					return -2;
				}
			}
			stmt.close();
			return 1;

		} catch (Exception ex) {
			ex.printStackTrace();
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqle) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqle) {
				}
			}
			return -2;
		}
	}

	/**
	 * Runs the 087-to-089 step, then the 089-to-091 step only if the first returned a positive
	 * code, so a -2 from the first is returned as is. Only a caller-supplied connection is closed
	 * here. With a null argument, each step draws its own connection from the pool.
	 */
	private int upgradeF087T091(int signal, DBConn conn) {
		int result = upgradeF087T089(signal, conn);
		if (result > 0) {
			result = upgradeF089T091(signal, conn);
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * s_id and t_id are parallel lists in which entry i of s_id is renamed to entry i of t_id.
	 * Returns 1 on success or when there is nothing to rename, and -2 on a failed batch or
	 * exception.
	 */
	private int upgradeF091T094(int signal, DBConn conn, ArrayList s_id,
			ArrayList t_id) {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			if (conn == null)
				conn = DBConnPool.getConnection();
			if (conn == null)
				return -2;
			// A null or empty list on either side counts as success and changes nothing.
			if (s_id == null || t_id == null || s_id.size() < 1
					|| t_id.size() < 1) {
				return 1;
			}
			String id = "", sid = "", tid = "";
			String SDeviceID = "", SLocation = "", SDepartment = "";
			String TDeviceID = "", TLocation = "", TDepartment = "", TRemark = "";
			String param7 = "", param8 = "", param9 = "";
			String plist = null;
			int ierror = 0;
			stmt = conn.createStatement();
			// The loop is driven by s_id's size, so t_id must be at least as long. A shorter t_id
			// throws IndexOutOfBoundsException, which the catch turns into -2.
			for (int i = 0; i < s_id.size(); i++) {
				sid = (String) s_id.get(i);
				tid = (String) t_id.get(i);
				// LIKE '%sid%' matches any value containing sid, and the whole value is replaced.
				// With sid AB and tid XY, the device ID AB-1 becomes just XY.
				stmt.addBatch("update deviceconfigration set deviceid = '"
						+ tid + "' where  deviceid like  '%" + sid + "%' ");
				stmt.addBatch("update devicelog set deviceid = '" + tid
						+ "' where  deviceid like  '%" + sid + "%' ");
				stmt.addBatch("update logrecordstable set devidstr = '" + tid
						+ "' where  devidstr like  '%" + sid + "%' ");
				if (signal == 1) {
					org.tanukisoftware.wrapper.WrapperManager
							.signalStarting(300000);
				}
				int[] updateCounts = stmt.executeBatch();
				ierror = 0;
				for (int k = 0; k < updateCounts.length; k++) {
					if (updateCounts[k] == Statement.EXECUTE_FAILED) {
						ierror = -1;
						break;
					}
				}
				// On a failed entry the statement and connection are closed before returning -2.
				if (ierror != 0) {
					stmt.close();
					conn.close();
					return -2;
				}
				stmt.clearBatch();

				rs = stmt
						.executeQuery("select * from logrecordstable where parameterslist like '%"
								+ sid + "%' ");

				int rnum = 0;
				String tt = "";
				while (rs.next()) {
					plist = rs.getString("parameterslist");
					tt = rs.getString("TT");
					// Rows are skipped when the list or TT is null, one character or shorter, or
					// the text null.
					if (plist != null && plist.length() > 1
							&& !plist.equalsIgnoreCase("null") && tt != null
							&& tt.length() > 1 && !tt.equalsIgnoreCase("null")) {
						// Here only the matching substring changes. With sid AB and tid XY, the
						// list AB␞AB-1 becomes XY␞XY-1.
						plist = plist.replace(sid, tid);
						rnum++;
						stmt.addBatch("update logrecordstable set parameterslist = '"
								+ sqlText(plist) + "' where TT =" + tt);
					}
				}
				// The result set is closed before the batch runs. Executing on the same Statement
				// would close it anyway, so the updates are only queued while it is read.
				rs.close();
				if (rnum > 0) {
					stmt.executeBatch();
				}
				rnum = 0;
				stmt.clearBatch();

				SDeviceID = "";
				SLocation = "";
				SDepartment = "";
				TDeviceID = "";
				TLocation = "";
				TDepartment = "";
				param7 = "";
				param8 = "";
				param9 = "";
				TRemark = "";
				String tt_task = "";
				// Finds tasks whose ten params or remark contain sid. Each matching row is
				// rewritten in full.
				rs = stmt
						.executeQuery("select * from taskmain where param1 like '%"
								+ sid
								+ "%' or param2 like '%"
								+ sid
								+ "%' or param3 like '%"
								+ sid
								+ "%' or param4 like '%"
								+ sid
								+ "%' or param5 like '%"
								+ sid
								+ "%' or param6 like '%"
								+ sid
								+ "%' or param7 like '%"
								+ sid
								+ "%' or param8 like '%"
								+ sid
								+ "%' or param9 like '%"
								+ sid
								+ "%' or param10 like '%"
								+ sid
								+ "%' or remark like '%"
								+ sid
								+ "%' ");
				int taskcnt = 0;
				while (rs.next()) {
					tt_task = rs.getString("taskid");
					SDeviceID = rs.getString("param1");
					SLocation = rs.getString("param2");
					SDepartment = rs.getString("param3");
					TDeviceID = rs.getString("param4");
					TLocation = rs.getString("param5");
					TDepartment = rs.getString("param6");
					param7 = rs.getString("param7");
					param8 = rs.getString("param8");
					param9 = rs.getString("param9");
					TRemark = rs.getString("param10");
					plist = rs.getString("remark");
					// Null values, and the text null, become empty strings. The other values get
					// the same substring replacement as parameter lists.
					if (SDeviceID != null && !SDeviceID.equalsIgnoreCase("null")) {
						SDeviceID = SDeviceID.replace(sid, tid);
					} else {
						SDeviceID = "";
					}
					if (SLocation != null && !SLocation.equalsIgnoreCase("null")) {
						SLocation = SLocation.replace(sid, tid);
					} else {
						SLocation = "";
					}
					if (SDepartment != null
							&& !SDepartment.equalsIgnoreCase("null")) {
						SDepartment = SDepartment.replace(sid, tid);
					} else {
						SDepartment = "";
					}
					if (TDeviceID != null && !TDeviceID.equalsIgnoreCase("null")) {
						TDeviceID = TDeviceID.replace(sid, tid);
					} else {
						TDeviceID = "";
					}
					if (TLocation != null && !TLocation.equalsIgnoreCase("null")) {
						TLocation = TLocation.replace(sid, tid);
					} else {
						TLocation = "";
					}
					if (TDepartment != null
							&& !TDepartment.equalsIgnoreCase("null")) {
						TDepartment = TDepartment.replace(sid, tid);
					} else {
						TDepartment = "";
					}
					if (param7 != null && !param7.equalsIgnoreCase("null")) {
						param7 = param7.replace(sid, tid);
					} else {
						param7 = "";
					}
					if (param8 != null && !param8.equalsIgnoreCase("null")) {
						param8 = param8.replace(sid, tid);
					} else {
						param8 = "";
					}
					if (param9 != null && !param9.equalsIgnoreCase("null")) {
						param9 = param9.replace(sid, tid);
					} else {
						param9 = "";
					}
					if (TRemark != null && !TRemark.equalsIgnoreCase("null")) {
						TRemark = TRemark.replace(sid, tid);
					} else {
						TRemark = "";
					}
					if (plist != null && !plist.equalsIgnoreCase("null")) {
						plist = plist.replace(sid, tid);
					} else {
						plist = "";
					}
					// taskid is inserted without quotes, so it is compared as a number. Every text
					// field goes through sqlText because the values come from stored data.
					stmt.addBatch("update taskmain set param1 = '"
							+ sqlText(SDeviceID)
							+ "',param2 = '"
							+ sqlText(SLocation)
							+ "',param3 = '"
							+ sqlText(SDepartment)
							+ "',param4 = '"
							+ sqlText(TDeviceID)
							+ "',param5 = '"
							+ sqlText(TLocation)
							+ "',param6 = '"
							+ sqlText(TDepartment)
							+ "',param7 = '"
							+ sqlText(param7)
							+ "',param8 = '"
							+ sqlText(param8)
							+ "',param9 = '"
							+ sqlText(param9)
							+ "',param10 = '"
							+ sqlText(TRemark)
							+ "',remark = '"
							+ sqlText(plist)
							+ "' where taskid = "
							+ tt_task);
				}
				rs.close();
				// Runs the queued task updates. The update counts are not checked, so only an
				// exception marks this part as failed.
				stmt.executeBatch();

				stmt.clearBatch();
			}

			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}

			return 1;
		} catch (Exception ex) {
			ex.printStackTrace();
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqle) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqle) {
				}
			}
			return -2;
		}
	}

	/**
	 * Returns 1 on success and -2 when no connection is available, a batch entry fails, an insert
	 * touches no row, or anything throws. It rebuilds eventtable from the bundle in the same way
	 * as the earlier steps.
	 */
	private int upgradeF094T016151(int signal, DBConn conn, ArrayList s_id,
			ArrayList t_id) {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			if (conn == null)
				conn = DBConnPool.getConnection();
			if (conn == null)
				return -2;
			stmt = conn.createStatement();
			if (signal == 1) {
				org.tanukisoftware.wrapper.WrapperManager.signalStarting(300000);
			}
			// Removes log records for six event IDs before the event table is rebuilt.
			stmt.executeUpdate("delete from logrecordstable where logid in ('0430070','0430071','0430072','0430073','0630150','0630151')");
			stmt.clearBatch();
			stmt.addBatch("create table tmpet (eventid char(7) not null,status char(2) not null,logflag char(2) not null,message varchar(2048),remark varchar(2048),primary key (eventid))");
			stmt.addBatch("create table tmper ( task_id int not null,eventid char(7) not null,primary key (task_id, eventid))");
			int[] updateCounts = stmt.executeBatch();
			for (int i = 0; i < updateCounts.length; i++) {
				if (updateCounts[i] == Statement.EXECUTE_FAILED) {
					return -2;
				}
			}
			stmt.clearBatch();
			
			ResourceBundle rb = ResourceBundle.getBundle("jcc.loglib.event");
			Enumeration enum_rb = rb.getKeys();
			String key = null, event = null;
			do {
				if (!enum_rb.hasMoreElements())
					break;
				key = (String) enum_rb.nextElement();
				event = rb.getString(key);
				if (stmt.executeUpdate("INSERT INTO tmpet VALUES ( '" + key
						+ "','01','01','" + event + "',null )") < 1) {
					return -2;
				}
			} while (true);
			// All links are kept here, as in the 089-to-091 step.
			stmt.executeUpdate("INSERT INTO tmper SELECT * FROM eventmailrelation ");
			stmt.executeUpdate("delete from EmailTask where task_id not in (select distinct task_id from tmper) ");
			stmt.executeUpdate("delete from eventmailrelation");
			stmt.executeUpdate("delete from eventtable");
			enum_rb = rb.getKeys();
			do {
				if (!enum_rb.hasMoreElements())
					break;
				key = (String) enum_rb.nextElement();
				event = rb.getString(key);
				if (stmt.executeUpdate("INSERT INTO eventtable VALUES ( '"
						+ key + "','01','01','" + event + "',null )") < 1) {
					return -2;
				}
			} while (true);

			stmt.executeUpdate("INSERT INTO eventmailrelation SELECT * FROM tmper ");

			stmt.clearBatch();
			stmt.addBatch("drop table tmpet");
			stmt.addBatch("drop table tmper");
			updateCounts = stmt.executeBatch();

			for (int i = 0; i < updateCounts.length; i++) {
				if (updateCounts[i] == Statement.EXECUTE_FAILED) {
					return -2;
				}
			}

			stmt.clearBatch();
			// Sets remark to 4, 3 or 2 for the listed events. This must follow the rebuild, which
			// loads every event with a null remark.
			stmt.addBatch("update eventtable set remark = '4' where eventid in('0520040','0530041')");
			stmt.addBatch("update eventtable set remark = '3' where eventid in('0520050','0630000','0630020','0630200','0630201','0630202')");
			stmt.addBatch("update eventtable set remark = '2' where eventid in('0430020','0430021','0430040','0430041','0430094','0430095','0430104','0430105','0430130','0430131','0430132','0430133','0430134','0430135','0430150','0430151','0430152','0430153','0430156','0430174','0430175','0430190','0430191','0430192','0430193','0630161','0630171','0630172','0630180','0630181','0630210','0730000','0720001','0710002')");
			updateCounts = stmt.executeBatch();
			stmt.clearBatch();
			// Unlike the earlier failure checks in this method, this one also closes the statement
			// and connection before returning -2.
			for (int i = 0; i < updateCounts.length; i++) {
				if (updateCounts[i] == Statement.EXECUTE_FAILED) {
					stmt.close();
					conn.close();
					return -2;
				}
			}

			if (stmt != null) {
				stmt.close();
				stmt = null;
			}

			return 1;
		} catch (Exception ex) {
			ex.printStackTrace();
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqle) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqle) {
				}
			}
			return -2;
		}
	}
	/**
	 * Returns 9 on success and -2 if the main batch throws. The later optional batches ignore
	 * their own errors.
	 */
	private int upgradeF20191T22210(int signal, DBConn conn) {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			if (conn == null)
				conn = DBConnPool.getConnection();
			if (conn == null)
				return -2;
			stmt = conn.createStatement();
			if (signal == 1) {
				org.tanukisoftware.wrapper.WrapperManager.signalStarting(300000);
			}
			stmt.clearBatch();
			// Raises task schedules to at least periods 2 and multiple 8. Periods 2 with multiple
			// 5 becomes 2 and 8, while periods 3 with multiple 1 is left alone.
			stmt.addBatch("update taskmain set periods = 2,multiple=8 where (periods < 2) or (periods = 2 and multiple < 8)");
			// LogRecordsTable is rebuilt by copying into tmplogtable, dropping it, recreating it
			// with the same layout and copying back. The statements must run in this order, or the
			// drop would come before the copy.
			stmt.addBatch("CREATE TABLE tmplogtable ("
					+ "PID INT,"
					+ "GDT timestamp,"
					+ "TT BIGINT,"
					+ "Priority INT,"
					+ "DevIDNum INT,"
					+ "DevIDStr VARCHAR(2048),"
					+ "DevMAC VARCHAR(24),"
					+ "SvrIDNum INT,"
					+ "SvrIDStr VARCHAR(64),"
					+ "SvrMAC VARCHAR(512),"
					+ "LogID VARCHAR(7),"
					+ "Serverity VARCHAR(1),"
					+ "Category VARCHAR(2),"
					+ "TrapType INT,"
					+ "TrapSCode INT,"
					+ "TrapEprise VARCHAR(256),"
					+ "ParametersList VARCHAR(2048),"
					+ "Location VARCHAR(128),"
					+ "Department VARCHAR(128),"
					+ "TrapOtherOIDs VARCHAR(2048),"
					+ "RcrdID INT,"
					+ "ResveredInt01 INT,"
					+ "ResveredInt02 INT,"
					+ "ResveredInt03 INT,"
					+ "ResveredInt04 INT,"
					+ "ResveredStr01 VARCHAR(128),"
					+ "ResveredStr02 VARCHAR(128),"
					+ "ResveredStr03 VARCHAR(128),"
					+ "ResveredStr04 VARCHAR(128),"
					+ "PRIMARY KEY(TT)"
					+ ")");
			
			// Names each column so the copy works whatever the old table's column order was.
			stmt.addBatch("insert into tmplogtable select PID,GDT,TT,PRIORITY,DEVIDNUM,DEVIDSTR,DEVMAC,SVRIDNUM,SVRIDSTR,SVRMAC,LOGID,SERVERITY,CATEGORY,TRAPTYPE,TRAPSCODE,TRAPEPRISE,PARAMETERSLIST,LOCATION,DEPARTMENT,TRAPOTHEROIDS,RCRDID,RESVEREDINT01,RESVEREDINT02,RESVEREDINT03,RESVEREDINT04,RESVEREDSTR01,RESVEREDSTR02,RESVEREDSTR03,RESVEREDSTR04 from LogRecordsTable");
			
			stmt.addBatch("drop table LogRecordsTable ");
			
			stmt.addBatch("create table LogRecordsTable ("
					+ "PID INT,"
					+ "GDT timestamp,"
					+ "TT BIGINT,"
					+ "Priority INT,"
					+ "DevIDNum INT,"
					+ "DevIDStr VARCHAR(2048),"
					+ "DevMAC VARCHAR(24),"
					+ "SvrIDNum INT,"
					+ "SvrIDStr VARCHAR(64),"
					+ "SvrMAC VARCHAR(512),"
					+ "LogID VARCHAR(7),"
					+ "Serverity VARCHAR(1),"
					+ "Category VARCHAR(2),"
					+ "TrapType INT,"
					+ "TrapSCode INT,"
					+ "TrapEprise VARCHAR(256),"
					+ "ParametersList VARCHAR(2048),"
					+ "Location VARCHAR(128),"
					+ "Department VARCHAR(128),"
					+ "TrapOtherOIDs VARCHAR(2048),"
					+ "RcrdID INT,"
					+ "ResveredInt01 INT,"
					+ "ResveredInt02 INT,"
					+ "ResveredInt03 INT,"
					+ "ResveredInt04 INT,"
					+ "ResveredStr01 VARCHAR(128),"
					+ "ResveredStr02 VARCHAR(128),"
					+ "ResveredStr03 VARCHAR(128),"
					+ "ResveredStr04 VARCHAR(128),"
					+ "PRIMARY KEY(TT)"
					+ ")");
			
			stmt.addBatch("insert into LogRecordsTable select * from tmplogtable ");
			
			stmt.addBatch("drop table tmplogtable ");

			
			stmt.addBatch("ALTER TABLE appliancefile ALTER MODELNAME SET DATA TYPE VARCHAR(2048) ");
			stmt.addBatch("ALTER TABLE appliancefile ALTER VERSION SET DATA TYPE VARCHAR(2048) ");
			stmt.addBatch("ALTER TABLE appliancefile ALTER FILEPATH SET DATA TYPE VARCHAR(2048) ");
			stmt.addBatch("ALTER TABLE appliancefile ALTER DESCRIPTION SET DATA TYPE VARCHAR(2048) ");
			stmt.addBatch("ALTER TABLE appliancefile ALTER REMARK SET DATA TYPE VARCHAR(2048) ");
			
			// tmpnotifi holds task_id as BIGINT, so it can store the much larger IDs derived
			// below.
			stmt.addBatch("create table tmpnotifi ( "
					+ "task_id BIGINT not null,"
					+ "subject varchar(256) not null,"
					+ "mailfrom varchar(128) not null,"
					+ "mailto varchar(256) not null,"
					+ "status varchar(2) not null,"
					+ "eventid varchar(7),"
					+ "messagetype varchar(2) not null,"
					+ "remark varchar(2048),"
					+ "message varchar(512),"
					+ "timetag BIGINT,"
					+ "deltag INT "
					+ ")");
			// new task ids are derived from the current time plus a random suffix
			String ctagTaggle = String.valueOf(System.currentTimeMillis());
			// With a ctagTaggle of 1000 and a random value of 0.123456, substring(2, 6) gives 1234
			// and ctagData is 10001234. The text is joined, not added, so ctagData has four more
			// digits than ctagTaggle.
			String ctagData = ctagTaggle+String.valueOf(Math.random()).substring(2, 6);
			// Task 5 becomes 10001239 with timetag 1005. Because tmprelation uses the same
			// ctagData and ctagTaggle, each relation still points to its task after renumbering.
			stmt.addBatch("insert into tmpnotifi (task_id,subject,mailfrom,mailto,status,eventid,messagetype,remark,message,timetag) select "+ctagData+"+task_id as task_id,subject,mailfrom,mailto,status,eventid,messagetype,remark,message,"+ctagTaggle+"+task_id as timetag from emailtask ");
			stmt.addBatch("create table tmprelation ( "
					+ "task_id BIGINT not null,"
					+ "eventid varchar(7) not null,"
					+ "timetag BIGINT,"
					+ "deltag INT"
					+ ")");
			stmt.addBatch("insert into tmprelation (task_id,eventid,timetag) select "+ctagData+"+task_id as task_id,eventid,"+ctagTaggle+"+task_id as timetag from eventmailrelation ");
			// The old tables are dropped only after both copies are queued ahead of them. They are
			// then recreated with BIGINT keys, a primary key and the timetag and deltag columns.
			stmt.addBatch("drop table eventmailrelation ");
			stmt.addBatch("drop table EmailTask ");
			stmt.addBatch("create table EmailTask ( "
					+ "task_id BIGINT not null,"
					+ "subject varchar(2048) not null,"
					+ "mailfrom varchar(2048) not null,"
					+ "mailto varchar(2048) not null,"
					+ "status varchar(2) not null,"
					+ "eventid varchar(7),"
					+ "messagetype varchar(2) not null,"
					+ "remark varchar(2048),"
					+ "message varchar(2048),"
					+ "timetag BIGINT,"
					+ "deltag INT,"
					+ "primary key (task_id)"
					+ ")");
			stmt.addBatch("create table eventmailrelation ( "
					+ "task_id BIGINT not null,"
					+ "eventid varchar(7) not null,"
					+ "timetag BIGINT,"
					+ "deltag INT,"
					+ "primary key (task_id, eventid)"
					+ ")");
			// SELECT * works because the temp tables list their columns in the same order as the
			// recreated tables.
			stmt.addBatch("insert into EmailTask select * from tmpnotifi");
			stmt.addBatch("insert into eventmailrelation select * from tmprelation");
			stmt.addBatch("drop table tmprelation ");
			stmt.addBatch("drop table tmpnotifi ");
			
			// Adds timetag and deltag to several tables. Existing rows get the current time,
			// inserttime or taskid as their timetag.
			stmt.addBatch("ALTER TABLE eventtable ADD COLUMN timetag BIGINT");
			stmt.addBatch("ALTER TABLE eventtable ADD COLUMN deltag INT");
			stmt.addBatch("update eventtable set timetag = " + System.currentTimeMillis());
			
			stmt.addBatch("ALTER TABLE systemconfig ADD COLUMN timetag BIGINT");
			stmt.addBatch("ALTER TABLE systemconfig ADD COLUMN deltag INT");
			stmt.addBatch("update systemconfig set timetag = " + System.currentTimeMillis());
			
			stmt.addBatch("ALTER TABLE deviceconfigration ADD COLUMN timetag BIGINT");
			stmt.addBatch("ALTER TABLE deviceconfigration ADD COLUMN deltag INT");
			stmt.addBatch("update deviceconfigration set timetag = inserttime ");
			
			stmt.addBatch("ALTER TABLE taskmain ADD COLUMN timetag BIGINT");
			stmt.addBatch("ALTER TABLE taskmain ADD COLUMN deltag INT");
			stmt.addBatch("update taskmain set timetag = taskid ");
			
			// The update counts are not checked, so this stage fails only through an exception,
			// which returns -2.
			stmt.executeBatch();

			// Each of these try blocks ignores errors, so a column that can't be added, or a table
			// that doesn't exist, doesn't stop the upgrade.
			try{
				stmt.clearBatch();
				stmt.addBatch("ALTER TABLE appliancefile ADD COLUMN timetag BIGINT");
				stmt.addBatch("ALTER TABLE appliancefile ADD COLUMN deltag INT");
				stmt.executeBatch();
			}catch(Exception eee){}
			try{
				stmt.clearBatch();
				stmt.addBatch("update appliancefile set timetag = FILEID");
				stmt.executeBatch();
			}catch (Exception eee){}
			
			// One failing drop throws from executeBatch and the error is swallowed. Drops that
			// came earlier in the batch may already have run.
			try{
			stmt.clearBatch();
			stmt.addBatch("drop table LRT ");
			stmt.addBatch("drop table TSH ");
			stmt.addBatch("drop table TDL ");
			stmt.addBatch("drop table TAF ");
			stmt.addBatch("drop table TTM ");
			stmt.executeBatch();
			}catch (Exception eee){}

			if (stmt != null) {
				stmt.close();
				stmt = null;
			}

			return 9;
		} catch (Exception ex) {
			ex.printStackTrace();
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqle) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqle) {
				}
			}
			return -2;
		}
	}
	/**
	 * Returns 10 on success. The catch path also returns 10, so a caller sees the same code either
	 * way.
	 */
	private int upgradeF22210T22211(int signal, DBConn conn) {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			if (conn == null)
				conn = DBConnPool.getConnection();
			if (conn == null)
				return -2;
			stmt = conn.createStatement();
			if (signal == 1) {
				org.tanukisoftware.wrapper.WrapperManager.signalStarting(300000);
			}
			stmt.clearBatch();
			// Seven values match systemconfig after timetag and deltag were added. vname is
			// SYNCDB, vtype is master, model is empty and value1 is the current time in
			// milliseconds.
			stmt.addBatch("insert into systemconfig values ('SYNCDB','master','','"
					+ System.currentTimeMillis()
					+ "','"
					+ System.currentTimeMillis()
					+ "'," + System.currentTimeMillis() + ",null)");
			stmt.addBatch("create table MESSAGEMAIN ( MESSAGEID BIGINT NOT NULL,MESSAGETITLE VARCHAR(256),MESSAGEBODY VARCHAR(2048),MESSAGESTATUS VARCHAR(128),MESSAGETYPE VARCHAR(128),MESSAGEAUTHOR VARCHAR(128),SERVERID VARCHAR(128),REMARK0 VARCHAR(2048),REMARK1 VARCHAR(2048),REMARK2 VARCHAR(2048),REMARK3 VARCHAR(2048),REMARK4 VARCHAR(2048),TIMETAG BIGINT,DELTAG INTEGER,PRIMARY KEY (MESSAGEID))");
			stmt.addBatch("create table USERMESSAGE ( MESSAGEID BIGINT NOT NULL,USERID VARCHAR(128) NOT NULL,FROMID VARCHAR(128),MSTATUS VARCHAR(128),REMARK0 VARCHAR(64),REMARK1 VARCHAR(2048),REMARK2 VARCHAR(2048),REMARK3 VARCHAR(2048),REMARK4 VARCHAR(2048),TIMETAG BIGINT,DELTAG INTEGER,PRIMARY KEY (MESSAGEID,USERID))");

			stmt.addBatch("delete from systemconfig where value1 = 'syncdb' ");

			// A recordslimit value longer than four characters is capped to 10000. 250000 becomes
			// 10000, while 5000 stays.
			stmt.addBatch("update systemconfig set value1 = '10000' where vname = 'recordslimit' and vtype = 'int' and model = 'sessionhistory' and LENGTH (value1) > 4");
			stmt.addBatch("update systemconfig set value1 = 'records' where vname = 'limittype' and vtype = 'String' and model = 'sessionhistory' ");

			stmt.executeBatch();

			if (stmt != null) {
				stmt.close();
				stmt = null;
			}

			return 10;
		} catch (Exception ex) {
			ex.printStackTrace();
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqle) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqle) {
				}
			}
			return 10;
		}
	}
	/**
	 * Inserts or updates the CURVER row with version. Returns 1 on success, -1 when no connection
	 * can be obtained and -2 on an exception, which also closes the connection.
	 */
	private int updateDBVersion(DBConn conn, String version) {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			if (conn == null)
				conn = DBConnPool.getConnection();
			if (conn == null)
				return -1;
			String sql = "select * from systemconfig where vname = 'CURVER' and vtype = 'String' and model = 'Derby' ";
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			String tmp_Version = "";
			if (rs.next()) {
				tmp_Version = rs.getString("value1");
			}
			// SELECT * metadata gives the table's column count even when no row matched. This
			// tells the code whether timetag and deltag exist.
			int colCount = rs.getMetaData().getColumnCount();
			rs.close();
			if (tmp_Version == null || tmp_Version.length() < 1) {
				// With seven columns the values end with '01', the current time and null. A
				// five-column table gets only the first five values.
				stmt.executeUpdate("INSERT INTO SYSTEMCONFIG VALUES ('CURVER', 'String', 'Derby','"
						+ version
						+ "','01'"
						+ (colCount > 5 ? "," + System.currentTimeMillis() + ",null" : "")
						+ " )");
			} else {
				// An existing CURVER row only has its value1 replaced. Its other columns keep
				// their values.
				stmt.executeUpdate("update systemconfig set value1 = '"
						+ version
						+ "' where vname = 'CURVER' and vtype = 'String' and model = 'Derby' ");
			}

			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
			return 1;
		} catch (Exception ex) {
			ex.printStackTrace();
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqle) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqle) {
				}
			}
			return -2;
		}
	}

	public int start(int signal, ArrayList vl_do, ArrayList vl_replace) {
		int returnval = -2;
		return 1;
	}
}
