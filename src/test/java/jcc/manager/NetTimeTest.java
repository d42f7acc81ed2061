package jcc.manager;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jcc.auth.Server_Util;

/** listing of CC servers, NTP (never setting this host's clock), network monitor without a modem */
public class NetTimeTest {
	static Manager m;
	static LogNetHelp.Smtp smtp;

	@BeforeClass
	public static void start() throws Exception {
		Install.services();
		smtp = new LogNetHelp.Smtp();
		LogNetHelp.setServer("atenCCSMTPIP", "127.0.0.1");
		LogNetHelp.setServer("atenCCSMTPPort", "" + smtp.port());
		m = Install.manager();
	}

	@AfterClass
	public static void stop() {
		Install.stop();
	}

	/** the discovery packet of GatewayCenter.enumerateServers, checksum last */
	static byte[] discovery(boolean good) {
		byte[] id = "Gateway Center 2011".getBytes();
		byte[] p = new byte[15 + id.length + 1];
		p[0] = (byte) 0xFF;
		p[1] = (byte) 0xFF;
		p[2] = 'G';
		p[3] = 'C';
		p[4] = 1;
		System.arraycopy(MyUtils.long2bytearray(System.currentTimeMillis()), 0, p, 5, 8);
		ProtocolData.htons((short) id.length, p, 13);
		for (int i = 0; i < id.length; i++)
			p[15 + i] = (byte) (id[i] ^ i);
		for (int i = 0; i < p.length - 1; i++)
			p[p.length - 1] += p[i];
		if (!good)
			p[p.length - 1]++;
		return p;
	}

	static GatewayServerInfo listed(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		do {
			Object[] l = GatewayManager.getInstance().getOnlineGatewayServers();
			if (l != null)
				return (GatewayServerInfo) l[0];
			Thread.sleep(100);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	@Test
	public void discoveryIsAnsweredWithThisServersInfo() throws Exception {
		GatewayManager.getInstance().clearOnlineGatewayServer();
		try (DatagramSocket ds = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			byte[] p = discovery(false);
			ds.send(new DatagramPacket(p, p.length, InetAddress.getByName("127.0.0.1"), 37213));
			assertNull("a discovery with a bad checksum was answered", listed(1500));
			p = discovery(true);
			ds.send(new DatagramPacket(p, p.length, InetAddress.getByName("127.0.0.1"), 37213));
		}
		// the answer goes to port 37213 of the asker: here this server itself, which lists it
		GatewayServerInfo si = listed(5000);
		assertNotNull("no answer to the discovery", si);
		assertEquals(new Server_Util(Main.getInternalConfig().m_AuthSvrConfig).getcurrentServ_0().getID(), si.m_ID);
		assertEquals(Main.getServerConfig().m_wPort4Admin, si.m_managerport);
		assertEquals(Integer.parseInt(Main.getSystemConfig().m_TomcatCfg.m_HttpsPort), si.m_httpsport);
		GatewayManager.getInstance().clearOnlineGatewayServer();
	}

	/** a loopback NTP server whose clock is ahead by ahead ms; answers one query */
	static DatagramSocket ntpServer(long ahead) throws Exception {
		DatagramSocket ds = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				byte[] b = new byte[48];
				DatagramPacket q = new DatagramPacket(b, b.length);
				ds.receive(q);
				byte[] r = new byte[48];
				r[0] = 0x24;	// version 4, server
				r[1] = 1;
				System.arraycopy(b, 40, r, 24, 8);	// originate = the client's transmit time
				long now = System.currentTimeMillis() + ahead;
				ntpTime(now, r, 32);
				ntpTime(now, r, 40);
				ds.send(new DatagramPacket(r, r.length, q.getSocketAddress()));
			} catch (Exception e) {
			}
		}).start();
		return ds;
	}

	static void ntpTime(long ms, byte[] b, int at) {
		long sec = ms / 1000 + 2208988800L, frac = (ms % 1000) * 0x100000000L / 1000;
		for (int i = 0; i < 4; i++) {
			b[at + i] = (byte) (sec >> (24 - 8 * i));
			b[at + 4 + i] = (byte) (frac >> (24 - 8 * i));
		}
	}

	@Test
	public void ntpOffsetOfTheServersAnswer() throws Exception {
		// only the query and the offset of NTPClient: its start would set this host's clock
		try (DatagramSocket server = ntpServer(3600000)) {
			NTPUDPClient c = new NTPUDPClient();
			c.setDefaultTimeout(3000);
			c.open();
			TimeInfo ti = c.getTime(InetAddress.getByName("127.0.0.1"), server.getLocalPort());
			c.close();
			Method pr = NTPClient.class.getDeclaredMethod("processResponse", TimeInfo.class);
			pr.setAccessible(true);
			long offset = (Long) pr.invoke(null, ti);
			assertTrue("offset " + offset, Math.abs(offset - 3600000) < 2000);
		}
	}

	@Test
	public void ntpAdjustWithoutAnAnsweringServerFails() {
		// nothing answers NTP on 127.0.0.3, so the clock is never set
		assertEquals(-1, ServletUser.getInstance().NTPAdjustTime("127.0.0.3", ""));
	}

	/** a loopback web server answering every request with 200 */
	static ServerSocket web() throws Exception {
		ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (!ss.isClosed()) {
				try (Socket s = ss.accept()) {
					s.setSoTimeout(3000);
					s.getInputStream().read(new byte[4096]);
					OutputStream o = s.getOutputStream();
					o.write("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
					o.flush();
				} catch (Exception e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return ss;
	}

	/** OOB settings as the web app stores them in this server's record, then taken over */
	static void oob(String... lines) throws Exception {
		LogNetHelp.setServer("atenCCOOBout", String.join("\177", lines));
		assertEquals(0, ServletUser.getInstance().OOBUpdateSettings());
	}

	@Test
	public void emergencyDialupWithoutModemMailsNoAddress() throws Exception {
		String dead = "127.0.0.1:" + Install.freePort();
		oob("dial_enable=1", "emg_http=1", "emg_httplist=" + dead, "emg_op=1", "emg_online=5", "mail_from=cc@test", "mail_to=ops@test");
		NetworkMonitor nm = NetworkMonitor.getInstance();
		nm.run();	// the monitor's minute: the test page can't be reached
		assertTrue("no dial-up when the LAN is down", nm.dialupConnection);
		assertEquals(5, nm.pppOnlineCount);
		// what the delayed job runs a minute after dialling: the modem stand-in gave no address
		assertEquals(-1, m.i2cEmailOutIP4PPP("cc@test", "ops@test"));
		assertNull("a mail without the ISP address was sent", LogNetHelp.await(smtp.mails, "ops@test", 1500));
		ServletUser.getInstance().OOBHangupConnection();
		assertFalse(nm.dialupConnection);
	}

	@Test
	public void reachableTestPageMeansNoDialup() throws Exception {
		try (ServerSocket ok = web()) {
			String good = "127.0.0.1:" + ok.getLocalPort(), dead = "http://127.0.0.1:" + Install.freePort() + "/";
			assertEquals(Arrays.asList(dead), ServletUser.getInstance().OOBVerifyHttpList(new String[] { good, dead }));
			oob("dial_enable=1", "emg_http=1", "emg_httplist=" + dead + "," + good, "emg_op=1", "emg_online=5", "mail_to=ops@test");
			NetworkMonitor.getInstance().run();
			assertFalse(NetworkMonitor.getInstance().dialupConnection);
		}
	}
}
