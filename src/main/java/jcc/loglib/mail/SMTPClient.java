package jcc.loglib.mail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

// plain-socket SMTP client (optionally over SSL, optional AUTH LOGIN) holding the server's mail settings
public class SMTPClient {
	private static SMTPClient m_instance = new SMTPClient();
	private String m_host = "";
	private int m_port = 25;
	private int m_ssl = 0;
	private boolean m_auth = false;
	private String m_user = "";
	private String m_password = "";
	private String m_from = "";
	private int m_timeout = 30;	// seconds

	public static SMTPClient getInstance() {
		return m_instance;
	}

	// settings of the local server record (ssl 1: SMTP over SSL)
	public synchronized void init(String host, boolean auth, String user, String password, int port, int ssl, String from) {
		m_host = str(host);
		m_auth = auth;
		m_user = str(user);
		m_password = str(password);
		m_port = port > 0 ? port : 25;
		m_ssl = ssl;
		m_from = str(from);
	}

	public synchronized void updateSMTPSettings(String host, boolean auth, String user, String password, int port, int timeout, String from) {
		m_host = str(host);
		m_auth = auth;
		m_user = str(user);
		m_password = str(password);
		m_port = port > 0 ? port : 25;
		m_timeout = timeout > 0 ? timeout : 30;
		m_from = str(from);
	}

	private static String str(String s) {
		return s == null ? "" : s.trim();
	}

	void send(MailInformation mail) throws IOException {
		String host, user, password, from;
		int port, ssl, timeout;
		boolean auth;
		synchronized (this) {
			boolean own = mail.m_host != null && mail.m_host.length() > 0;
			host = own ? mail.m_host : m_host;
			port = own ? mail.m_port : m_port;
			ssl = own ? mail.m_ssl : m_ssl;
			user = own ? str(mail.m_user) : m_user;
			password = own ? str(mail.m_password) : m_password;
			auth = own ? user.length() > 0 : m_auth;
			from = own ? str(mail.m_from) : m_from;
			timeout = m_timeout * 1000;
		}
		if (host.length() == 0)
			throw new IOException("no SMTP server configured");
		String[] to = str(mail.m_to).split("[,;\\s\\x7F]+");

		Socket s = ssl == 1 ? SSLSocketFactory.getDefault().createSocket() : new Socket();
		if (s instanceof SSLSocket) {
			SSLParameters p = ((SSLSocket) s).getSSLParameters();
			p.setEndpointIdentificationAlgorithm("HTTPS");
			((SSLSocket) s).setSSLParameters(p);
		}
		try {
			s.connect(new InetSocketAddress(host, port), timeout);
			s.setSoTimeout(timeout);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			OutputStream out = s.getOutputStream();
			reply(in, 220);
			command(in, out, "EHLO " + java.net.InetAddress.getLocalHost().getHostName(), 250);
			if (auth) {
				command(in, out, "AUTH LOGIN", 334);
				command(in, out, b64(user), 334);
				command(in, out, b64(password), 235);
			}
			command(in, out, "MAIL FROM:<" + from + ">", 250);
			StringBuilder rcpt = new StringBuilder();
			for (String a : to) {
				if (a.length() == 0)
					continue;
				command(in, out, "RCPT TO:<" + a + ">", 250);
				rcpt.append(rcpt.length() > 0 ? ", " : "").append(a);
			}
			command(in, out, "DATA", 354);
			String date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date());
			String body = Base64.getMimeEncoder().encodeToString(str(mail.m_body).getBytes(StandardCharsets.UTF_8));
			command(in, out, "From: <" + from + ">\r\nTo: " + rcpt + "\r\nSubject: =?UTF-8?B?" + b64(str(mail.m_subject))
					+ "?=\r\nDate: " + date + "\r\nMIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n"
					+ "Content-Transfer-Encoding: base64\r\n\r\n" + body + "\r\n.", 250);
			out.write("QUIT\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
		} finally {
			s.close();
		}
	}

	private static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	private static void command(BufferedReader in, OutputStream out, String line, int expect) throws IOException {
		out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		reply(in, expect);
	}

	// reads a (multi-line) reply and checks its code
	private static void reply(BufferedReader in, int expect) throws IOException {
		String line;
		do {
			line = in.readLine();
			if (line == null)
				throw new IOException("SMTP connection closed");
		} while (line.length() > 3 && line.charAt(3) == '-');
		if (!line.startsWith(String.valueOf(expect)))
			throw new IOException("SMTP: " + line);
	}
}
