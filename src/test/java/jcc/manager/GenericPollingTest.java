package jcc.manager;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jcc.webapp.admin.common.devStatusMgr;

/** status polling of generic devices (blade chassis, VMware, Xen, IPMI) and their monitoring by the manager */
public class GenericPollingTest {
	static File devs;

	static final String CHASSIS = "127.0.0.2.uuid=CH-0001\n127.0.0.2.power=ON\n"
			+ "127.0.0.2.bays=1:ON:BL-0001,2:OFF:BL-0002,3:EMPTY,4:POWERING_ON\n";
	static final String ESX = "127.0.0.3.type=ESXi\n127.0.0.3.uuid=ESX-0001\n127.0.0.3.name=esx1\n"
			+ "127.0.0.3.version=5.5.0\n127.0.0.3.ticket=cst-0001\n"
			+ "127.0.0.3.vms=VM-0001:POWER_ON:TOOL_Ok,VM-0002:POWER_OFF,VM-0003:SUSPENED\n";
	static final String BMC = "127.0.0.5.mac=00:10:74:00:00:05\n127.0.0.5.power=on\n";
	static final String MONIT = "127.0.0.6.uuid=CH-0006\n127.0.0.6.power=ON\n127.0.0.6.bays=1:ON:BL-0061\n";

	@BeforeClass
	public static void setUp() throws Exception {
		devs = File.createTempFile("genericdevs", ".properties");
		devs.deleteOnExit();
		describe(CHASSIS + ESX + BMC + MONIT);
		System.setProperty("stubs.devices", devs.getPath());
	}

	@AfterClass
	public static void tearDown() {
		Install.stop();
	}

	static void describe(String s) throws Exception {
		try (FileWriter w = new FileWriter(devs)) {
			w.write(s);
		}
	}

	/** pollingInst as GenericPollingThread calls it, polling switched on */
	static String poll(String did, String uuid, int type, String sub, String ip, int port1, int port2, int timeout) {
		return new GenericStatusPolling().pollingInst(did, uuid, type, sub, ip, port1, port2, "admin", "pw", "", "", timeout, 0, 1);
	}

	@Test
	public void pollsBladeChassisAndVMwareHost() {
		String[] f = poll("D1", "CH-0001", 7423, "bibm1", "127.0.0.2", 1, 22, 5).split("\n");
		// chassis: ID, uuid, permission, power on, 3 present bays (bay 3 empty)
		assertArrayEquals(new String[] { "BLVMR", "D1", "CH-0001", "0", "1", "3" }, Arrays.copyOf(f, 6));
		// per bay: BLVMP uuid bay state 1; state 1 on, 0 off, 7 powering; a bay without uuid is named by its index
		assertArrayEquals(new String[] { "BLVMP", "BL-0001", "1", "1", "1", "BLVMP", "BL-0002", "2", "0", "1",
				"BLVMP", "4", "4", "7", "1" }, Arrays.copyOfRange(f, 6, f.length));

		f = poll("V1", "ESX-0001", 73215, "vm1", "127.0.0.3", 0, 443, 5).split("\n");
		assertArrayEquals(new String[] { "BLVMR", "V1", "ESX-0001", "0", "1", "3" }, Arrays.copyOf(f, 6));
		// per VM: state 1 on, 0 off, 2 suspended; capability 1 clone ticket, |2 running, |4 guest tools fine
		assertArrayEquals(new String[] { "BLVMP", "VM-0001", "0", "1", "7", "BLVMP", "VM-0002", "0", "0", "1",
				"BLVMP", "VM-0003", "0", "2", "1" }, Arrays.copyOfRange(f, 6, f.length));
	}

	@Test
	public void unreachableOrForeignDevicesAreOff() throws Exception {
		assertEquals("POLLOFF\nD9\n", poll("D9", "", 7423, "bibm1", "127.0.0.9", 1, 22, 5));
		// another chassis answers at the address
		assertEquals("POLLOFF\nD1\n", poll("D1", "CH-9999", 7423, "bibm1", "127.0.0.2", 1, 22, 5));
		assertEquals("POLLOFF\nV1\n", poll("V1", "ESX-9999", 73215, "vm1", "127.0.0.3", 0, 443, 5));
		assertEquals("POLLOFF\nX1\n", poll("X1", "XEN-0001", 73215, "vxen1", "127.0.0.1", 0, Install.freePort(), 2));
	}

	@Test
	public void pollingOffOrNoAddressIsNotPolled() {
		assertEquals("POLLONUN\nD1\n8\n0\n", new GenericStatusPolling().pollingInst("D1", "CH-0001", 7423, "bibm1",
				"127.0.0.2", 1, 22, "admin", "pw", "", "", 5, 0, 0));
		assertEquals("POLLONNA\nD1\n", poll("D1", "CH-0001", 7423, "bibm1", "", 1, 22, 5));
	}

	@Test
	public void ipmiServerReportsBmcPower() {
		assertEquals("BLVMR\nS1\n00:10:74:00:00:05\n0\n1\n0\n",
				poll("S1", "00:10:74:00:00:05", 6399, "", "127.0.0.5", 5, 623, 5));
		assertEquals("POLLOFF\nS1\n", poll("S1", "00:10:74:00:00:99", 6399, "", "127.0.0.5", 5, 623, 5));
	}

	static void waitFor(String what, BooleanSupplier c) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!c.getAsBoolean()) {
			assertTrue(what, System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	@Test
	public void monitoredDeviceReachesDeviceStatus() throws Exception {
		Manager m = Install.manager();
		ServletUser.getInstance().AddMonitorGenericDevice("", "D6", "127.0.0.6", 22, 7423, "bibm1", "admin", "pw", 5,
				"CH-0006", 1, "", "", 0, 1, 2);
		waitFor("the chassis is not reported online", () -> devStatusMgr.getDevObject("D6") != null);
		GenericDevInfo on = m.genericmanager.getOnlineGenericDevice("D6");
		assertTrue(on.m_instInfo, on.m_instInfo.startsWith("BLVMR\nD6\nCH-0006\n0\n1\n1\n"));
		// the chassis goes away: the next polls report it off and it leaves the device state
		describe(CHASSIS + ESX + BMC);
		waitFor("the chassis is still reported online", () -> devStatusMgr.getDevObject("D6") == null);
		assertEquals("POLLOFF\nD6\n", m.genericmanager.getOnlineGenericDevice("D6").m_instInfo);
	}
}
