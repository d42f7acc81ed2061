package jcc.manager;

import static jcc.manager.DeviceClient.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jcc.auth.Device_Status;
import jcc.loglib.utility.DBConn;
import jcc.loglib.utility.DBConnPool;
import jcc.webapp.admin.common.devStatusMgr;

/** the jobs of the device socket and the system macro, the test playing the devices */
public class DeviceJobsTest {
	static ServletUser su;
	static String svid;
	static int sid;

	@BeforeClass
	public static void setUp() throws Exception {
		Install.manager();
		su = ServletUser.getInstance();
		svid = new String(Install.manager.getLocalServerID());
		// the web app's admin session (user type 65535 takes no licence seat)
		sid = su.LoginSuccessInform(30, 30, 65535, "administrator", "password", "127.0.0.1", "127.0.0.1", svid, 0,
				new ServletData());
		assertTrue("admin session refused: " + sid, sid > 0);
	}

	@AfterClass
	public static void tearDown() {
		Install.stop();
	}

	static void await(String what, BooleanSupplier c) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!c.getAsBoolean()) {
			assertTrue(what, System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	static boolean listed(Object[] devs, String mac) {
		if (devs != null)
			for (Object o : devs)
				if (((DeviceInformation) o).getMAC().equals(mac))
					return true;
		return false;
	}

	/** installation of a device with one port: root 0000<mac>, port <mac>0001 */
	static String inst(String mac) {
		return "ID=0000" + mac + "\nNT=D\nMN=KN2116A\nCH=1\nID=" + mac + "0001\nNT=P\nPID=1\nMN=KN2116A@k\nCH=0\n";
	}

	/** first row of a query on the log database, columns as strings, null when there is none */
	static String[] row(String sql, String arg) throws Exception {
		DBConn con = DBConnPool.getConnection();
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, arg);
			ResultSet rs = ps.executeQuery();
			if (!rs.next())
				return null;
			String[] r = new String[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < r.length; i++)
				r[i] = rs.getString(i + 1);
			return r;
		} finally {
			con.close();
		}
	}

	static byte[] log(DeviceClient d, String port, String text) {
		return cat(d.bmac, id16(port), int4(1234), ln(2, text));
	}

	// registration, time sync, offline

	@Test
	public void deviceRegistersSyncsTimeAndGoesOffline() throws Exception {
		DeviceClient d = new DeviceClient("001122330401");
		byte[] a = d.ask(0, d.report("KN2116A", "2.2.211"));
		assertEquals(0, a[8]);
		assertEquals("the reply carries the server ID", svid, new String(a, 9, 8));
		assertTrue(listed(su.GetLocalOnlineDeviceList(sid), d.mac));
		a = d.ask(0x20, cat(d.bmac, int4(1000)));
		assertEquals(0, a[8]);
		assertEquals("server time and device options", 9 + 6, a.length);
		d.close();
		await("device still online after closing", () -> !listed(su.GetLocalOnlineDeviceList(sid), d.mac));
	}

	@Test
	public void deviceWithoutSupportedCCVersionIsNaked() throws Exception {
		try (DeviceClient d = new DeviceClient("001122330402")) {
			assertEquals(1, d.request(0, d.report("KN2116A", null)));
			assertTrue(listed(su.GetUnsupportDeviceList(sid), d.mac));
			assertEquals(1, d.request(0x20, cat(d.bmac, int4(1000))));
			assertEquals(1, d.request(0x21, log(d, d.mac + "0001", "not stored")));
			assertNull(row("select * from DeviceLog where Portid=?", d.mac + "0001"));
		}
	}

	@Test
	public void malformedOrUnknownReportsAreRefused() throws Exception {
		try (DeviceClient d = new DeviceClient("001122330403")) {
			assertEquals("time sync of a device never reported", 2, d.request(0x20, cat(d.bmac, int4(1000))));
			String name33 = "n23456789012345678901234567890123";
			assertEquals("name longer than 32", 2, d.request(0, cat(d.bmac, new byte[] { 127, 0, 0, 1 }, 0, 1, 0xBB,
					ln(1, name33), ln(1, "KN2116A"), ln(1, ""), ln(2, "1.0.0"), ln(1, "2.2.211"))));
			assertEquals("report without a model name", 2, d.request(0, cat(d.bmac, new byte[] { 127, 0, 0, 1 }, 0, 1, 0xBB,
					ln(1, "dev"), ln(1, ""), ln(1, ""), ln(2, "1.0.0"), ln(1, "2.2.211"))));
			assertFalse(listed(su.GetLocalOnlineDeviceList(sid), d.mac));
		}
	}

	// device log, session history, trap

	@Test
	public void deviceLogHistoryAndTrapLandInDerby() throws Exception {
		try (DeviceClient d = new DeviceClient("001122330501")) {
			assertEquals(0, d.online("KN2116A"));
			d.install(inst(d.mac));
			String root = "0000" + d.mac, port = d.mac + "0001";
			assertEquals(0, d.request(0x21, log(d, port, "user admin logged in")));
			String[] r = row("select Deviceid, Devicelogtime, Logstring from DeviceLog where Portid=?", port);
			assertArrayEquals(new String[] { root, "1234", "user admin logged in" }, r);

			assertEquals(0, d.request(0x22, log(d, port, "session record")));
			r = row("select Rootid, Devicetime, Logstring from SessionHistory where DID=?", port);
			assertArrayEquals(new String[] { root, "1234", Base64.getEncoder().encodeToString("session record".getBytes()) }, r);

			assertEquals(0, d.request(0x30, cat(log(d, port, "fan " + d.mac + " failed"), ln(2, "mail text"))));
			r = row("select LogID from LogRecordsTable where ParametersList like ?", "%fan " + d.mac + " failed%");
			assertArrayEquals(new String[] { ManagerConstants.DEV_TRAP_INFO }, r);
		}
	}

	@Test
	public void oversizedLogIsRefused() throws Exception {
		try (DeviceClient d = new DeviceClient("001122330502")) {
			assertEquals(0, d.online("KN2116A"));
			char[] c = new char[257];
			Arrays.fill(c, 'x');
			assertEquals(2, d.request(0x21, log(d, d.mac + "0001", new String(c))));
			assertNull(row("select * from DeviceLog where Portid=?", d.mac + "0001"));
		}
	}

	// installation and status reports

	@Test
	public void installationReachesDevStatusMgr() throws Exception {
		try (DeviceClient d = new DeviceClient("001122330601")) {
			assertEquals(0, d.online("KN2116A"));
			assertEquals(0, su.SetRegisterDeviceInfo(sid, d.mac, 0));
			d.install(inst(d.mac));
			await("port not in devStatusMgr", () -> devStatusMgr.getDevObject(d.mac + "0001") != null);
			Device_Status ds = devStatusMgr.getDevObject(d.mac + "0001");
			assertEquals(d.mac, ds.getDynMAC());
			assertEquals(1, ds.getStatus());
			assertEquals(inst(d.mac), new String(su.GetDevInstallationInfo(sid, d.mac)));
		}
	}

	@Test
	public void installationInTwoPacketsIsJoined() throws Exception {
		try (DeviceClient d = new DeviceClient("001122330602")) {
			assertEquals(0, d.online("KN2116A"));
			assertEquals(0, su.SetRegisterDeviceInfo(sid, d.mac, 0));
			String i = inst(d.mac);
			int half = i.indexOf("ID=", 3);
			assertEquals(0, d.request(0x40, cat(d.bmac, 1, ln(2, i.substring(0, half)))));
			assertEquals(0, d.request(0x40, cat(d.bmac, 2, ln(2, i.substring(half)))));
			assertEquals(0, d.request(0x41, cat(d.bmac, 0, 0, ln(2, i))));
			await("port of the second packet not in devStatusMgr", () -> devStatusMgr.getDevObject(d.mac + "0001") != null);
			assertEquals(i, new String(su.GetDevInstallationInfo(sid, d.mac)));
		}
	}

	@Test
	public void statusBeforeInstallationIsRefused() throws Exception {
		try (DeviceClient d = new DeviceClient("001122330603")) {
			assertEquals(0, d.online("KN2116A"));
			assertEquals(2, d.request(0x41, cat(d.bmac, 0, 0, ln(2, inst(d.mac)))));
		}
	}

	@Test
	public void conflictingNodeIDIsResetOnTheSecondDevice() throws Exception {
		try (DeviceClient a = new DeviceClient("001122330604"); DeviceClient b = new DeviceClient("001122330605")) {
			assertEquals(0, a.online("KN2116A"));
			assertEquals(0, su.SetRegisterDeviceInfo(sid, a.mac, 0));
			a.install(inst(a.mac));
			assertEquals(0, b.online("KN2116A"));
			assertEquals(0, su.SetRegisterDeviceInfo(sid, b.mac, 0));
			// b reports a's port as its own
			String i = inst(b.mac).replace(b.mac + "0001", a.mac + "0001");
			b.install(i);
			byte[] p = b.next(0x4C);
			assertEquals(a.mac + "0001\n", new String(p, 10, ProtocolData.ntohs(p, 8)));
			assertEquals(a.mac, devStatusMgr.getDevObject(a.mac + "0001").getDynMAC());
			assertNull(devStatusMgr.getDevObject("0000" + b.mac));
		}
	}

	@Test
	public void offlineDeviceLeavesDevStatusMgr() throws Exception {
		DeviceClient d = new DeviceClient("001122330606");
		assertEquals(0, d.online("KN2116A"));
		assertEquals(0, su.SetRegisterDeviceInfo(sid, d.mac, 0));
		d.install(inst(d.mac));
		await("port not in devStatusMgr", () -> devStatusMgr.getDevObject(d.mac + "0001") != null);
		d.close();
		await("port of an offline device still in devStatusMgr", () -> devStatusMgr.getDevObject(d.mac + "0001") == null);
	}

	// template files

	static File template(String name) {
		File f = new File(System.getProperty("user.dir"), "../Web/template/" + name);
		f.mkdirs();
		return f;
	}

	static void write(File f, String s) throws Exception {
		try (FileWriter w = new FileWriter(f)) {
			w.write(s);
		}
	}

	@Test
	public void templateFileIsSentToDevice() throws Exception {
		write(new File(template("KN"), "kn.cfg"), "a=1\nb=2\n");
		try (DeviceClient d = new DeviceClient("001122330701")) {
			assertEquals(0, d.online("KN2116A"));
			d.send(0x43, cat(d.bmac, int4(4096)));
			byte[] p = d.next(0xC3);
			// [0][0 = single packet][file size, low byte first][LN1 name][block size, low byte first][data]
			assertArrayEquals(cat(0, 0, 8, 0, 0, 0, ln(1, "kn.cfg"), 10, 0, "a=1\r\nb=2\r\n"), Arrays.copyOfRange(p, 8, p.length));
		}
	}

	@Test
	public void bigTemplateFileIsSentInBlocks() throws Exception {
		StringBuilder s = new StringBuilder(), sent = new StringBuilder();
		for (int i = 0; i < 150; i++) {
			s.append("line " + (1000 + i) + "\n");
			sent.append("line " + (1000 + i) + "\r\n");
		}
		write(new File(template("KH"), "kh.cfg"), s.toString());
		try (DeviceClient d = new DeviceClient("001122330702")) {
			assertEquals(0, d.online("KH1508Ai"));
			d.send(0x43, cat(d.bmac, int4(100000)));
			byte[] p = d.next(0xC3);
			assertEquals("first of several packets", 1, p[9]);
			int off = 14 + 1 + p[14] + 2;
			assertEquals(1024, (p[off - 2] & 0xFF) | (p[off - 1] & 0xFF) << 8);
			StringBuilder got = new StringBuilder(new String(p, off, p.length - off));
			do {
				p = d.next(0xC3);
				assertEquals(p.length - 12, (p[10] & 0xFF) | (p[11] & 0xFF) << 8);
				got.append(new String(p, 12, p.length - 12));
			} while (p[9] == 3);
			assertEquals("last packet", 2, p[9]);
			assertEquals(sent.toString(), got.toString());
		}
	}

	@Test
	public void modelWithoutTemplateFolderIsRefused() throws Exception {
		try (DeviceClient d = new DeviceClient("001122330703")) {
			assertEquals(0, d.online("CS1708i"));
			assertEquals(2, d.request(0x43, cat(d.bmac, int4(4096))));
		}
	}

	// CC server settings to the devices of a list

	@Test
	public void serverSettingsReachListedDevices() throws Exception {
		try (DatagramSocket u = new DatagramSocket(18768, InetAddress.getByName("127.0.0.1"))) {
			u.setSoTimeout(10000);
			assertEquals(0, su.BroadcastServerSettings2Device(0x55, "127.0.0.1\nlocalhost"));
			int[] ips = NetworkManager.getInstance().getMyIPs();
			assertTrue("no local IPv4 address", ips.length > 0);
			for (int n = 0; n < 2 * ips.length; n++) {
				DatagramPacket dp = new DatagramPacket(new byte[100], 100);
				u.receive(dp);
				byte[] b = Arrays.copyOf(dp.getData(), dp.getLength());
				assertEquals(37, b.length);
				assertArrayEquals(cat(0xFF, 0xFF, "CU", 0x55), Arrays.copyOf(b, 5));
				int ip = ProtocolData.ntohi(b, 5);
				assertTrue("server IP " + ip, Arrays.stream(ips).anyMatch(x -> x == ip));
				assertEquals(Main.getServerConfig().m_wPort4Device, ProtocolData.ntohs(b, 9) & 0xFFFF);
				assertEquals(svid, new String(b, 11, 8));
				byte sum = 0;
				for (int i = 0; i < 36; i++)
					sum += b[i];
				assertEquals("checksum", sum, b[36]);
			}
		}
	}

	// system macro from the web app to the device

	static ArrayList<String> list(String s) {
		return new ArrayList<String>(Arrays.asList(s));
	}

	@Test
	public void systemMacroReachesDevice() throws Exception {
		try (DeviceClient d = new DeviceClient("001122331101")) {
			assertEquals(0, d.online("SN1148"));
			assertEquals(0, su.LocalSetDeviceSystemMacro(sid, svid, d.mac, list("MACRO00000000001"), list("dir\r")));
			byte[] p = d.next(0x4A);
			assertArrayEquals(cat(1, 16, "MACRO00000000001", 4, "dir\r"), Arrays.copyOfRange(p, 8, p.length));
		}
	}

	@Test
	public void systemMacroNeedsSessionAndOnlineDevice() throws Exception {
		assertEquals(-2, su.LocalSetDeviceSystemMacro(sid + 1000, svid, "001122331102", list("MACRO00000000001"), list("x")));
		assertEquals(-3, su.LocalSetDeviceSystemMacro(sid, svid, "001122331102", list("MACRO00000000001"), list("x")));
	}
}
