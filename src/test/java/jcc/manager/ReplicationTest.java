package jcc.manager;

import static jcc.manager.PeerClient.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.naming.directory.DirContext;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import jcc.loglib.LogInfo;
import jcc.loglib.utility.DBConn;
import jcc.loglib.utility.DBConnPool;

/**
 * database replication (RTT 0-3) and firmware replication (RTT 4-6) with a peer CC server played by a
 * loopback HTTPS server that takes the uploads to /ccadmin/mgrsvr.srv. The peer's own servlet side is not in this
 * tree: its part (storing an upload and calling ServletUser.TaskRequest with the file) is played by the test.
 * The tests run in name order: this server answers as master first, then registers itself as a slave.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReplicationTest {
	static ServletUser su = ServletUser.getInstance();
	static Manager m;
	static Peer peer;
	static File dir;
	static String me, https;
	static byte[] pkg, fwpkg; // the register package and the firmware package this server sent
	static long seq = System.currentTimeMillis() % 100000 * 1000;

	/** a request the peer took: query, posted body, the uploaded file */
	static class Req {
		String query, body = "", file;
		byte[] data;
	}

	/** the peer CC server's HTTPS side: answers 200 with "OK", or with list to a file list request (type=400) */
	static class Peer {
		HttpsServer srv;
		LinkedBlockingQueue<Req> reqs = new LinkedBlockingQueue<Req>();
		volatile String list = "";

		Peer() throws Exception {
			KeyStore ks = KeyStore.getInstance("JKS");
			try (FileInputStream in = new FileInputStream("../security/.keystore")) {
				ks.load(in, "changeit".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "changeit".toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			srv = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
			srv.setHttpsConfigurator(new HttpsConfigurator(ctx));
			srv.createContext("/", x -> {
				Req r = new Req();
				r.query = x.getRequestURI().getRawQuery();
				byte[] b = x.getRequestBody().readAllBytes();
				String s = new String(b, "ISO-8859-1"), ct = x.getRequestHeaders().getFirst("Content-Type");
				int f = s.indexOf("filename=\"");
				if (ct != null && ct.contains("boundary=") && f > 0) {
					r.file = s.substring(f + 10, s.indexOf('"', f + 10));
					int from = s.indexOf("\r\n\r\n", f) + 4;
					int to = s.indexOf("\r\n--" + ct.substring(ct.indexOf("boundary=") + 9), from);
					r.data = Arrays.copyOfRange(b, from, to);
				} else
					r.body = s;
				if (!"GET".equals(x.getRequestMethod()))
					reqs.add(r);
				byte[] a = (r.body.contains("type=400") ? list : "OK").getBytes();
				x.sendResponseHeaders(200, a.length);
				x.getResponseBody().write(a);
				x.close();
			});
			srv.start();
		}

		int port() {
			return srv.getAddress().getPort();
		}

		/** the next upload with this RRT (others skipped); null if none came within ms */
		Req upload(int rrt, long ms) throws Exception {
			long end = System.currentTimeMillis() + ms;
			for (Req r; (r = reqs.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null;)
				if (r.query != null && r.query.contains("&RRT=" + rrt + "&"))
					return r;
			return null;
		}
	}

	@BeforeClass
	public static void setUp() throws Exception {
		m = Install.manager();
		peer = new Peer();
		me = m.getDBLocalServerID();
		https = "" + m.getLocalServerInfo().m_httpsport;
		dir = new File(System.getProperty("user.dir"), "repltest").getAbsoluteFile();
		dir.mkdirs();
		// the servers this master knows; PEERMSTR is the one this server registers to at the end
		for (String id : new String[] { "SLAVE101", "SLAVE102", "PEERMSTR" })
			assertTrue(su.RegisterCCServerInfo(0, id, Install.freePort(), peer.port(), "127.0.0.1", id.toLowerCase()) >= 0);
		exec("insert into DeviceLog values (" + (++seq) + ",'DEVR','P1','2026-01-02 03:04:05','t','replicated line')");
		LogNetHelp.addDevice("REPLDEV1", "replicated device", 1);
	}

	@AfterClass
	public static void tearDown() {
		if (peer != null)
			peer.srv.stop(0);
		Install.stop();
	}

	static void exec(String q) throws Exception {
		DBConn con = DBConnPool.getConnection();
		try {
			Statement st = con.createStatement();
			st.execute(q);
			st.close();
		} finally {
			con.close();
		}
	}

	static String sql(String q) throws Exception {
		DBConn con = DBConnPool.getConnection();
		try {
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery(q);
			String r = rs.next() ? rs.getString(1) : null;
			st.close();
			return r;
		} finally {
			con.close();
		}
	}

	/** waits (bounded) until the query gives a row; its first column */
	static String await(String q, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		String v;
		while ((v = sql(q)) == null && System.currentTimeMillis() < end)
			Thread.sleep(200);
		return v;
	}

	/** the parameters of the system log event logged after time t, null if none within ms */
	static String logged(String event, long t, long ms) throws Exception {
		return await("select ParametersList from LogRecordsTable where LogID='" + event + "' and TT > " + t * 10000, ms);
	}

	/** the entries of a zip with their contents */
	static HashMap<String, byte[]> unzip(byte[] zip) throws Exception {
		HashMap<String, byte[]> e = new HashMap<String, byte[]>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry z; (z = in.getNextEntry()) != null;)
				e.put(new File(z.getName().replace('\\', '/')).getName(), in.readAllBytes());
		}
		return e;
	}

	/** a file the peer's servlet stored from an upload */
	static String stored(String name, byte[] data) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), data);
		return f.getPath();
	}

	static boolean hasDevice(String id) {
		try {
			LogNetHelp.get(LogNetHelp.dn("cn=" + id + ",cn=Devices"), "name");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static void dropDevice(String id) throws Exception {
		DirContext c = LogNetHelp.ldap();
		try {
			c.destroySubcontext(LogNetHelp.dn("cn=" + id + ",cn=Devices"));
		} finally {
			c.close();
		}
	}

	/** an LDIF export and a zip of LogDB (holding the devicelog line) in the package */
	static void assertDataPackage(byte[] zip) throws Exception {
		HashMap<String, byte[]> e = unzip(zip);
		assertTrue(e.keySet().toString(), new String(e.get("ldapdb.ldif"), "UTF-8").contains("cn=REPLDEV1,cn=Devices"));
		assertTrue(e.keySet().toString(), unzip(e.get("4MDB.zip")).containsKey("service.properties"));
	}

	static void firmware(String name, long id) throws Exception {
		File f = new File(LogInfo.getrealfilepath(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), ("image " + name).getBytes());
		exec("insert into ApplianceFile values (" + id + ",'FW','KN4132','1.0','" + f.getPath() + "','','',"
				+ System.currentTimeMillis() + ",0)");
	}

	/** RTT 4: a slave's firmware registration is answered with all local firmware files and their records (RRT 6) */
	@Test
	public void firmware1RegistrationAnsweredWithLocalFirmware() throws Exception {
		firmware("fw-a.bin", ++seq);
		assertEquals(0, su.TaskRequest(4, "127.0.0.1", peer.port(), 4401, null, "SLAVE101"));
		Req r = peer.upload(6, 30000);
		assertNotNull("no firmware upload", r);
		assertEquals("type=6&RRT=6&RPT=" + https + "&TID=4401&SID=" + me, r.query);
		assertEquals("registerfw.zip", r.file);
		fwpkg = r.data;
		HashMap<String, byte[]> e = unzip(r.data);
		assertTrue(new String(e.get("exportappf.csv"), "UnicodeLittle").contains("fw-a.bin"));
		assertArrayEquals("image fw-a.bin".getBytes(), unzip(e.get("exportfirmware.zip")).get("fw-a.bin"));
	}

	/** RTT 5: a slave's firmware is merged and answered with only the files the slave has not (its list, type=400) */
	@Test
	public void firmware2FromSlaveAnsweredWithWhatItLacks() throws Exception {
		firmware("fw-b.bin", ++seq);
		peer.list = "fw-a.bin\n";
		assertEquals(0, su.TaskRequest(5, "127.0.0.1", peer.port(), 4501, stored("fwfull.zip", fwpkg), "SLAVE101"));
		Req l = peer.upload(6, 30000);
		assertNotNull("no firmware upload", l);
		assertEquals("fwfull.zip", l.file);
		HashMap<String, byte[]> img = unzip(unzip(l.data).get("exportfirmware.zip"));
		assertEquals("[fw-b.bin]", img.keySet().toString());
	}

	/** RTT 6: the master's firmware package restores a missing firmware record and its file */
	@Test
	public void firmware3FromMasterIsImported() throws Exception {
		File f = new File(LogInfo.getrealfilepath(), "fw-a.bin");
		exec("delete from ApplianceFile where filepath='" + f.getPath() + "'");
		f.delete();
		assertEquals(0, su.TaskRequest(6, "", 0, 4601, stored("fwfull.zip", fwpkg), ""));
		assertNotNull(await("select fileid from ApplianceFile where filepath='" + f.getPath() + "'", 30000));
		assertArrayEquals("image fw-a.bin".getBytes(), Files.readAllBytes(f.toPath()));
	}

	/**
	 * RTT 1 (master): a slave's registration request (register.txt) is answered with this server's data package
	 * (RRT 2); the slave's success report (RTT 3, syncsucc.txt) finishes the replication.
	 */
	@Test
	public void master1AnswersRegistrationAndFinishesOnSuccess() throws Exception {
		long t = System.currentTimeMillis();
		assertEquals(0, su.TaskRequest(1, "127.0.0.1", peer.port(), 1101, stored("register.txt", new byte[0]), "SLAVE101"));
		Req r = peer.upload(2, 60000);
		assertNotNull("no answer upload", r);
		assertEquals("type=6&RRT=2&RPT=" + https + "&TID=1101&SID=" + me, r.query);
		assertTrue(r.file, r.file.matches("\\d+STSTSTregister\\.zip"));
		assertDataPackage(r.data);
		pkg = r.data;
		assertFalse(TaskStatusMgr.replicatetaskisidle());
		String rep = "REMOTESERVNAME=slave101,REMOTESERVIP=127.0.0.1,REMOTESERVTIME=2026-01-02 03:04:05";
		assertEquals(0, su.TaskRequest(3, "127.0.0.1", peer.port(), 1101, stored("syncsucc.txt", rep.getBytes()), "SLAVE101"));
		String p = logged(LogInfo.EVENT_SYSTASK_REPLIDATASUCC, t, 30000);
		assertNotNull(p);
		assertTrue(p, p.contains("slave101"));
		assertTrue(TaskStatusMgr.replicatetaskisidle());
	}

	/**
	 * RTT 1 (master): the data of an online slave (db.zip) is imported - LDIF and database merge restore what is
	 * missing here - and answered with this server's data (RRT 2); the slave's error report (syncerror.txt) is logged.
	 */
	@Test
	public void master2ImportsSlaveDataAndLogsItsFailure() throws Exception {
		assertNotNull("no package from master1", pkg);
		PeerClient s = new PeerClient(Main.getServerConfig().m_wPort4Admin);
		s.send(5, 0x51, cat("SLAVE102".getBytes(), new byte[] { 127, 0, 0, 1, 1 }, s2(9001), s2(peer.port()), s2(9002),
				ln(2, "slave102".getBytes()), ln(2, "test slave".getBytes()),
				ln(1, VersionManager.GetCCServerVersion().getBytes()), ln(2, "here".getBytes()), ln(1, "0".getBytes()),
				ln(1, "0".getBytes()), new byte[] { 0, 0, 0 }));
		assertEquals(0, s.await(5, 0xD1)[8]);
		exec("delete from DeviceLog where Deviceid='DEVR'");
		dropDevice("REPLDEV1");
		long t = System.currentTimeMillis();
		assertEquals(0, su.TaskRequest(1, "127.0.0.1", peer.port(), 1201, stored("db.zip", pkg), "SLAVE102"));
		Req r = peer.upload(2, 60000);
		assertNotNull("no answer upload", r);
		assertTrue(r.file, r.file.matches("\\d+STSTSTdb\\.zip"));
		assertEquals("replicated line", sql("select Logstring from DeviceLog where Deviceid='DEVR'"));
		assertTrue(hasDevice("REPLDEV1"));
		assertDataPackage(r.data);
		String rep = "REMOTESERVNAME=slave102,REMOTESERVIP=127.0.0.1";
		assertEquals(0, su.TaskRequest(3, "127.0.0.1", peer.port(), 1201, stored("syncerror.txt", rep.getBytes()), "SLAVE102"));
		String p = logged(LogInfo.EVENT_SYSTASK_REPLIDATAFAIL, t, 30000);
		assertNotNull(p);
		assertTrue(p, p.contains("slave102"));
		assertTrue(TaskStatusMgr.replicatetaskisidle());
		s.close();
	}

	/** RTT 0 (slave): registering to a master whose HTTPS port takes the connection but never answers fails and is logged */
	@Test
	public void slave1RegistrationToSilentMasterFails() throws Exception {
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			long t = System.currentTimeMillis();
			assertTrue(su.RegisterCCServerInfo(1, "DEADMSTR", Install.freePort(), silent.getLocalPort(), "127.0.0.1",
					"deadmaster") >= 0);
			String p = logged(LogInfo.EVENT_SYSTASK_REPLIDATAFAIL, t, 40000);
			assertNotNull(p);
			assertTrue(p, p.contains("deadmaster") && p.contains("127.0.0.1"));
			assertTrue(TaskStatusMgr.replicatetaskisidle());
		}
	}

	/**
	 * RTT 0 (slave): registering to a master sends the registration request (register.txt, RRT 1) and the
	 * firmware registration (RRT 4); the master's package (RTT 2) is imported and success is reported (syncsucc.txt, RRT 3).
	 */
	@Test
	public void slave2RegistersAndImportsTheMastersData() throws Exception {
		assertNotNull("no package from master1", pkg);
		assertTrue(su.RegisterCCServerInfo(1, "PEERMSTR", Install.freePort(), peer.port(), "127.0.0.1", "peermaster") >= 0);
		Req r = peer.upload(1, 30000);
		assertNotNull("no registration request", r);
		assertTrue(r.query, r.query.matches("type=6&RRT=1&RPT=" + https + "&TID=-?\\d+&SID=" + me));
		assertEquals("register.txt", r.file);
		Req f = peer.upload(4, 30000);
		assertNotNull("no firmware registration", f);
		assertEquals("register.txt", f.file);
		dropDevice("REPLDEV1");
		long t = System.currentTimeMillis();
		String name = System.currentTimeMillis() + "STSTSTregister.zip";
		assertEquals(0, su.TaskRequest(2, "", 0, 1301, stored(name, pkg), "PEERMSTR"));
		Req s = peer.upload(3, 60000);
		assertNotNull("no success report", s);
		assertEquals("type=6&RRT=3&RPT=" + https + "&TID=1301&SID=" + me, s.query);
		assertEquals("syncsucc.txt", s.file);
		assertTrue(new String(s.data), new String(s.data).startsWith("REMOTESERVNAME="));
		assertTrue(hasDevice("REPLDEV1"));
		assertNotNull(logged(LogInfo.EVENT_SYSTASK_REPLIDATASUCC, t, 30000));
	}
}
