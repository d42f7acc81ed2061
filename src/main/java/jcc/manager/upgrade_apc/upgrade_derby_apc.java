package jcc.manager.upgrade_apc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import jcc.loglib.utility.DBConn;
import jcc.loglib.utility.DBConnPool;
import jcc.manager.upgrade.upgrade_derby;

// brings the KVM Access Derby database (LogDB) to the current version: creates the missing tables
public class upgrade_derby_apc {
	static final String CURRENT_VERSION = "2.2.211";

	private static final String[][] TABLES = {
		{ "TASKMAIN", "create table TaskMain (taskid BIGINT not null, taskname varchar(256), tasktype INT, scheduletype INT,"
			+ " status INT, laststatus INT, runtimes INT, lasttime timestamp, nexttime timestamp, periods INT, multiple INT,"
			+ " offset INT, behavior varchar(2048), param1 varchar(2048), param2 varchar(2048), param3 varchar(2048),"
			+ " param4 varchar(2048), param5 varchar(2048), param6 varchar(2048), param7 varchar(2048), param8 varchar(2048),"
			+ " param9 varchar(2048), param10 varchar(2048), remark varchar(2048), timetag BIGINT, deltag INT, primary key (taskid))" },
		{ "LOGRECORDSTABLE", "create table LogRecordsTable (PID INT, GDT timestamp, TT BIGINT not null, Priority INT, DevIDNum INT,"
			+ " DevIDStr VARCHAR(2048), DevMAC VARCHAR(24), SvrIDNum INT, SvrIDStr VARCHAR(64), SvrMAC VARCHAR(512), LogID VARCHAR(7),"
			+ " Serverity VARCHAR(1), Category VARCHAR(2), TrapType INT, TrapSCode INT, TrapEprise VARCHAR(256),"
			+ " ParametersList VARCHAR(2048), Location VARCHAR(128), Department VARCHAR(128), TrapOtherOIDs VARCHAR(2048), RcrdID INT,"
			+ " ResveredInt01 INT, ResveredInt02 INT, ResveredInt03 INT, ResveredInt04 INT, ResveredStr01 VARCHAR(128),"
			+ " ResveredStr02 VARCHAR(128), ResveredStr03 VARCHAR(128), ResveredStr04 VARCHAR(128), PRIMARY KEY (TT))" },
		{ "DEVICELOG", "create table DeviceLog (Inserttime BIGINT not null, Deviceid varchar(128), Portid varchar(128),"
			+ " Datetime timestamp, Devicelogtime varchar(48), Logstring varchar(2048), primary key (Inserttime))" },
		{ "SESSIONHISTORY", "create table SessionHistory (Inserttime BIGINT not null, Rootid varchar(128), DID varchar(128),"
			+ " Devicetime BIGINT, GDT timestamp, TYPE varchar(128), Size BIGINT, Logstring varchar(2048), primary key (Inserttime))" },
		{ "EVENTTABLE", "create table EventTable (eventid char(7) not null, status char(2) not null, logflag char(2) not null,"
			+ " message varchar(2048), remark varchar(2048), timetag BIGINT, deltag INT, primary key (eventid))" },
		{ "EMAILTASK", "create table EmailTask (task_id BIGINT not null, subject varchar(2048) not null, mailfrom varchar(2048) not null,"
			+ " mailto varchar(2048) not null, status varchar(2) not null, eventid varchar(7), messagetype varchar(2) not null,"
			+ " remark varchar(2048), message varchar(2048), timetag BIGINT, deltag INT, primary key (task_id))" },
		{ "EVENTMAILRELATION", "create table EventMailRelation (task_id BIGINT not null, eventid varchar(7) not null, timetag BIGINT,"
			+ " deltag INT, primary key (task_id, eventid))" },
		{ "SYSTEMCONFIG", "create table SystemConfig (vname varchar(128) not null, vtype varchar(128) not null, model varchar(128),"
			+ " value1 varchar(2048), value2 varchar(2048), timetag BIGINT, deltag INT)" },
		{ "DEVICECONFIGRATION", "create table DeviceConfigration (inserttime BIGINT not null, deviceid varchar(2048),"
			+ " modelname varchar(256), backuptime timestamp, opertype varchar(128), conblob BLOB(16M), timetag BIGINT, deltag INT,"
			+ " primary key (inserttime))" },
		{ "APPLIANCEFILE", "create table ApplianceFile (fileid BIGINT not null, type varchar(128), modelname varchar(2048),"
			+ " version varchar(2048), filepath varchar(2048), description varchar(2048), remark varchar(2048), timetag BIGINT,"
			+ " deltag INT, primary key (fileid))" },
		{ "MESSAGEMAIN", "create table MessageMain (MESSAGEID BIGINT NOT NULL, MESSAGETITLE VARCHAR(256), MESSAGEBODY VARCHAR(2048),"
			+ " MESSAGESTATUS VARCHAR(128), MESSAGETYPE VARCHAR(128), MESSAGEAUTHOR VARCHAR(128), SERVERID VARCHAR(128),"
			+ " REMARK0 VARCHAR(2048), REMARK1 VARCHAR(2048), REMARK2 VARCHAR(2048), REMARK3 VARCHAR(2048), REMARK4 VARCHAR(2048),"
			+ " TIMETAG BIGINT, DELTAG INTEGER, PRIMARY KEY (MESSAGEID))" },
		{ "USERMESSAGE", "create table UserMessage (MESSAGEID BIGINT NOT NULL, USERID VARCHAR(128) NOT NULL, FROMID VARCHAR(128),"
			+ " MSTATUS VARCHAR(128), REMARK0 VARCHAR(64), REMARK1 VARCHAR(2048), REMARK2 VARCHAR(2048), REMARK3 VARCHAR(2048),"
			+ " REMARK4 VARCHAR(2048), TIMETAG BIGINT, DELTAG INTEGER, PRIMARY KEY (MESSAGEID, USERID))" },
	};

	// mode 1: running as a service (keeps the wrapper waiting); returns < 0 on failure
	public int start(int mode) {
		DBConn con = DBConnPool.getConnection();
		if (con == null)
			return -1;
		try {
			Statement st = con.createStatement();
			String version = null;
			if (exists(con, "SYSTEMCONFIG")) {
				ResultSet rs = st.executeQuery("select value1 from systemconfig where vname='CURVER' and vtype='String' and model='Derby'");
				version = rs.next() ? rs.getString(1) : "";
				rs.close();
				// a database of an older release
				if (!CURRENT_VERSION.equals(version) && new upgrade_derby().start(mode, new ArrayList<Object>(), new ArrayList<Object>()) < 0)
					return -2;
			}
			for (String[] t : TABLES) {
				if (!exists(con, t[0])) {
					if (mode == 1)
						org.tanukisoftware.wrapper.WrapperManager.signalStarting(300000);
					st.execute(t[1]);
				}
			}
			long now = System.currentTimeMillis();
			if (version == null || version.length() == 0)
				st.executeUpdate("insert into systemconfig values ('CURVER','String','Derby','" + CURRENT_VERSION + "','01'," + now + ",null)");
			else if (!CURRENT_VERSION.equals(version))
				st.executeUpdate("update systemconfig set value1='" + CURRENT_VERSION + "', timetag=" + now
						+ " where vname='CURVER' and vtype='String' and model='Derby'");
			st.close();
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		} finally {
			try {
				con.close();
			} catch (Exception e) {
			}
		}
	}

	private static boolean exists(DBConn con, String table) throws Exception {
		PreparedStatement ps = con.prepareStatement("select count(*) from SYS.SYSTABLES t, SYS.SYSSCHEMAS s"
				+ " where t.SCHEMAID = s.SCHEMAID and s.SCHEMANAME = CURRENT SCHEMA and t.TABLENAME = ?");
		ps.setString(1, table);
		ResultSet rs = ps.executeQuery();
		boolean found = rs.next() && rs.getInt(1) > 0;
		rs.close();
		ps.close();
		return found;
	}
}
