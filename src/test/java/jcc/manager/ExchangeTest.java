package jcc.manager;

import static jcc.manager.PeerClient.*;
import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** multi-server exchange (the test plays slave CC servers on the admin port), port locking, chat between sessions */
public class ExchangeTest {
	static ServletUser su = ServletUser.getInstance();
	static Manager m;
	static int uid;
	static String master;

	@BeforeClass
	public static void start() throws Exception {
		m = Install.manager();
		ServletData sd = new ServletData();
		uid = su.LoginSuccessInform(60, 0, 65535, "administrator", "pw", "127.0.0.1", "127.0.0.1", null, 0, sd);
		assertTrue("admin login failed: " + uid, uid > 0);
		master = new String(m.getLocalServerID());
	}

	@AfterClass
	public static void stop() {
		Install.stop();
	}

	/** the web app registers a slave server on this master (priority 0: as a slave of this one) */
	static void register(String id) {
		assertTrue(su.RegisterCCServerInfo(0, id, 9001, 9443, "127.0.0.1", id.toLowerCase()) >= 0);
	}

	/** a slave reports itself on the admin port (05/51, as ExchangeSlave.sendExchangeServerInfo builds it) */
	static PeerClient slave(String id, String version) throws Exception {
		PeerClient s = new PeerClient(Main.getServerConfig().m_wPort4Admin);
		s.send(5, 0x51, cat(id.getBytes(), new byte[] { 127, 0, 0, 1, 1 }, s2(9001), s2(9443), s2(9002),
				ln(2, id.toLowerCase().getBytes()), ln(2, "test slave".getBytes()), ln(1, version.getBytes()),
				ln(2, "here".getBytes()), ln(1, "0".getBytes()), ln(1, "0".getBytes()), new byte[] { 0, 0, 0 }));
		return s;
	}

	static boolean online(String id) {
		return ExchangeManager.getInstance().getOnlineExchangeServer(id) != null;
	}

	/** the next realtime data (05/5F) of the type from the master: its data */
	static String realtime(PeerClient s, int type) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		byte[] p;
		while ((p = s.await(5, 0x5F, end - System.currentTimeMillis())) != null) {
			assertEquals(master, new String(p, 8, 8));
			if (p[16] == type)
				return new String(p, 19, ProtocolData.ntohs(p, 17), "UTF-8");
		}
		return null;
	}

	@Test
	public void slaveConnectsToTheMasterOverTheAdminPortAndIsListed() throws Exception {
		register("SLAVE001");
		assertArrayEquals(new byte[] { 0, 1 }, su.GetCCServerStatus(uid, "SLAVE001"));
		PeerClient s = slave("SLAVE001", VersionManager.GetCCServerVersion());
		byte[] ack = s.await(5, 0xD1);
		assertEquals(0, ack[8]);
		assertEquals(0, ack[9]); // the master's role and ID
		assertEquals(master, new String(ack, 10, 8));
		assertArrayEquals(new byte[] { 1, 1 }, su.GetCCServerStatus(uid, "SLAVE001"));
		assertNotNull("no keep-alive from the master", s.await(5, 0x50));
		s.close();
	}

	@Test
	public void unregisteredSlaveIsRefused() throws Exception {
		PeerClient s = slave("STRANGER", VersionManager.GetCCServerVersion());
		assertEquals(2, s.await(5, 0xD1)[8]);
		assertFalse(online("STRANGER"));
		s.close();
	}

	@Test
	public void slaveOfAnotherVersionIsRefused() throws Exception {
		register("SLAVE002");
		PeerClient s = slave("SLAVE002", "1.0.1");
		assertEquals(1, s.await(5, 0xD1)[8]);
		assertFalse(online("SLAVE002"));
		s.close();
	}

	@Test
	public void slaveThatDisconnectsIsNoLongerOnline() throws Exception {
		register("SLAVE003");
		PeerClient s = slave("SLAVE003", VersionManager.GetCCServerVersion());
		assertEquals(0, s.await(5, 0xD1)[8]);
		s.close();
		long end = System.currentTimeMillis() + 10000;
		while (online("SLAVE003") && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertArrayEquals(new byte[] { 0, 1 }, su.GetCCServerStatus(uid, "SLAVE003"));
	}

	@Test
	public void lockedPortCanNotBeLockedAgainUntilUnlocked() {
		assertEquals(0, su.LockPortStatus("PORT-A\nPORT-B\n", 60));
		assertTrue(su.CheckPortLockStatus("PORT-B"));
		assertEquals(-1, su.LockPortStatus("PORT-B\n", 60));
		su.UnlockPortStatus("PORT-A\nPORT-B\n");
		assertFalse(su.CheckPortLockStatus("PORT-A"));
		assertEquals(0, su.LockPortStatus("PORT-B\n", 60));
		su.UnlockPortStatus("PORT-B\n");
	}

	@Test
	public void portLockIsSentToTheSlaves() throws Exception {
		register("SLAVE004");
		PeerClient s = slave("SLAVE004", VersionManager.GetCCServerVersion());
		assertEquals(0, s.await(5, 0xD1)[8]);
		assertEquals(0, su.LockPortStatus("PORT-C\n", 30));
		assertEquals("\u0001PORT-C\n30\n", realtime(s, 5));
		su.UnlockPortStatus("PORT-C\n");
		assertEquals("\u0000PORT-C\n0\n", realtime(s, 5));
		s.close();
	}

	/** slave id online with one user session (uid 7, bob) reported by 05/55 */
	static PeerClient slaveWithUser(String id) throws Exception {
		register(id);
		PeerClient s = slave(id, VersionManager.GetCCServerVersion());
		assertEquals(0, s.await(5, 0xD1)[8]);
		byte[] ses = cat(new byte[] { 127, 0, 0, 1, 127, 0, 0, 1, 1 }, s2(60), s2(0), new byte[] { 0 }, ln(1, "bob".getBytes()),
				ln(1, "pw".getBytes()), new byte[] { 0, 0 }, s2(7));
		s.send(5, 0x55, cat(id.getBytes(), s2(ses.length), ses));
		assertEquals(0, s.await(5, 0xD5)[8]);
		return s;
	}

	@Test
	public void chatToAUserOnASlaveIsSentToTheSlave() throws Exception {
		PeerClient s = slaveWithUser("SLAVE006");
		String to = null;
		for (MessageUser u : su.GetOnlineMessageUsers(uid))
			if (u.msgUserName.startsWith("bob@"))
				to = u.msgUserID;
		assertEquals("7@SLAVE006", to);
		String from = uid + "@" + master, text = "2026-01-02 10:00:00\u007fport 3 is free";
		assertEquals(1, su.SendMessage2OnlineUser(from, to, text).size());
		assertEquals(new String(cat(ln(2, from.getBytes()), ln(2, to.getBytes()), ln(2, text.getBytes()))), realtime(s, 6));
		s.close();
	}

	@Test
	public void chatFromAUserOnASlaveReachesTheLocalUser() throws Exception {
		PeerClient s = slaveWithUser("SLAVE007");
		su.ClearMyMessageBoard(uid);
		byte[] chat = cat(ln(2, "7@SLAVE007".getBytes()), ln(2, (uid + "@" + master).getBytes()), ln(2, "2026-01-02 10:00:00\u007fthanks".getBytes()));
		s.send(5, 0x5F, cat("SLAVE007".getBytes(), new byte[] { 6 }, s2(chat.length), chat));
		assertEquals(0, s.await(5, 0xDF)[8]);
		assertEquals(1, su.GetNewMessageFlag(uid));
		ArrayList<MessageRecord> board = su.GetMyMessageBoard(uid);
		assertEquals(1, board.size());
		assertEquals("thanks", board.get(0).message);
		assertEquals("bob@127.0.0.1", board.get(0).senderinfo);
		assertEquals(0, su.GetNewMessageFlag(uid));
		s.close();
	}

	@Test
	public void malformedChatMessageIsNotSent() {
		su.ClearMyMessageBoard(uid);
		assertEquals(0, su.SendMessage2OnlineUser(uid + "@" + master, uid + "@" + master, "no time stamp").size());
		assertEquals(0, su.GetMyMessageBoard(uid).size());
	}
}
