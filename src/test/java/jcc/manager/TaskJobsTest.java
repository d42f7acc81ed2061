package jcc.manager;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jcc.loglib.LogInfo;
import jcc.loglib.db.TaskMainDB;
import jcc.loglib.utility.DBConn;
import jcc.loglib.utility.DBConnPool;

/**
 * Scheduled tasks: the TaskManager timer over table TaskMain, the TaskWorker and its jobs (database backup,
 * log exports, power/firmware/configuration tasks up to the licence refusal, black-list cleaning) and the merge of
 * a second database. No authentication key: the TaskUser gets no licence seat.
 */
public class TaskJobsTest {
	static final String SEP = "\u001F";
	static Manager m;
	static File out;
	static long seq = System.currentTimeMillis() % 100000 * 1000;

	@BeforeClass
	public static void setUp() throws Exception {
		m = Install.manager();
		out = new File(System.getProperty("user.dir"), "tasktest").getAbsoluteFile();
	}

	@AfterClass
	public static void tearDown() {
		Install.stop();
	}

	static String time(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
	}

	/** a TaskMain row written through TaskMainDB, as the web app stores a scheduled task; its id */
	static long task(String name, int type, int sched, long next, String remark, String... p) throws Exception {
		long id = ++seq;
		DBConn con = DBConnPool.getConnection();
		TaskMainDB db = new TaskMainDB(con) {
			{
				for (int i = 0; i < p.length; i++)
					m_param[i] = p[i];
				m_remark = remark;
			}
		};
		db.settaskid(id);
		db.settaskname(name);
		db.settasktype(type);
		db.setscheduletype(sched);
		db.setnexttime(time(next));
		db.setlasttime("");
		assertTrue(db.mErrors.toString(), db.insert());
		con.close();
		return id;
	}

	/** the web app's "run now": ServletUser.TaskRequest with RTT 100 and the task's id */
	static void runNow(long id) {
		assertEquals(0, ServletUser.getInstance().TaskRequest(100, "", 0, 0, "" + id, ""));
	}

	static String sql(String q) throws Exception {
		DBConn con = DBConnPool.getConnection();
		try {
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery(q);
			String r = rs.next() ? "" + rs.getString(1) : null;
			st.close();
			return r;
		} finally {
			con.close();
		}
	}

	static void exec(String q) throws Exception {
		DBConn con = DBConnPool.getConnection();
		Statement st = con.createStatement();
		st.execute(q);
		st.close();
		con.close();
	}

	/** waits (bounded) until the query gives want; the last value */
	static String await(String q, String want, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		String v = sql(q);
		while (!want.equals(String.valueOf(v)) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			v = sql(q);
		}
		return v;
	}

	static String col(long id, String c) throws Exception {
		return sql("select " + c + " from TaskMain where taskid=" + id);
	}

	/** whether the system log holds the event with the task name as parameter */
	static boolean logged(String event, String name, long ms) throws Exception {
		return "1".equals(await("select 1 from LogRecordsTable where LogID='" + event + "' and ParametersList like '" + name
				+ "%'", "1", ms));
	}

	static File dir(String n) {
		File d = new File(out, n);
		Install.delete(d);
		return d;
	}

	/** a row due now is read by the TaskManager's timer query, marked run once and run by the TaskWorker */
	@Test
	public void dueTaskRunByWorker() throws Exception {
		File d = dir("due");
		long id = task("DueExport", 200, 1, System.currentTimeMillis() + 15000, d.getPath(), "0", "0", "", "1", "all", "",
				"Event", "en", "GMT");
		assertEquals("1", await("select runtimes from TaskMain where taskid=" + id, "1", 45000));
		assertTrue(logged(LogInfo.EVENT_SYSTASK_STARTTASK, "DueExport", 5000));
		assertEquals("1", await("select laststatus from TaskMain where taskid=" + id, "1", 20000));
		assertEquals(1, d.list().length);
	}

	/** a missed periodic run (hourly, monthly) is logged and moved on without running; a deleted row is left alone */
	@Test
	public void missedAndDeletedTasksNotRun() throws Exception {
		long now = System.currentTimeMillis();
		long missed = task("MissedExport", 200, 2, now - 2 * 3600000L - 60000, dir("missed").getPath(), "0", "0", "", "1",
				"all", "", "Event", "en", "GMT");
		exec("update TaskMain set periods=2, multiple=1 where taskid=" + missed);
		long monthly = task("MissedMonthly", 200, 2, now - 2 * 3600000L - 60000, dir("monthly").getPath(), "0", "0", "",
				"1", "all", "", "Event", "en", "GMT");
		exec("update TaskMain set periods=5, multiple=1 where taskid=" + monthly);
		long gone = task("GoneExport", 200, 1, now + 15000, dir("gone").getPath(), "0", "0", "", "1", "all", "", "Event",
				"en", "GMT");
		exec("update TaskMain set deltag=1 where taskid=" + gone);
		assertTrue(logged(LogInfo.EVENT_SYSTASK_MISSEDTASK, "MissedExport", 45000));
		String next = col(missed, "nexttime");
		assertTrue(next, next.compareTo(time(now)) > 0 && next.compareTo(time(now + 3600000L)) <= 0);
		assertEquals("0", col(missed, "runtimes"));
		assertTrue(logged(LogInfo.EVENT_SYSTASK_MISSEDTASK, "MissedMonthly", 5000));
		next = col(monthly, "nexttime");
		assertTrue(next, next.compareTo(time(now)) > 0 && next.compareTo(time(now + 30 * 86400000L)) <= 0);
		Thread.sleep(2000);
		assertFalse(logged(LogInfo.EVENT_SYSTASK_STARTTASK, "MissedExport", 0));
		assertEquals("0", col(gone, "runtimes"));
		assertFalse(logged(LogInfo.EVENT_SYSTASK_STARTTASK, "GoneExport", 0));
	}

	/** a database backup (RTT 100) to a local folder is written as DBBackup<yyMMddHHmmss>.cbk and decrypts to the zip */
	@Test
	public void backupToLocalFolder() throws Exception {
		File d = dir("backup");
		long id = task("LocalBackup", 100, 1, System.currentTimeMillis() + 3600000L, "", "", "", "", d.getPath(), "secret",
				"", "", "", "0", "");
		runNow(id);
		assertEquals("1", await("select laststatus from TaskMain where taskid=" + id, "1", 60000));
		assertTrue(logged(LogInfo.EVENT_SYSTASK_COMTASK, "LocalBackup", 5000));
		String[] l = d.list();
		assertEquals(1, l.length);
		assertTrue(l[0], l[0].matches("DBBackup\\d{12}\\.cbk"));
		File un = dir("unpacked");
		un.mkdirs();
		String cbk = new File(d, l[0]).getPath();
		assertEquals("false", TaskBackupDatabase.NewFileDecrypt(cbk, un.getPath(), m.getDBLocalServerID(), "wrong"));
		String zip = TaskBackupDatabase.NewFileDecrypt(cbk, un.getPath(), m.getDBLocalServerID(), "secret");
		assertEquals(new File(un, l[0].replace(".cbk", ".zip")).getPath(), zip);
		try (ZipFile z = new ZipFile(zip)) {
			assertNotNull(z.getEntry("LogDB/service.properties"));
		}
	}

	/** a backup to an FTP server (bakto 1) stores the DES-encrypted DBBackup<time>.cbk in param2's folder */
	@Test
	public void backupToFtpServer() throws Exception {
		ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		ss.setSoTimeout(60000);
		long id = task("FtpBackup", 100, 1, System.currentTimeMillis() + 3600000L, "", "", "/bak", "127.0.0.1", "",
				"secret", "" + ss.getLocalPort(), "cc", "pw", "1", "");
		runNow(id);
		String[] stored = new String[1];
		byte[] data;
		try (Socket c = ss.accept(); ServerSocket ds = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			data = ftp(c, ds, stored);
		}
		ss.close();
		assertTrue(stored[0], stored[0].matches("/bak/DBBackup\\d{12}\\.cbk"));
		File d = dir("ftpbak");
		d.mkdirs();
		File cbk = new File(d, stored[0].substring(5));
		Files.write(cbk.toPath(), data);
		String zip = TaskBackupDatabase.FileDecrypt(cbk.getPath(), d.getPath(), m.getDBLocalServerID(), "secret");
		try (ZipFile z = new ZipFile(zip)) {
			assertNotNull(z.getEntry("LogDB/service.properties"));
		}
		assertEquals("1", await("select laststatus from TaskMain where taskid=" + id, "1", 30000));
	}

	/** a little FTP server for one session: the file stored through the passive data connection; its name in stored[0] */
	static byte[] ftp(Socket c, ServerSocket ds, String[] stored) throws Exception {
		c.setSoTimeout(60000);
		ds.setSoTimeout(60000);
		BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "ISO-8859-1"));
		OutputStream o = c.getOutputStream();
		o.write("220 ready\r\n".getBytes());
		byte[] data = null;
		for (String l; data == null && (l = in.readLine()) != null;) {
			String cmd = l.split(" ")[0].toUpperCase();
			if (cmd.equals("USER"))
				o.write("331 password\r\n".getBytes());
			else if (cmd.equals("PASS"))
				o.write((l.equals("PASS pw") ? "230 in\r\n" : "530 no\r\n").getBytes());
			else if (cmd.equals("PASV"))
				o.write(("227 Passive (127,0,0,1," + (ds.getLocalPort() >> 8) + "," + (ds.getLocalPort() & 255) + ")\r\n")
						.getBytes());
			else if (cmd.equals("STOR")) {
				stored[0] = l.substring(5);
				o.write("150 go\r\n".getBytes());
				try (Socket d = ds.accept()) {
					data = d.getInputStream().readAllBytes();
				}
				o.write("226 done\r\n".getBytes());
			} else
				o.write("200 ok\r\n".getBytes());
		}
		assertNotNull(data);
		return data;
	}

	/** a backup to a network share (bakto 2) goes to the host named in param10 (ip, user, password, path) */
	@Test
	public void backupToShareConnectsToNamedHost() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			ss.setSoTimeout(60000);
			long id = task("SmbBackup", 100, 1, System.currentTimeMillis() + 3600000L, "", "", "", "", "", "secret", "",
					"", "", "2", "127.0.0.1:" + ss.getLocalPort() + SEP + "cc" + SEP + "pw" + SEP + "/share/");
			runNow(id);
			try (Socket c = ss.accept()) {
				c.setSoTimeout(30000);
				byte[] h = new byte[8];
				new DataInputStream(c.getInputStream()).readFully(h);
				assertEquals("\u00ffSMB", new String(h, 4, 4, "ISO-8859-1"));
			}
		}
	}

	/** a backup to an unwritable local path, or of a file that can not be read, fails: the task's last status and the
	 * failure events */
	@Test
	public void backupToBadFolderFails() throws Exception {
		File f = new File(out, "afile");
		out.mkdirs();
		Files.write(f.toPath(), new byte[1]);
		long id = task("BadBackup", 100, 1, System.currentTimeMillis() + 3600000L, "", "", "", "", f.getPath(), "secret", "",
				"", "", "0", "");
		runNow(id);
		assertEquals("-1", await("select laststatus from TaskMain where taskid=" + id, "-1", 60000));
		assertTrue(logged(LogInfo.EVENT_SYSTASK_COMTASKFAIL, "BadBackup", 5000));
		File unreadable = new File(System.getProperty("user.dir"), "var" + File.separator + "unreadable");
		Files.createSymbolicLink(unreadable.toPath(), new File(out, "nothing").toPath());
		try {
			id = task("UnreadableBackup", 100, 1, System.currentTimeMillis() + 3600000L, "", "", "", "", dir("unread").getPath(),
					"secret", "", "", "", "0", "");
			runNow(id);
			assertEquals("-1", await("select laststatus from TaskMain where taskid=" + id, "-1", 60000));
		} finally {
			Files.delete(unreadable.toPath());
		}
	}

	/** the system log export (RTT 200) to a local folder holds the header and the logged events, with their
	 * texts from the bundle jcc.loglib.logdescription */
	@Test
	public void exportLogToLocalFolder() throws Exception {
		File d = dir("syslog");
		long id = task("LogExport", 200, 2, System.currentTimeMillis() + 3600000L, d.getPath(), "0", "0", "", "1,3,4,5,6,13",
				"all", "", "EventID\tDevice", "en", "GMT");
		LogInfo li = new LogInfo();
		li.addParameters("Nightly power", 0);
		li.addParameters("Rack 7", 0);
		li.addParameters("DEV-4711", 0);
		li.putlog(LogInfo.EVENT_SYSTASK_POWCFAIL, "DEV-4711", li.mParameters);
		runNow(id);
		assertEquals("1", await("select laststatus from TaskMain where taskid=" + id, "1", 30000));
		String[] l = d.list();
		assertEquals(1, l.length);
		assertTrue(l[0], l[0].matches("Exportlog-U-\\d{12}\\.csv"));
		String s = new String(Files.readAllBytes(new File(d, l[0]).toPath()), "UnicodeLittle");
		assertTrue(s, s.startsWith("EventID\tDevice\r\n"));
		assertTrue(s, s.contains("\"" + LogInfo.EVENT_SYSTASK_POWCFAIL + "\"\t\"Power control failed\"\t\"The task Nightly power "
				+ "could not control the power of the device Rack 7 (DEV-4711).\"\t\"Task\"\t\"Warning\"\t\"DEV-4711\"\r\n"));
	}

	/** an export without a header line is refused and logged as a failed log export */
	@Test
	public void exportLogWithoutHeaderFails() throws Exception {
		File d = dir("noheader");
		long id = task("NoHeaderExport", 200, 1, System.currentTimeMillis() + 3600000L, d.getPath(), "0", "0", "", "1",
				"all", "", "", "en", "GMT");
		runNow(id);
		assertEquals("-1", await("select laststatus from TaskMain where taskid=" + id, "-1", 30000));
		assertTrue(logged(LogInfo.EVENT_SYSTASK_EXPLOGFAIL, "NoHeaderExport", 5000));
		assertFalse(d.exists() && d.list().length > 0);
	}

	/** the device-log export (RTT 600) writes the device's log lines to the local folder */
	@Test
	public void exportDeviceLogToLocalFolder() throws Exception {
		exec("insert into DeviceLog values (" + (++seq) + ",'DEVX','P1','2026-01-02 03:04:05','t','port P1 of DEVX up')");
		File d = dir("devlog");
		long id = task("DevLogExport", 600, 1, System.currentTimeMillis() + 3600000L, "", "0", "0", "", "DEVX", "0",
				"first", "last", "", d.getPath());
		runNow(id);
		assertEquals("1", await("select laststatus from TaskMain where taskid=" + id, "1", 30000));
		String[] l = d.list();
		assertEquals(1, l.length);
		String s = new String(Files.readAllBytes(new File(d, l[0]).toPath()), "UnicodeLittle");
		assertTrue(s, s.contains("\"port P1 of DEVX up\""));
	}

	/** the session-history export (RTT 700) writes the decoded history of a device port to the local folder */
	@Test
	public void exportSessionHistoryToLocalFolder() throws Exception {
		exec("insert into SessionHistory values (" + (++seq) + ",'DEVS','PORT1',0,'2026-01-02 03:04:05','0',0,'"
				+ Base64.getEncoder().encodeToString("typed: dir\n".getBytes("UTF-8")) + "')");
		File d = dir("session");
		long id = task("SessionExport", 700, 1, System.currentTimeMillis() + 3600000L, d.getPath(), "0", "0", "", "", "0",
				"first", "last", "DEVS", "PORT1", "");
		runNow(id);
		assertEquals("1", await("select laststatus from TaskMain where taskid=" + id, "1", 30000));
		String[] l = d.list();
		assertEquals(1, l.length);
		String s = new String(Files.readAllBytes(new File(d, l[0]).toPath()), "UnicodeLittle");
		assertTrue(s, s.contains("typed: dir"));
	}

	/** power control (RTT 300) needs the TaskUser's licence seat: refused, the task is logged as failed */
	@Test
	public void powerControlRefusedWithoutLicence() throws Exception {
		long id = task("PowerOn", 300, 1, System.currentTimeMillis() + 3600000L, "", "", "", "", "0", "0010740A0C0100|1");
		runNow(id);
		assertTrue(logged(LogInfo.EVENT_SYSTASK_COMTASKFAIL, "PowerOn", 30000));
		assertEquals("2", await("select status from TaskMain where taskid=" + id, "2", 5000));
	}

	/** a firmware upgrade (RTT 400) is refused without a licence seat for the TaskUser */
	@Test
	public void firmwareUpgradeRefusedWithoutLicence() throws Exception {
		long id = task("Upgrade", 400, 1, System.currentTimeMillis() + 3600000L, "", "", "", "", "AUTO");
		runNow(id);
		assertEquals("-1", await("select laststatus from TaskMain where taskid=" + id, "-1", 30000));
		assertTrue(logged(LogInfo.EVENT_SYSTASK_COMTASKFAIL, "Upgrade", 5000));
	}

	/** a configuration backup (RTT 500) is refused without a licence seat and stores no configuration */
	@Test
	public void configBackupRefusedWithoutLicence() throws Exception {
		long id = task("CfgBackup", 500, 1, System.currentTimeMillis() + 3600000L, "", "", "", "", "",
				"0010740A0C0100,cfg.bin,/,KN4132,1");
		runNow(id);
		assertEquals("-1", await("select laststatus from TaskMain where taskid=" + id, "-1", 30000));
		assertTrue(logged(LogInfo.EVENT_SYSTASK_COMTASKFAIL, "CfgBackup", 5000));
	}

	/** the black-list cleaning task (555) picked up by the timer removes deleted records and moves on */
	@Test
	public void blackListTaskCleansDeletedRecords() throws Exception {
		long now = System.currentTimeMillis();
		long dead = task("DeadTask", 200, 1, now + 7200000L, "");
		exec("update TaskMain set deltag=2 where taskid=" + dead);
		long kept = task("KeptTask", 200, 1, now + 7200000L, "");
		exec("update TaskMain set deltag=1 where taskid=" + kept);
		long id = task("CleanBlackList", 555, 555, now, "", "", "", "", "", "", "", "", "", "", "86400000");
		assertEquals("1", await("select runtimes from TaskMain where taskid=" + id, "1", 45000));
		assertNull(await("select taskid from TaskMain where taskid=" + dead, "null", 10000));
		assertEquals("" + kept, col(kept, "taskid"));
		assertTrue(col(id, "nexttime").compareTo(time(now + 86000000L)) > 0);
	}

	/** MergeDatabase merges a second database 4MDB (as the replication imports it) into the local one */
	@Test
	public void mergeSecondDatabase() throws Exception {
		long both = task("Both", 200, 1, System.currentTimeMillis() + 7200000L, "");
		long theirs = task("Theirs", 200, 1, System.currentTimeMillis() + 7200000L, "");
		exec("update TaskMain set timetag=10 where taskid in (" + both + "," + theirs + ")");
		File bak = dir("dbcopy");
		exec("call SYSCS_UTIL.SYSCS_BACKUP_DATABASE('" + bak.getPath() + "')");
		File db4m = new File(System.getProperty("user.dir"), "4MDB");
		Install.delete(db4m);
		assertTrue(new File(bak, "LogDB").renameTo(db4m));
		// the local database then changes: Both is older here, Theirs is gone, Mine is new
		exec("update TaskMain set timetag=5, taskname='BothOld' where taskid=" + both);
		exec("delete from TaskMain where taskid=" + theirs);
		long mine = task("Mine", 200, 1, System.currentTimeMillis() + 7200000L, "");
		assertEquals(1, new MergeDatabase(db4m.getPath(), 1).mergeDB());
		assertEquals("Both", col(both, "taskname"));
		assertEquals("Theirs", col(theirs, "taskname"));
		assertEquals("Mine", col(mine, "taskname"));
	}
}
