package jcc.manager;

import static jcc.manager.PeerClient.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** viewer service, viewer message board (the test plays the viewers), proxy service */
public class ViewerProxyTest {
	static ServletUser su = ServletUser.getInstance();
	static int uid;
	static String svid;

	@BeforeClass
	public static void start() throws Exception {
		Install.manager();
		ServletData sd = new ServletData();
		uid = su.LoginSuccessInform(60, 0, 65535, "administrator", "pw", "127.0.0.1", "127.0.0.1", null, 0, sd);
		assertTrue("admin login failed: " + uid, uid > 0);
		svid = sd.getUserServerID();
	}

	@AfterClass
	public static void stop() {
		Install.stop();
	}

	/** the web app opens viewer vid of the admin session on one port */
	static void launch(int vid) {
		su.SetPortInfo("administrator,0000000000000001:000000000000:01:Port%201:Dev1,1,0,127.0.0.1|9000,-,-,-", "F", vid, uid);
	}

	/** a viewer connects on the viewer port (0x8A/0x00: uid vid LN1 ip LN1 name, as ViewerDebuger sends it) */
	static PeerClient viewer(int id, int vid) throws Exception {
		PeerClient v = new PeerClient(Main.getServerConfig().m_wPort4Viewer);
		v.send(0x8A, 0x00, cat(s2(id), s2(vid), ln(1, new byte[] { 127, 0, 0, 1 }), ln(1, "administrator".getBytes())));
		return v;
	}

	/** keep-alive 0x8A/0x07: its result; packets before it are skipped */
	static int keepAlive(PeerClient v, int vid) throws IOException {
		v.send(0x8A, 0x07, cat(s2(uid), s2(vid)));
		return v.await(0x8A, 0x87)[8];
	}

	@Test
	public void viewerConnectsToTheViewerTheWebAppLaunched() throws Exception {
		launch(1);
		PeerClient v = viewer(uid, 1);
		byte[] ack = v.await(0x8A, 0x80);
		assertEquals(0, ack[8]);
		// language, display mode, durations, initial port, then this server's ID
		assertEquals(svid, new String(ack, 17, 8));
		assertEquals(0, keepAlive(v, 1));
		v.close();
	}

	@Test
	public void viewerNotLaunchedIsRefused() throws Exception {
		PeerClient v = viewer(uid, 77);
		assertEquals(2, v.await(0x8A, 0x80)[8]);
		v.close();
	}

	@Test
	public void disconnectedViewerIsForgotten() throws Exception {
		launch(2);
		PeerClient v = viewer(uid, 2);
		assertEquals(0, v.await(0x8A, 0x80)[8]);
		v.send(0x8A, 0x06, cat(s2(uid), s2(2)));
		assertEquals(0, v.await(0x8A, 0x86)[8]);
		assertEquals(2, keepAlive(v, 2));
		v.close();
	}

	/** 0x8A/0x05: [from uid vid server][to uid vid server][LN2 text], as the exchange relays it too */
	static void post(PeerClient from, int fvid, int tvid, String tsvid, String text) throws IOException {
		from.send(0x8A, 0x05, cat(s2(uid), s2(fvid), svid.getBytes(), s2(uid), s2(tvid), tsvid.getBytes(), ln(2, text.getBytes())));
		assertEquals(0, from.await(0x8A, 0x85)[8]);
	}

	@Test
	public void messageBoardReachesTheOtherViewer() throws Exception {
		launch(3);
		launch(4);
		PeerClient a = viewer(uid, 3), b = viewer(uid, 4);
		assertEquals(0, a.await(0x8A, 0x80)[8]);
		assertEquals(0, b.await(0x8A, 0x80)[8]);
		post(a, 3, 4, svid, "hello");
		byte[] m = b.await(0x8A, 0x05);
		assertNotNull("the message did not reach the other viewer", m);
		assertEquals(3, ProtocolData.ntohs(m, 10));
		assertEquals(4, ProtocolData.ntohs(m, 22));
		assertEquals("hello", new String(m, 34, 5));
		a.close();
		b.close();
	}

	@Test
	public void messageForAnotherServerIsNotDeliveredHere() throws Exception {
		launch(5);
		launch(6);
		PeerClient a = viewer(uid, 5), b = viewer(uid, 6);
		assertEquals(0, a.await(0x8A, 0x80)[8]);
		assertEquals(0, b.await(0x8A, 0x80)[8]);
		post(a, 5, 6, "ZZZZZZZZ", "elsewhere");
		keepAlive(a, 5);	// a's message has been handled
		b.send(0x8A, 0x07, cat(s2(uid), s2(6)));
		assertNull(b.await(0x8A, 0x05, 3000));
		a.close();
		b.close();
	}

	/** CONNECT host:port through the proxy port; the proxy's reply */
	static String connect(Socket p, int port) throws IOException {
		p.setSoTimeout(15000);
		p.getOutputStream().write(("CONNECT 127.0.0.1:" + port + " HTTP/1.0\r\n\r\n").getBytes());
		byte[] b = new byte[256];
		int n = 0;
		while (n < 4 || !new String(b, n - 4, 4).equals("\r\n\r\n"))
			n += p.getInputStream().read(b, n, 1);
		return new String(b, 0, n).trim();
	}

	@Test
	public void relaysBytesThroughTheProxyPortBetweenALocalClientAndALocalEchoServer() throws Exception {
		try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
				Socket p = new Socket("127.0.0.1", Main.getServerConfig().m_wPort4Proxy)) {
			new Thread(() -> {
				try (Socket c = echo.accept()) {
					c.getInputStream().transferTo(c.getOutputStream());
				} catch (IOException e) {
				}
			}).start();
			assertEquals("HTTP/1.0 200 Connection established", connect(p, echo.getLocalPort()));
			byte[] data = new byte[100000];
			new Random(1).nextBytes(data);
			OutputStream o = p.getOutputStream();
			o.write(data);
			p.shutdownOutput();
			assertArrayEquals(data, new DataInputStream(p.getInputStream()).readAllBytes());
		}
	}

	@Test
	public void proxyRefusesATargetThatCannotBeReached() throws Exception {
		try (Socket p = new Socket("127.0.0.1", Main.getServerConfig().m_wPort4Proxy)) {
			assertEquals("HTTP/1.0 502 Bad Gateway", connect(p, Install.freePort()));
			assertEquals(-1, p.getInputStream().read());
		}
	}
}
