package jcc.manager;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jcc.auth.AD4Manager;
import jcc.auth.Macro_info;
import jcc.auth.Server_Util;
import jcc.loglib.LogInfo;
import jcc.loglib.db.LogRecordsTableDB;
import jcc.loglib.mail.MailInformation;
import jcc.loglib.mail.MailManager;
import jcc.loglib.schema.LogRecordsTableSchema;
import jcc.loglib.utility.DBConn;
import jcc.loglib.utility.DBConnPool;
import jcc.loglib.vschema.LogRecordsTableSet;
import jcc.manager.commUtil.restoreUtil;
import jcc.manager.upgrade.v16151.v16151_Device_info_bldvm;
import jcc.manager.upgrade.v20191.v20191_Device_info_bldvm;
import jcc.manager.upgrade.v21201.Device_info_bldvm;
import jcc.manager.upgrade_apc.upgrade_apcAS;
import jcc.manager.upgrade_apc.upgrade_derby_apc;

/** log centre (DB, syslog, mail), macros, name push/pull settings and pull, data upgrades */
public class LogMailMacroTest {
	static Manager m;
	static LogNetHelp.Smtp smtp;
	static LogNetHelp.Syslog syslog;

	@BeforeClass
	public static void start() throws Exception {
		Install.services();
		smtp = new LogNetHelp.Smtp();
		syslog = new LogNetHelp.Syslog();
		// what the web app stores in this server's record: SMTP, syslog, name push (bit 0) and pull of KVM ports (bits 4, 5)
		LogNetHelp.setServer("atenCCSMTPIP", "127.0.0.1");
		LogNetHelp.setServer("atenCCSMTPPort", "" + smtp.port());
		LogNetHelp.setServer("atenCCSMTPfrom", "cc@test");
		LogNetHelp.setServer("atenCCSyslogEnable", "1");
		LogNetHelp.setServer("atenCCSyslogIP", "127.0.0.1");
		LogNetHelp.setServer("atenCCSyslogPort", "" + syslog.ds.getLocalPort());
		LogNetHelp.setServer("atenCCDevSync", "" + 0x31);
		// macros stored before the start, as viewers stored them on an earlier run
		Macro_info mi = new Macro_info();
		mi.setMacroName("boot");
		mi.setMacroType((byte) 1);
		mi.setMacroContent(new byte[] { 1, 2, 3 });
		assertEquals(0, AD4Manager.getInstance().SetSystemMacro(0, mi));
		LogNetHelp.set(LogNetHelp.dn("cn=" + mi.getMacroID() + ",cn=SysMacros"), "atenCCMacroPorts", "PORT0001");
		Macro_info um = new Macro_info();
		um.setMacroName("mine");
		um.setMacroContent(new byte[] { 9 });
		AD4Manager.getInstance().UserMacro_set("olduser", new ArrayList<Macro_info>(Arrays.asList(um)));
		assertEquals(0, Install.services().checkAuthServer());	// as at start: the syslog server of the record
		m = Install.manager();
	}

	@AfterClass
	public static void stop() {
		Install.stop();
	}

	static LogRecordsTableSchema logRow(String where) throws Exception {
		DBConn con = DBConnPool.getConnection();
		try {
			LogRecordsTableSet set = new LogRecordsTableDB(con).executeQuery("select * from LogRecordsTable where " + where + " order by TT desc");
			return set == null || set.size() == 0 ? null : set.get(1);
		} finally {
			con.close();
		}
	}

	@Test
	public void serverStartIsLoggedToTableAndSyslog() throws Exception {
		LogRecordsTableSchema r = logRow("LogID='" + ManagerConstants.SVR_STARTED + "'");
		assertNotNull("the start of the manager is not in LogRecordsTable", r);
		assertEquals("3", r.getServerity());
		assertEquals("01", r.getCategory());
		String line = LogNetHelp.await(syslog.lines, ManagerConstants.SVR_STARTED, 5000);
		assertNotNull("the start did not reach the syslog server", line);
		assertTrue(line, line.startsWith("<14>"));	// facility user, severity information
		assertTrue(line, line.endsWith(ManagerConstants.SVR_STARTED + " The CC server was started."));	// its text
	}

	@Test
	public void taskLogWithUserLandsInTable() throws Exception {
		LogInfo li = new LogInfo();
		li.addParameters("nightly backup", 0);
		li.putlog(LogInfo.EVENT_SYSTASK_COMTASKFAIL, "admin", "10.1.2.3", li.mParameters);
		LogRecordsTableSchema r = logRow("LogID='" + LogInfo.EVENT_SYSTASK_COMTASKFAIL + "'");
		assertNotNull(r);
		assertEquals("2", r.getServerity());
		assertEquals("05", r.getCategory());
		assertEquals("nightly backup", r.getParameterArray()[0]);
		// where TaskExportLog reads the user name and the computer IP
		assertEquals("admin", r.getResveredStr02());
		assertEquals("10.1.2.3", r.getResveredStr01());
		assertEquals(new Server_Util(Main.getInternalConfig().m_AuthSvrConfig).getcurrentServ_0().getID(), rowServer(r.getTT()));
		assertNotNull(LogNetHelp.await(syslog.lines, LogInfo.EVENT_SYSTASK_COMTASKFAIL, 5000));
	}

	static String rowServer(String tt) throws Exception {
		DBConn con = DBConnPool.getConnection();
		try {
			java.sql.ResultSet rs = con.createStatement().executeQuery("select SvrIDStr from LogRecordsTable where TT=" + tt);
			return rs.next() ? rs.getString(1) : null;
		} finally {
			con.close();
		}
	}

	@Test
	public void mailGoesToTheServersSmtpAndAFailedOneDoesNotStopTheQueue() throws Exception {
		// a mail with its own server that refuses the connection, then one through the settings of the server record
		MailManager.getInstance().addMail(new MailInformation("127.0.0.1", Install.freePort(), "", 0, "", "", "cc@test", "", "x@test", "lost", "-"));
		MailManager.getInstance().addMail(new MailInformation("ops@test;boss@test", "Trap", "device down"));
		String mail = LogNetHelp.await(smtp.mails, "RCPT TO:<ops@test>", 15000);
		assertNotNull("the mail did not reach the SMTP server", mail);
		assertTrue(mail, mail.contains("MAIL FROM:<cc@test>"));
		assertTrue(mail, mail.contains("RCPT TO:<boss@test>"));
		assertTrue(mail, mail.contains(java.util.Base64.getMimeEncoder().encodeToString("device down".getBytes())));
	}

	static int[] viewer;

	/** the admin web session (one at a time, no seat needed) with one launched viewer: [uid, vid] */
	static synchronized int[] adminViewer() {
		if (viewer == null) {
			ServletData sd = new ServletData();
			int uid = ServletUser.getInstance().LoginSuccessInform(30, 30, 65535, "administrator", "pw", "127.0.0.1", "127.0.0.1",
					new String(m.getLocalServerID()), 0, sd);
			assertTrue("admin login refused: " + uid, uid > 0);
			PortInfo p = new PortInfo();
			p.szMac = "000000000000";
			assertTrue(ServletUser.getInstance().LaunchDeviceViewer(uid, 7, new Object[] { p }) >= 0);
			viewer = new int[] { uid, 7 };
		}
		return viewer;
	}

	static Macro macro(String name, byte... content) {
		Macro x = new Macro();
		x.szName = name;
		x.content = content;
		x.szDescript = "";
		x.type = 1;
		return x;
	}

	static Macro_info stored(Vector v, String name) {
		for (Object o : v)
			if (((Macro_info) o).getMacroName().equals(name))
				return (Macro_info) o;
		return null;
	}

	@Test
	public void macrosSetByAViewerAreStoredAndListed() throws Exception {
		int[] v = adminViewer();
		Macro add = macro("ctrlaltdel", (byte) 0x1d, (byte) 0x38, (byte) 0x53);
		assertTrue(m.v2cSetSystemMacro(v[0], v[1], 0, add) > 0);
		Macro_info mi = stored(AD4Manager.getInstance().GetSystemMacroList(), "ctrlaltdel");
		assertNotNull("the system macro is not in the directory", mi);
		assertArrayEquals(new byte[] { 0x1d, 0x38, 0x53 }, mi.getMacroContent());
		assertTrue(new String(m.v2cGetSystemMacro(v[0], v[1]), "ISO-8859-1").contains("ctrlaltdel"));
		// update under the same name, then remove
		Macro upd = macro("ctrlaltdel", (byte) 0x3b);
		upd.mid = add.mid;	// the viewer names the macro by its ID
		assertEquals(add.mid, m.v2cSetSystemMacro(v[0], v[1], 2, upd));
		assertArrayEquals(new byte[] { 0x3b }, stored(AD4Manager.getInstance().GetSystemMacroList(), "ctrlaltdel").getMacroContent());
		Macro del = macro("ctrlaltdel");
		del.mid = add.mid;
		assertEquals(add.mid, m.v2cSetSystemMacro(v[0], v[1], 1, del));
		assertNull(stored(AD4Manager.getInstance().GetSystemMacroList(), "ctrlaltdel"));

		assertTrue(m.v2cSetUserMacro(v[0], v[1], 0, macro("login", (byte) 'a')) > 0);
		ArrayList l = (ArrayList) AD4Manager.getInstance().UserMacro_GetList().get("administrator");
		assertNotNull("the user macro is not in the directory", l);
		assertEquals("login", ((Macro_info) l.get(0)).getMacroName());
		assertTrue(new String(m.v2cGetUserMacro(v[0], v[1]), "ISO-8859-1").contains("login"));
	}

	@Test
	public void macrosStoredBeforeTheStartAreLoaded() throws Exception {
		Macro boot = m.macromanager.getSystemMacro("boot");
		assertNotNull("the stored system macro was not loaded at start", boot);
		assertArrayEquals(new byte[] { 1, 2, 3 }, boot.content);
		assertEquals(boot.mid, m.s2cGetSystemMacroID("PORT0001", 0));	// the web app's look-up of a port's macro
		assertEquals(0, m.s2cGetSystemMacroID("PORT0002", 0));
		assertNotNull(m.macromanager.getUserMacro("olduser", "mine"));
	}

	static int userMacros(String uid) {
		ArrayList l = (ArrayList) AD4Manager.getInstance().UserMacro_GetList().get(uid);
		return l == null ? 0 : l.size();
	}

	@Test
	public void refusedMacroChangesLeaveTheDirectoryAlone() throws Exception {
		int[] v = adminViewer();
		int n = AD4Manager.getInstance().GetSystemMacroList().size();
		assertEquals(-1, m.v2cSetSystemMacro(v[0], v[1], 0, macro("boot", (byte) 7)));	// name taken
		assertEquals(-2, m.v2cSetSystemMacro(v[0], v[1], 1, macro("nosuch")));
		assertEquals(-1, m.v2cSetSystemMacro(v[0] + 1000, v[1], 0, macro("ghost")));	// no such session
		assertEquals(-2, m.v2cSetSystemMacro(v[0], v[1] + 1, 0, macro("ghost")));	// no such viewer
		assertEquals(n, AD4Manager.getInstance().GetSystemMacroList().size());
		assertArrayEquals(new byte[] { 1, 2, 3 }, stored(AD4Manager.getInstance().GetSystemMacroList(), "boot").getMacroContent());
		int mine = userMacros("administrator");
		assertTrue(m.v2cSetUserMacro(v[0], v[1], 1, macro("nosuch")) < 0);
		assertEquals(mine, userMacros("administrator"));
	}

	@Test
	public void namePushPullSettingsOfTheRecordAreReadAtStart() {
		byte[] s = m.getNamePushPullSettings();
		assertEquals((byte) 0x80, s[0]);	// push on, no kind chosen
		assertEquals((byte) 0x81, s[1]);	// pull on, KVM ports
	}

	@Test
	public void pulledNamesRenameKnownDevicesOnly() throws Exception {
		String d1 = LogNetHelp.addDevice("PULL0001", "old name", 0x0e00);
		String d2 = LogNetHelp.addDevice("PULL0002", "same", 0x0e00);
		int n = AD4Manager.getInstance().DevNMPull(new ArrayList<String>(Arrays.asList("PULL0001", "NOSUCHID", "PULL0002")),
				new ArrayList<String>(Arrays.asList("new name", "x", "same")));
		assertEquals(1, n);
		assertEquals("new name", LogNetHelp.get(d1, "name"));
		assertEquals("same", LogNetHelp.get(d2, "name"));
	}

	@Test
	public void olderDirectoryIsUpgradedOnceAndTooOldOneRefused() throws Exception {
		String top = LogNetHelp.dn("cn=x").substring(5);
		String dev = LogNetHelp.addDevice("UPGR0001", "old kvm", 0x00010e00);
		v20191_Device_info_bldvm adm = new v20191_Device_info_bldvm();	// its 2.0.191 admin record
		adm.setadminpara("127.0.0.1", 22, "root", "pw", 3, "");
		Method encode = v16151_Device_info_bldvm.class.getDeclaredMethod("encode");
		encode.setAccessible(true);
		LogNetHelp.set(dev, "atenCCDevicebldvmsrv", encode.invoke(adm));
		LogNetHelp.set(top, "atenCCVersion", "2.0.191");
		upgrade_apcAS up = new upgrade_apcAS();
		assertEquals(0, up.start(Main.getInternalConfig().m_AuthSvrConfig, restoreUtil.RUNMODE_APPLICATION));
		assertEquals("2.2.210", LogNetHelp.get(top, "atenCCVersion"));
		assertEquals("" + 0x0e00, LogNetHelp.get(dev, "atenCCDeviceType"));	// 2.0.191 type codes converted
		Device_info_bldvm now = new Device_info_bldvm();
		now.decode((byte[]) LogNetHelp.get(dev, "atenCCDevicebldvmsrv"));
		assertEquals("9170", now.gettype2ID());	// the model from the old type code, beside the admin data
		assertEquals("127.0.0.1", now.getAdminIP());
		assertEquals("root", now.getAdminuser());
		assertEquals(0, up.start(Main.getInternalConfig().m_AuthSvrConfig, restoreUtil.RUNMODE_APPLICATION));
		assertEquals("" + 0x0e00, LogNetHelp.get(dev, "atenCCDeviceType"));
		assertEquals("old kvm", LogNetHelp.get(dev, "name"));

		LogNetHelp.set(top, "atenCCVersion", "1.6.151");
		assertEquals(-1, up.start(Main.getInternalConfig().m_AuthSvrConfig, restoreUtil.RUNMODE_APPLICATION));
		assertEquals("1.6.151", LogNetHelp.get(top, "atenCCVersion"));
		LogNetHelp.set(top, "atenCCVersion", "2.2.210");
	}

	@Test
	public void olderDatabaseGetsItsTablesAndVersionAndKeepsItsRows() throws Exception {
		DBConn con = DBConnPool.getConnection();
		try {
			con.createStatement().execute("drop table UserMessage");
			con.createStatement().executeUpdate("update systemconfig set value1='2.2.210' where vname='CURVER' and vtype='String' and model='Derby'");
		} finally {
			con.close();
		}
		assertNotNull(logRow("LogID='" + ManagerConstants.SVR_STARTED + "'"));
		assertEquals(0, new upgrade_derby_apc().start(restoreUtil.RUNMODE_APPLICATION));
		assertEquals(0, new upgrade_derby_apc().start(restoreUtil.RUNMODE_APPLICATION));
		con = DBConnPool.getConnection();
		try {
			java.sql.ResultSet rs = con.createStatement().executeQuery("select value1 from systemconfig where vname='CURVER' and model='Derby'");
			assertTrue(rs.next());
			assertEquals("2.2.211", rs.getString(1));
			assertFalse("CURVER stored twice", rs.next());
			con.createStatement().executeQuery("select count(*) from UserMessage").close();
		} finally {
			con.close();
		}
		assertNotNull("the logs were lost", logRow("LogID='" + ManagerConstants.SVR_STARTED + "'"));
	}
}
