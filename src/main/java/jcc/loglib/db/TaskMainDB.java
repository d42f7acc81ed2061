package jcc.loglib.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import jcc.loglib.schema.TaskMainSchema;
import jcc.loglib.utility.CErrors;
import jcc.loglib.utility.DBConn;
import jcc.loglib.vschema.TaskMainSet;

// reads and writes table TaskMain; the row itself is the inherited schema
public class TaskMainDB extends TaskMainSchema {
	private static final String COLS = "taskname,tasktype,scheduletype,status,laststatus,runtimes,lasttime,nexttime,"
			+ "periods,multiple,offset,behavior,param1,param2,param3,param4,param5,param6,param7,param8,param9,param10,remark";
	private DBConn m_con;
	public CErrors mErrors = new CErrors();

	public TaskMainDB(DBConn con) {
		m_con = con;
	}

	public TaskMainSet executeQuery(String sql) {
		TaskMainSet set = new TaskMainSet();
		try {
			Statement st = m_con.createStatement();
			ResultSet rs = st.executeQuery(sql);
			while (rs.next()) {
				TaskMainSchema s = new TaskMainSchema();
				s.setSchema(rs);
				set.add(s);
			}
			rs.close();
			st.close();
		} catch (Exception e) {
			mErrors.addOneError("TaskMainDB.executeQuery: " + e.getMessage());
			return null;
		}
		return set;
	}

	public boolean update() {
		return write("update taskmain set " + COLS.replace(",", "=?,") + "=? where taskid=?");
	}

	public boolean insert() {
		return write("insert into taskmain (" + COLS + ",taskid) values (" + "?,".repeat(23) + "?)");
	}

	private boolean write(String sql) {
		try {
			PreparedStatement ps = m_con.prepareStatement(sql);
			ps.setString(1, m_taskname);
			ps.setInt(2, m_tasktype);
			ps.setInt(3, m_scheduletype);
			ps.setInt(4, m_status);
			ps.setInt(5, m_laststatus);
			ps.setInt(6, m_runtimes);
			setTime(ps, 7, m_lasttime);
			setTime(ps, 8, m_nexttime);
			ps.setInt(9, m_periods);
			ps.setInt(10, m_multiple);
			ps.setInt(11, m_offset);
			ps.setString(12, m_behavior);
			for (int i = 0; i < m_param.length; i++)
				ps.setString(13 + i, m_param[i]);
			ps.setString(23, m_remark);
			ps.setLong(24, m_taskid);
			int n = ps.executeUpdate();
			ps.close();
			if (n < 1)
				mErrors.addOneError("TaskMainDB: no task " + m_taskid);
			return n > 0;
		} catch (Exception e) {
			mErrors.addOneError("TaskMainDB: " + e.getMessage());
			return false;
		}
	}

	// "yyyy-MM-dd HH:mm:ss[.f]", anything else (e.g. "") is stored as NULL
	private static void setTime(PreparedStatement ps, int i, String t) throws Exception {
		try {
			ps.setTimestamp(i, Timestamp.valueOf(t.trim()));
		} catch (RuntimeException e) {
			ps.setNull(i, Types.TIMESTAMP);
		}
	}
}
