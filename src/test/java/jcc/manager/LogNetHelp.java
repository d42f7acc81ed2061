package jcc.manager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

import jcc.auth.AD_Operate;
import jcc.auth.Server_Util;

/** little peers of LogMailMacroTest and NetTimeTest: the web app's LDAP writes, a loopback SMTP and syslog listener */
public class LogNetHelp {
	/** the CC data as the web app writes it (bound as the manager account) */
	static DirContext ldap() {
		return new AD_Operate(Main.getInternalConfig().m_AuthSvrConfig).newCCAuthContext("CC1KManager", "CCmgr2000ad");
	}

	static String dn(String path) {
		return path + ",cn=CC2000," + Main.getInternalConfig().m_AuthSvrConfig.getBaseDN();
	}

	/** replaces attribute name of this server's record */
	static void setServer(String name, String value) throws Exception {
		String id = new Server_Util(Main.getInternalConfig().m_AuthSvrConfig).getcurrentServ_0().getID();
		set(dn("cn=" + id + ",cn=CCServs"), name, value);
	}

	static void set(String fulldn, String name, Object value) throws Exception {
		DirContext c = ldap();
		try {
			c.modifyAttributes(fulldn, DirContext.REPLACE_ATTRIBUTE, new BasicAttributes(name, value, true));
		} finally {
			c.close();
		}
	}

	static Object get(String fulldn, String name) throws Exception {
		DirContext c = ldap();
		try {
			return c.getAttributes(fulldn, new String[] { name }).get(name).get();
		} finally {
			c.close();
		}
	}

	/** adds a device entry under cn=Devices (cn id, its name, CC type) */
	static String addDevice(String id, String name, int type) throws Exception {
		BasicAttributes a = new BasicAttributes(true);
		BasicAttribute oc = new BasicAttribute("objectClass", "top");
		oc.add("extensibleObject");
		oc.add("atenCCDeviceClass");
		a.put(oc);
		a.put("name", name);
		a.put("atenCCDeviceType", String.valueOf(type));
		String d = dn("cn=" + id + ",cn=Devices");
		DirContext c = ldap();
		try {
			c.createSubcontext(d, a).close();
		} finally {
			c.close();
		}
		return d;
	}

	/** a loopback SMTP server that takes every mail; each mail's whole dialogue lands in mails */
	static class Smtp extends Thread {
		final ServerSocket ss;
		final BlockingQueue<String> mails = new LinkedBlockingQueue<String>();

		Smtp() throws Exception {
			ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
			setDaemon(true);
			start();
		}

		int port() {
			return ss.getLocalPort();
		}

		public void run() {
			while (true) {
				try (Socket s = ss.accept()) {
					s.setSoTimeout(10000);
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					OutputStream out = s.getOutputStream();
					StringBuilder all = new StringBuilder();
					out.write("220 test\r\n".getBytes());
					boolean data = false;
					String l;
					while ((l = in.readLine()) != null) {
						all.append(l).append('\n');
						if (data) {
							if (l.equals(".")) {
								data = false;
								out.write("250 ok\r\n".getBytes());
							}
						} else if (l.startsWith("DATA")) {
							data = true;
							out.write("354 go\r\n".getBytes());
						} else if (l.startsWith("QUIT")) {
							out.write("221 bye\r\n".getBytes());
							break;
						} else
							out.write("250 ok\r\n".getBytes());
					}
					mails.add(all.toString());
				} catch (Exception e) {
					if (ss.isClosed())
						return;
				}
			}
		}
	}

	/** a loopback syslog listener: each datagram as text */
	static class Syslog extends Thread {
		final DatagramSocket ds;
		final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

		Syslog() throws Exception {
			ds = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
			setDaemon(true);
			start();
		}

		public void run() {
			byte[] b = new byte[4096];
			while (true) {
				try {
					DatagramPacket p = new DatagramPacket(b, b.length);
					ds.receive(p);
					lines.add(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
				} catch (Exception e) {
					return;
				}
			}
		}
	}

	/** the first entry of q containing text, null when none comes within ms */
	static String await(BlockingQueue<String> q, String text, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		for (long left; (left = end - System.currentTimeMillis()) > 0;) {
			String s = q.poll(left, TimeUnit.MILLISECONDS);
			if (s != null && s.contains(text))
				return s;
		}
		return null;
	}
}
