package jcc.loglib.schema;

import java.sql.ResultSet;
import java.sql.SQLException;

// one row of table TaskMain (scheduled tasks)
public class TaskMainSchema {
	protected long m_taskid;
	protected String m_taskname;
	protected int m_tasktype;
	protected int m_scheduletype;	// 1 once, 2 every N periods, 3 daily, 4 weekly, 5 monthly
	protected int m_status;
	protected int m_laststatus;
	protected int m_runtimes;
	protected String m_lasttime;
	protected String m_nexttime;
	protected int m_periods;		// 1 minute, 2 hour, 3 day, 4 week, 5 month
	protected int m_multiple;
	protected int m_offset;
	protected String m_behavior;
	protected String[] m_param = new String[10];
	protected String m_remark;

	public void setSchema(TaskMainSchema s) {
		m_taskid = s.m_taskid;
		m_taskname = s.m_taskname;
		m_tasktype = s.m_tasktype;
		m_scheduletype = s.m_scheduletype;
		m_status = s.m_status;
		m_laststatus = s.m_laststatus;
		m_runtimes = s.m_runtimes;
		m_lasttime = s.m_lasttime;
		m_nexttime = s.m_nexttime;
		m_periods = s.m_periods;
		m_multiple = s.m_multiple;
		m_offset = s.m_offset;
		m_behavior = s.m_behavior;
		m_param = s.m_param.clone();
		m_remark = s.m_remark;
	}

	public void setSchema(ResultSet rs) throws SQLException {
		m_taskid = rs.getLong("taskid");
		m_taskname = rs.getString("taskname");
		m_tasktype = rs.getInt("tasktype");
		m_scheduletype = rs.getInt("scheduletype");
		m_status = rs.getInt("status");
		m_laststatus = rs.getInt("laststatus");
		m_runtimes = rs.getInt("runtimes");
		m_lasttime = rs.getString("lasttime");
		m_nexttime = rs.getString("nexttime");
		m_periods = rs.getInt("periods");
		m_multiple = rs.getInt("multiple");
		m_offset = rs.getInt("offset");
		m_behavior = rs.getString("behavior");
		for (int i = 0; i < m_param.length; i++)
			m_param[i] = rs.getString("param" + (i + 1));
		m_remark = rs.getString("remark");
	}

	public long gettaskid() { return m_taskid; }
	public void settaskid(long v) { m_taskid = v; }
	public String gettaskname() { return m_taskname; }
	public void settaskname(String v) { m_taskname = v; }
	public int gettasktype() { return m_tasktype; }
	public void settasktype(int v) { m_tasktype = v; }
	public int getscheduletype() { return m_scheduletype; }
	public void setscheduletype(int v) { m_scheduletype = v; }
	public void setstatus(int v) { m_status = v; }
	public void setlaststatus(int v) { m_laststatus = v; }
	public int getruntimes() { return m_runtimes; }
	public void setruntimes(int v) { m_runtimes = v; }
	public String getlasttime() { return m_lasttime; }
	public void setlasttime(String v) { m_lasttime = v; }
	public String getnexttime() { return m_nexttime; }
	public void setnexttime(String v) { m_nexttime = v; }
	public int getperiods() { return m_periods; }
	public void setperiods(int v) { m_periods = v; }
	public int getmultiple() { return m_multiple; }
	public void setmultiple(int v) { m_multiple = v; }
	public int getoffset() { return m_offset; }
	public String getbehavior() { return m_behavior; }
	public String getremark() { return m_remark; }
	public String getparam1() { return m_param[0]; }
	public String getparam2() { return m_param[1]; }
	public String getparam3() { return m_param[2]; }
	public String getparam4() { return m_param[3]; }
	public String getparam5() { return m_param[4]; }
	public String getparam6() { return m_param[5]; }
	public String getparam7() { return m_param[6]; }
	public String getparam8() { return m_param[7]; }
	public String getparam9() { return m_param[8]; }
	public String getparam10() { return m_param[9]; }
}
