package jcc.loglib.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import jcc.loglib.schema.LogRecordsTableSchema;
import jcc.loglib.utility.DBConn;
import jcc.loglib.vschema.LogRecordsTableSet;

// reads table LogRecordsTable, as a whole set or row by row (Allstart / Allgetonerecord / Allstop)
public class LogRecordsTableDB {
	private DBConn m_con;

	public LogRecordsTableDB(DBConn con) {
		m_con = con;
	}

	public LogRecordsTableSet executeQuery(String sql) {
		LogRecordsTableSet set = new LogRecordsTableSet();
		ResultSet rs = executeQuery_Allstart(sql);
		if (rs == null)
			return null;
		LogRecordsTableSchema s;
		while ((s = executeQuery_Allgetonerecord(rs)) != null)
			set.add(s);
		executeQuery_Allstop(rs);
		return set;
	}

	public ResultSet executeQuery_Allstart(String sql, String... params) {
		try {
			PreparedStatement st = m_con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				st.setString(i + 1, params[i]);
			return st.executeQuery();
		} catch (Exception e) {
			System.out.println("LogRecordsTableDB: " + e.getMessage());
			return null;
		}
	}

	// next row, null at the end
	public LogRecordsTableSchema executeQuery_Allgetonerecord(ResultSet rs) {
		try {
			if (!rs.next())
				return null;
			LogRecordsTableSchema s = new LogRecordsTableSchema();
			s.setSchema(rs);
			return s;
		} catch (Exception e) {
			System.out.println("LogRecordsTableDB: " + e.getMessage());
			return null;
		}
	}

	public void executeQuery_Allstop(ResultSet rs) {
		try {
			Statement st = rs.getStatement();
			rs.close();
			if (st != null)
				st.close();
		} catch (Exception e) {
		}
	}
}
