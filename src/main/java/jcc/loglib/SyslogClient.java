package jcc.loglib;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jcc.loglib.pubfun.UtilProperties;

// forwards system log events to the syslog server as UDP syslog (RFC 3164, facility user)
public class SyslogClient {
	private static SyslogServerInfo m_server;

	public static void setSyslogServer(SyslogServerInfo server) {
		m_server = server;
	}

	static void send(String logID, String[] params) {
		SyslogServerInfo s = m_server;
		if (s == null || !s.m_enable || s.m_ip.length() == 0 || logID.length() < 3)
			return;
		char sev = logID.charAt(2);
		if (s.m_severities.length() > 0 && s.m_severities.indexOf(sev) < 0)
			return;
		int pri = 8 + (sev == '1' ? 3 : sev == '2' ? 4 : 6);
		String text = UtilProperties.getCombinedString(params,
				UtilProperties.getResourceStr(s.m_locale, logID, LogInfo.LOG_BUNDLE));
		try (DatagramSocket ds = new DatagramSocket()) {
			String host = InetAddress.getLocalHost().getHostName();
			String line = "<" + pri + ">" + new SimpleDateFormat("MMM dd HH:mm:ss", Locale.US).format(new Date())
					+ " " + host + " KVMAccess: " + logID + " " + text;
			byte[] b = line.getBytes(StandardCharsets.UTF_8);
			ds.send(new DatagramPacket(b, b.length, InetAddress.getByName(s.m_ip), s.m_port));
		} catch (Exception e) {
			System.out.println("SyslogClient: " + e.getMessage());
		}
	}
}
