package jcc.loglib.schema;

import java.sql.ResultSet;
import java.sql.SQLException;

// one row of table DeviceLog (logs reported by the devices)
public class DevicelogSchema {
	private String m_deviceid;
	private String m_datetime;
	private String m_logstring;

	public void setSchema(ResultSet rs) throws SQLException {
		m_deviceid = rs.getString("deviceid");
		m_datetime = rs.getString("datetime");
		m_logstring = rs.getString("logstring");
	}

	public String getDeviceid() { return m_deviceid; }
	public String getDatetime() { return m_datetime; }
	public String getLogstring() { return m_logstring; }
}
