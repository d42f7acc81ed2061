package jcc.manager;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import jcc.auth.AD4Manager;
import jcc.config.api.CC1KConfigApi;
import jcc.config.api.CC1KServerConfig;

/** the program started as its users start it, by cc.sh, in console and in service mode */
public class StartTest {
	/** starts cc.sh in the fixture's install dir, and waits for the started message */
	static Process start(File home, String... mode) throws Exception {
		String[] cmd = new String[2 + mode.length];
		cmd[0] = "bash";
		cmd[1] = System.getProperty("cc.root") + "/cc.sh";
		System.arraycopy(mode, 0, cmd, 2, mode.length);
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().put("CC_HOME", home.getPath());
		pb.environment().put("JAVA_OPTS", "-Djava.util.prefs.systemRoot=" + System.getProperty("java.util.prefs.systemRoot")
				+ " -Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"));
		Process p = pb.start();
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		while ((line = r.readLine()) != null && !line.contains("The services have been started successfully"))
			System.out.println(line);
		assertNotNull("the services did not start", line);
		new Thread(() -> { try { r.lines().forEach(System.out::println); } catch (Exception e) { } }).start();
		return p;
	}

	static void assertListening(int port) throws Exception {
		new Socket("127.0.0.1", port).close();
	}

	static void assertPortsAnswer() throws Exception {
		java.util.prefs.Preferences.systemRoot().sync(); // the program saved its internal port
		CC1KServerConfig sc = CC1KConfigApi.GetServersConfig();
		assertListening(sc.m_wPort4Device);
		assertListening(sc.m_wPort4Admin);
		assertListening(sc.m_wPort4Viewer);
		assertListening(sc.m_wPort4Proxy);
		assertListening(CC1KConfigApi.GetInternalConfig().m_wInternalMngrPort);
		assertListening(Integer.parseInt(CC1KConfigApi.GetCC1KSystemCfg().m_TomcatCfg.m_HttpPort));
		assertListening(Integer.parseInt(CC1KConfigApi.GetCC1KSystemCfg().m_TomcatCfg.m_HttpsPort));
	}

	/** each port, the LDAP server's port and the Manager's directory answer again, within 30 s of the typed commands */
	static void awaitPorts(File home) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try {
				assertPortsAnswer();
				Matcher ldap = Pattern.compile("ldapPort\"><value>(\\d+)").matcher(
						new String(Files.readAllBytes(new File(home, "Runable/conf/adsserver.xml").toPath())));
				assertTrue(ldap.find());
				assertListening(Integer.parseInt(ldap.group(1)));
				// the directory, where the Manager reaches it
				assertNotNull(AD4Manager.getInstance().GetServerList(CC1KConfigApi.GetInternalConfig().m_AuthSvrConfig));
				return;
			} catch (Exception | AssertionError e) {
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(500);
			}
		}
	}

	static void type(Process p, String line) throws Exception {
		p.getOutputStream().write((line + "\n").getBytes());
		p.getOutputStream().flush();
	}

	@Test
	public void consoleModeServesAndObeysTypedCommands() throws Exception {
		File home = Install.prepare();
		Process p = start(home, "APPLICATION");
		try {
			assertPortsAnswer();
			type(p, "device manager proxy ldap");
			Thread.sleep(6000); // a second a command, the exchange listener after 3 s
			awaitPorts(home);
			type(p, "tomcat");
			Thread.sleep(3000); // Tomcat's stop and its 2 s pause
			awaitPorts(home);
			type(p, "exit");
			assertTrue("exit did not stop the program", p.waitFor(60, TimeUnit.SECONDS));
		} finally {
			p.destroyForcibly();
		}
	}

	@Test
	public void serviceModeStopsOnSigterm() throws Exception {
		File home = Install.prepare();
		Process p = start(home);
		try {
			assertPortsAnswer();
			p.destroy();
			assertTrue("SIGTERM did not stop the service", p.waitFor(60, TimeUnit.SECONDS));
		} finally {
			p.destroyForcibly();
		}
	}
}
