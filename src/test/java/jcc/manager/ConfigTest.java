package jcc.manager;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.prefs.Preferences;

import org.junit.BeforeClass;
import org.junit.Test;

import jcc.auth.Server_Util;
import jcc.config.api.CC1KConfig;
import jcc.config.api.CC1KConfigApi;
import jcc.config.api.CC1KServerConfig;
import jcc.manager.commUtil.restoreUtil;

/** settings stored through CC1KConfigApi are found where restoreUtil, ServiceManager and MergeDatabase read them */
public class ConfigTest {
	@BeforeClass
	public static void start() throws Exception {
		Install.services();
	}

	@Test
	public void restoreWritesTheStoredPortsIntoTheNewInitialTree() throws Exception {
		CC1KServerConfig sc = CC1KConfigApi.GetServersConfig();
		String old = new Server_Util(Main.getInternalConfig().m_AuthSvrConfig).getcurrentServ_0().getID();
		// a restored backup waits for the next start (what the restore marks), then the start treats it as Main does
		Preferences.systemRoot().node("/apc/kvmaccess").put("rstsrvID", old);
		String id = new restoreUtil().restoreDB_treat(Main.getInternalConfig().m_AuthSvrConfig, restoreUtil.RUNMODE_APPLICATION);
		assertNotNull("the restore was not treated", id);
		assertNotEquals(old, id);
		assertNull(Preferences.systemRoot().node("/apc/kvmaccess").get("rstsrvID", null));
		String ldif = new String(Files.readAllBytes(new File("conf/adsinit.ldif").toPath()), "UTF-8");
		assertTrue(ldif, ldif.contains("cn: " + id + "\n"));
		assertTrue(ldif, ldif.contains("atenCCManagePort: " + sc.m_wPort4Admin + "\n"));
		assertTrue(ldif, ldif.contains("atenCCDevicePort: " + sc.m_wPort4Device + "\n"));
		assertTrue(ldif, ldif.contains("atenCCViewerPort: " + sc.m_wPort4Viewer + "\n"));
		assertTrue(ldif, ldif.contains("atenCCHttpsPort: " + CC1KConfigApi.GetCC1KSystemCfg().m_TomcatCfg.m_HttpsPort + "\n"));
		assertEquals(id, new Server_Util(Main.getInternalConfig().m_AuthSvrConfig).getcurrentServ_0().getID());
	}

	@Test
	public void derbyIsReachedOnThePortServiceManagerStored() throws Exception {
		String port = new CC1KConfig("InternalConfig", "Internal Derby Port").getCfg(null);
		assertNotNull("ServiceManager stored no Derby port", port);
		// as MergeDatabase opens a database of the running Derby server
		Class.forName("org.apache.derby.jdbc.ClientDriver");
		try (Connection c = DriverManager.getConnection("jdbc:derby://localhost:" + port + "/LogDB", "dbadmin", "<DB_PASSWORD>")) {
			assertTrue(c.createStatement().executeQuery("select count(*) from LogRecordsTable").next());
		}
	}
}
