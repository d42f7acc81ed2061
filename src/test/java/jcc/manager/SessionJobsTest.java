package jcc.manager;

import static org.junit.Assert.*;

import java.net.SocketTimeoutException;
import java.util.HashMap;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import jcc.auth.AD_Operate;
import jcc.auth.Conn_Para;
import jcc.webapp.admin.common.devStatusMgr;

/**
 * Web user sessions, the internal manager socket, PLC login, the licence legality
 * broadcast, the heartbeat and web-app queries, with no authentication key.
 */
public class SessionJobsTest {
	static final String REG = "0010740A0B01", UNREG = "0010740A0B02";
	static Manager m;
	static ServletUser su;
	static String svid;
	static HashMap<String, InternalClient> devices = new HashMap<String, InternalClient>();

	@BeforeClass
	public static void setUp() throws Exception {
		Install.services();
		// a device registered on the authentication server, as the web app stores it under cn=Devices
		Conn_Para cp = Main.getInternalConfig().m_AuthSvrConfig;
		DirContext ctx = new AD_Operate(cp).newCCAuthContext("CC1KManager", "CCmgr2000ad");
		BasicAttributes a = new BasicAttributes(true);
		BasicAttribute oc = new BasicAttribute("objectClass", "top");
		oc.add("extensibleObject");
		oc.add("atenCCDeviceClass");
		a.put(oc);
		a.put("cn", "REGDEV01");
		a.put("atenCCDeviceMAC", "00-10-74-0A-0B-01");
		a.put("atenCCDeviceOption", "1");
		ctx.createSubcontext("cn=REGDEV01,cn=Devices,cn=CC2000," + cp.getBaseDN(), a).close();
		ctx.close();
		m = Install.manager();
		su = ServletUser.getInstance();
		svid = m.getDBLocalServerID();
	}

	@AfterClass
	public static void tearDown() {
		for (InternalClient d : devices.values())
			d.close();
		Install.stop();
	}

	static int login(int type, int tp) {
		return su.LoginSuccessInform(tp, 0, type, type == 65535 ? "administrator" : "user" + type, "pw",
				"127.0.0.1", "127.0.0.1", svid, 0, new ServletData());
	}

	/** the test plays a device that reports itself on the device port */
	static InternalClient online(String mac) throws Exception {
		InternalClient d = devices.get(mac);
		if (d == null) {
			d = InternalClient.device();
			byte[] ack = d.ask(0x89, 0x00, InternalClient.report(MyUtils.str2mac(mac), "V1.2.345"));
			assertEquals(0x80, ack[7] & 0xFF);
			assertEquals(0, ack[8]);
			devices.put(mac, d);
		}
		return d;
	}

	static DeviceInformation listed(Object[] list, String mac) {
		for (Object o : list)
			if (((DeviceInformation) o).getMAC().equalsIgnoreCase(mac))
				return (DeviceInformation) o;
		return null;
	}

	static void assertSilent(InternalClient d) throws Exception {
		d.s.setSoTimeout(1500);
		try {
			fail("the device got " + (d.read()[7] & 0xFF));
		} catch (SocketTimeoutException e) {
		} finally {
			d.s.setSoTimeout(15000);
		}
	}

	// ---- web user sessions ----

	@Test
	public void adminLogsInRefreshesAndLogsOut() {
		int uid = login(65535, 1);
		assertEquals(65535, uid);
		assertEquals(1, LicenseInfo.getLicense().getLicenseStatus());
		Object[] list = su.EnumerateSession(uid, 0, svid);
		assertEquals(1, list.length);
		assertEquals("administrator", ((Session) list[0]).getUsername());
		m.sessionmanager.getSession(uid).lastaccesstick -= 61000;
		assertEquals(1, su.ClearSessionTimer(uid));
		assertEquals(1, su.IsSessionTimeout(uid));	// refreshed, so not timed out
		assertEquals(0, su.LogoutRequest(uid));
		assertEquals(0, LicenseInfo.getLicense().getLicenseStatus());
		assertEquals(-1, su.IsSessionTimeout(uid));
		assertEquals(2, su.LogoutRequest(uid));
	}

	@Test
	public void ordinaryUserRefusedWithoutLicence() {
		assertEquals(0, LicenseInfo.getLicense().getLicenseNumber());
		assertEquals(-2, login(1, 30));
		assertNull(m.sessionmanager.getActiveSessions());
		assertEquals(0, LicenseInfo.getLicense().getConnectionNumber());
	}

	@Test
	public void secondAdminRefused() {
		int uid = login(65535, 30);
		assertEquals(-2, login(65535, 30));
		assertEquals(0, su.LogoutRequest(uid));
	}

	@Test
	public void adminKillsSession() {
		int adm = login(65535, 30);
		int uid = login(0, 30);
		assertNotNull(m.sessionmanager.getSession(uid));
		assertEquals(0, su.KillSession(adm, uid, svid));
		assertNull(m.sessionmanager.getSession(uid));
		assertEquals(2, su.KillSession(adm, uid, svid));
		assertEquals(0, su.LogoutRequest(adm));
	}

	@Test
	public void timedOutSessionEndsOnStatusQuery() {
		int uid = login(65535, 1);
		m.sessionmanager.getSession(uid).lastaccesstick -= 61000;
		assertEquals(-1, su.IsSessionTimeout(uid));
		assertNull(m.sessionmanager.getSession(uid));
		assertEquals(0, LicenseInfo.getLicense().getLicenseStatus());
	}

	// ---- internal manager socket ----

	@Test
	public void licenceInfoOverInternalSocket() throws Exception {
		InternalClient c = InternalClient.internal();
		try {
			byte[] a = c.ask(0x01, 16, new byte[0]);
			assertEquals(16 | 0x80, a[7] & 0xFF);
			assertArrayEquals(new byte[8], java.util.Arrays.copyOfRange(a, 8, 16));	// ok; status, licences, sessions, connections 0
		} finally {
			c.close();
		}
	}

	@Test
	public void ordinaryLoginOverInternalSocketRefused() throws Exception {
		InternalClient c = InternalClient.internal();
		try {
			byte[] p = { 127, 0, 0, 1, 127, 0, 0, 1, 1, 0, 30, 0, 0, 0, 5, 'u', 's', 'e', 'r', '1', 2, 'p', 'w' };
			byte[] a = c.ask(0x01, 17, p);
			assertEquals(17 | 0x80, a[7] & 0xFF);
			assertEquals(2, a[8]);
			assertNull(m.sessionmanager.getActiveSessions());
		} finally {
			c.close();
		}
	}

	@Test
	public void oversizedPacketClosesInternalConnection() throws Exception {
		InternalClient c = InternalClient.internal();
		try {
			byte[] p = InternalClient.packet(0x01, 16, new byte[0]);
			p[4] = (byte) 0xFF;
			p[5] = (byte) 0xFF;
			c.send(p);
			assertEquals(-1, c.in.read());
		} finally {
			c.close();
		}
	}

	// ---- port-level control ----

	@Test
	public void plcLoginAndSetStatusRefusedWithoutEIData() throws Exception {
		InternalClient d = online(REG);
		byte[] mac = MyUtils.str2mac(REG);
		assertTrue(LicenseInfo.getLicense().getAuthenticationEIData(mac, 0, new byte[128]) < 0);
		int uid = login(65535, 30);
		try {
			assertEquals(-1, su.LoginDevice4PLC(uid, svid, REG, new ServletData()));
			assertNull(m.sessionmanager.getSession(uid).getPLCDevice(mac));
			assertEquals(-1, su.SetDevPortStatus(uid, svid, REG, 0, "ID=REGDEV01\nNM=dev\n", null));
			assertSilent(d);	// neither a PLC login (0x44) nor a set status (0x42) reached the device
		} finally {
			su.LogoutRequest(uid);
		}
	}

	// ---- licence legality ----

	static void processed(String ip) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!m.legalserver.mapservers.containsKey(ip)) {
			assertTrue("announcement from " + ip + " not handled", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	@Test
	public void peerWithOtherKeyOrNewerInstallLeavesServerUnlocked() throws Exception {
		Assume.assumeTrue("UDP 37213 is held by another process", m.legalserver.socket != null);
		InternalClient.announce("127.0.0.2", "PEER0001", "OTHERKEY".getBytes(), 1L, 0, 0);
		processed("127.0.0.2");
		assertFalse(devStatusMgr.getsrvlockflag());
		InternalClient.announce("127.0.0.3", "PEER0002", new byte[0], Long.MAX_VALUE, 0, 0);
		processed("127.0.0.3");
		assertFalse(devStatusMgr.getsrvlockflag());
		assertEquals(0, m.iLocalIllegalFlag);
	}

	@Test
	public void keylessPeerWithOlderInstallLocksServer() throws Exception {
		Assume.assumeTrue("UDP 37213 is held by another process", m.legalserver.socket != null);
		assertEquals("", m.szLocalKeySN);
		try {
			InternalClient.announce("127.0.0.4", "PEER0003", new byte[0], 1L, 0, 0);
			processed("127.0.0.4");
			assertTrue(devStatusMgr.getsrvlockflag());
			assertEquals(1, m.iLocalIllegalFlag);
		} finally {
			m.iLocalIllegalFlag = 0;
			devStatusMgr.setsrvlockflag(false);
		}
	}

	// ---- heartbeat ----

	@Test
	public void heartbeatEndsExpiredSessionAndLock() throws Exception {
		int uid = login(65535, 1);
		m.sessionmanager.getSession(uid).lastaccesstick -= 61000;
		assertEquals(0, su.LockPortStatus("PORT-OLD\n", 1));
		assertEquals(0, su.LockPortStatus("PORT-NEW\n", 3600));
		try {
			long end = System.currentTimeMillis() + 75000;
			while (m.sessionmanager.getSession(uid) != null || su.CheckPortLockStatus("PORT-OLD")) {
				assertTrue("heartbeat did not end them", System.currentTimeMillis() < end);
				Thread.sleep(500);
			}
			assertEquals(0, LicenseInfo.getLicense().getLicenseStatus());
			assertTrue(su.CheckPortLockStatus("PORT-NEW"));
		} finally {
			su.UnlockPortStatus("PORT-NEW\n");
			su.LogoutRequest(uid);
		}
	}

	@Test
	public void lockedPortCannotBeLockedTwice() {
		assertEquals(0, su.LockPortStatus("PORT-A\n", 0));
		assertEquals(-1, su.LockPortStatus("PORT-A\n", 0));
		su.UnlockPortStatus("PORT-A\n");
		assertFalse(su.CheckPortLockStatus("PORT-A"));
		assertEquals(0, su.LockPortStatus("PORT-A\n", 0));
		su.UnlockPortStatus("PORT-A\n");
	}

	// ---- web-app queries ----

	@Test
	public void onlineDevicesListedWithTheirRegistration() throws Exception {
		online(REG);
		online(UNREG);
		int uid = login(65535, 30);
		try {
			Object[] list = su.GetLocalOnlineDeviceList(uid);
			assertTrue(listed(list, REG).getRegisterFlag());
			assertFalse(listed(list, UNREG).getRegisterFlag());
			assertEquals("V1.2.345", su.GetDeviceVersion(uid, UNREG));
		} finally {
			su.LogoutRequest(uid);
		}
	}
}
