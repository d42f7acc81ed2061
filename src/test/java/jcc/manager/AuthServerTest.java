package jcc.manager;

import static org.junit.Assert.*;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

import org.junit.AfterClass;
import org.junit.Test;

import jcc.auth.AD4Manager;
import jcc.auth.AD_Operate;

/** the CC Authentication Server that Start_OpenLdap starts, read by Main.checkAuthServer and Manager.init */
public class AuthServerTest {
	@AfterClass
	public static void stop() {
		Install.stop();
	}

	@Test
	public void managerReadsItsRecordAndRegisteredDevices() throws Exception {
		Install.services();
		assertTrue(Main.isAuthServerReady);
		// a device registered in the directory, as the web application stores it
		DirContext ctx = new AD_Operate(Main.getInternalConfig().m_AuthSvrConfig).newCCAuthContext("CC1KManager", "CCmgr2000ad");
		BasicAttributes a = new BasicAttributes(true);
		BasicAttribute oc = new BasicAttribute("objectClass", "top");
		oc.add("extensibleObject");
		oc.add("atenCCDeviceClass");
		a.put(oc);
		a.put("cn", "00105C000001R0");
		a.put("atenCCDeviceMAC", "00105C000001");
		a.put("atenCCDeviceOption", "3");
		ctx.createSubcontext("cn=00105C000001R0,cn=Devices,cn=CC2000,dc=apc,dc=com", a);
		ctx.close();

		Manager m = Install.manager();
		Matcher id = Pattern.compile("atenCCServerID: (\\S+)").matcher(new String(Files.readAllBytes(Paths.get("conf/adsinit.ldif"))));
		assertTrue(id.find());
		assertEquals(id.group(1), m.exchangemanager.getLocalServerInfo().m_ID);
		DeviceInformation d = m.devicemanager.getDevice(new byte[] { 0x00, 0x10, 0x5C, 0x00, 0x00, 0x01 });
		assertNotNull("the registered device was not loaded", d);
		assertEquals(3, d.dsr);
	}

	/** console command ldap: a session that the server closes first keeps no hold on the port, so that the
	 * restarted server listens where the Manager reaches it */
	@Test
	public void ldapRestartKeepsItsPort() throws Exception {
		Main main = Install.services();
		String port = Main.getInternalConfig().m_AuthSvrConfig.getPort();
		Socket client = new Socket("127.0.0.1", Integer.parseInt(port));	// leaves the closing to the server
		Thread.sleep(500);
		main.stopOpenLdap();
		main.startOpenLdap();
		client.close();
		assertEquals(port, ServiceManager.getInstance().getLdapport());
		assertNotNull(AD4Manager.getInstance().GetServerList(Main.getInternalConfig().m_AuthSvrConfig));
	}
}
