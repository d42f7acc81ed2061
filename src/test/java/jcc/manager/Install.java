package jcc.manager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import jcc.config.api.CC1KConfig;
import jcc.config.api.CC1KConfigApi;
import jcc.config.api.CC1KServerConfig;
import jcc.config.api.CC1KSystemCfg;
import jcc.manager.commUtil.restoreUtil;
import jcc.manager.upgrade_apc.upgrade_apcAS;
import jcc.manager.upgrade_apc.upgrade_derby_apc;

/**
 * Test fixture: a fresh install dir (target/cc, made by cc.sh install; surefire runs each test class in a new JVM
 * working in its Runable/), settings on free loopback ports, then the steps of Main.startApplication.
 */
public class Install {
	static Main main;
	static Manager manager;

	static {
		// java.util.prefs falls back to java.home when the settings' root folder doesn't exist yet
		new File(System.getProperty("java.util.prefs.systemRoot"), ".systemPrefs").mkdirs();
		new File(System.getProperty("java.util.prefs.userRoot")).mkdirs();
	}

	/** a free port below the ephemeral range, so that no outgoing connection takes it while a listener restarts */
	static int freePort() {
		while (true) {
			int p = 20000 + (int) (Math.random() * 12000);
			try (ServerSocket s = new ServerSocket(p)) {
				return p;
			} catch (Exception e) {
			}
		}
	}

	static void delete(File f) {
		File[] l = f.listFiles();
		if (l != null)
			for (File c : l)
				delete(c);
		f.delete();
	}

	/** the install dir with free ports in the settings and in this server's record */
	static File prepare() throws Exception {
		File run = new File(System.getProperty("user.dir")).getAbsoluteFile();
		File home = run.getParentFile();
		for (File f : home.listFiles())
			if (!f.equals(run))
				delete(f);
		for (File f : run.listFiles())
			delete(f);
		CC1KServerConfig sc = CC1KConfigApi.GetServersConfig();
		sc.m_wPort4Device = freePort();
		sc.m_wPort4Admin = freePort();
		sc.m_wPort4Viewer = freePort();
		sc.m_wPort4Proxy = freePort();
		CC1KConfigApi.SetServersConfig(sc);
		new CC1KConfig("SystemConfig", "Broadcast Address").setCfg("127.255.255.255"); // LAN broadcasts stay on loopback
		CC1KSystemCfg sys = CC1KConfigApi.GetCC1KSystemCfg();
		sys.m_TomcatCfg.m_HttpPort = "" + freePort();
		sys.m_TomcatCfg.m_HttpsPort = "" + freePort();
		CC1KConfigApi.SetCC1KSystemCfg(sys);
		ProcessBuilder pb = new ProcessBuilder("bash", System.getProperty("cc.root") + "/cc.sh", "install");
		pb.environment().put("CC_HOME", home.getPath());
		pb.environment().put("CC_HTTP_PORT", sys.m_TomcatCfg.m_HttpPort);
		pb.environment().put("CC_HTTPS_PORT", sys.m_TomcatCfg.m_HttpsPort);
		pb.environment().put("CC_ADMIN_PORT", "" + sc.m_wPort4Admin);
		pb.environment().put("CC_DEVICE_PORT", "" + sc.m_wPort4Device);
		pb.environment().put("CC_VIEWER_PORT", "" + sc.m_wPort4Viewer);
		if (pb.inheritIO().start().waitFor() != 0)
			throw new IllegalStateException("cc.sh install failed");
		return home;
	}

	/** LDAP, Derby, the connection to the authentication server and the data upgrades, as Main starts them */
	static synchronized Main services() throws Exception {
		if (main != null)
			return main;
		prepare();
		Constructor<Main> c = Main.class.getDeclaredConstructor();
		c.setAccessible(true);
		Main m = c.newInstance();
		if (m.init() != 0 || m.startOpenLdap() < 0 || m.startDerby() < 0 || m.checkAuthServer() < 0)
			throw new IllegalStateException("services did not start");
		if (new upgrade_apcAS().start(Main.getInternalConfig().m_AuthSvrConfig, restoreUtil.RUNMODE_APPLICATION) < 0
				|| new upgrade_derby_apc().start(restoreUtil.RUNMODE_APPLICATION) < 0)
			throw new IllegalStateException("upgrade failed");
		main = m;
		return m;
	}

	/** services() and then the Manager, as Main.startManager starts it */
	static synchronized Manager manager() throws Exception {
		if (manager == null) {
			if (services().startManager() < 0)
				throw new IllegalStateException("manager did not start");
			Field f = Main.class.getDeclaredField("manager");
			f.setAccessible(true);
			manager = (Manager) f.get(null);
		}
		return manager;
	}

	/** stops the Manager (a test class's @AfterClass), so that Main's exit hook has nothing left to close */
	static void stop() {
		if (manager != null)
			main.stopManager(true);
	}
}
