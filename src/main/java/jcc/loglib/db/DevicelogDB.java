package jcc.loglib.db;

import java.sql.ResultSet;
import java.sql.Statement;

import jcc.loglib.schema.DevicelogSchema;
import jcc.loglib.utility.DBConn;
import jcc.loglib.vschema.DevicelogSet;

// reads table DeviceLog
public class DevicelogDB {
	private DBConn m_con;

	public DevicelogDB(DBConn con) {
		m_con = con;
	}

	public DevicelogSet executeQuery(String sql) {
		DevicelogSet set = new DevicelogSet();
		try {
			Statement st = m_con.createStatement();
			ResultSet rs = st.executeQuery(sql);
			while (rs.next()) {
				DevicelogSchema s = new DevicelogSchema();
				s.setSchema(rs);
				set.add(s);
			}
			rs.close();
			st.close();
		} catch (Exception e) {
			System.out.println("DevicelogDB: " + e.getMessage());
			return null;
		}
		return set;
	}
}
