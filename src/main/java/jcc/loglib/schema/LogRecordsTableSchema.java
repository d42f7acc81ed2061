package jcc.loglib.schema;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import jcc.loglib.LogInfo;
import jcc.loglib.pubfun.UtilProperties;

// one row of table LogRecordsTable (system log)
public class LogRecordsTableSchema {
	private String m_LogID;
	private String m_GDT;
	private String m_TT;
	private String m_Serverity;
	private String m_Category;
	private String m_DevIDStr;
	private String m_SvrMAC;
	private String m_ParametersList;
	private String m_Location;
	private String m_Department;
	private String[] m_ResveredStr = new String[4];

	public void setSchema(ResultSet rs) throws SQLException {
		m_LogID = rs.getString("LogID");
		m_GDT = rs.getString("GDT");
		m_TT = rs.getString("TT");
		m_Serverity = rs.getString("Serverity");
		m_Category = rs.getString("Category");
		m_DevIDStr = rs.getString("DevIDStr");
		m_SvrMAC = rs.getString("SvrMAC");
		m_ParametersList = rs.getString("ParametersList");
		m_Location = rs.getString("Location");
		m_Department = rs.getString("Department");
		for (int i = 0; i < m_ResveredStr.length; i++)
			m_ResveredStr[i] = rs.getString("ResveredStr0" + (i + 1));
	}

	public String getLogID() { return m_LogID; }
	public String getGDT() { return m_GDT; }
	public String getTT() { return m_TT; }
	public String getServerity() { return m_Serverity; }
	public String getCategory() { return m_Category; }
	public String getDevIDStr() { return m_DevIDStr; }
	public String getSvrMAC() { return m_SvrMAC; }
	public String getLocation() { return m_Location; }
	public String getDepartment() { return m_Department; }
	public String getResveredStr01() { return m_ResveredStr[0]; }
	public String getResveredStr02() { return m_ResveredStr[1]; }
	public String getResveredStr03() { return m_ResveredStr[2]; }
	public String getResveredStr04() { return m_ResveredStr[3]; }
	public String getParametersList() { return m_ParametersList; }
	public void setParametersList(String v) { m_ParametersList = v; }

	public String[] getParameterArray() {
		if (m_ParametersList == null || m_ParametersList.length() == 0)
			return new String[0];
		return m_ParametersList.split(LogInfo.PARAM_SPLIT, -1);
	}

	// parameters that are resource keys (e.g. task types) are shown in the given language
	public String[] getParameterArray(Locale locale) {
		String[] p = getParameterArray();
		for (int i = 0; i < p.length; i++) {
			String s = UtilProperties.getResourceStr(locale, p[i], LogInfo.LOG_BUNDLE);
			if (s.length() > 0)
				p[i] = s;
		}
		return p;
	}
}
