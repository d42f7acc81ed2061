package jcc.loglib.mail;

// one mail; without its own server the settings of SMTPClient are used
public class MailInformation {
	String m_host;
	int m_port;
	int m_ssl;
	String m_user;
	String m_password;
	String m_from;
	String m_to;	// addresses separated by ',', ';', blanks or 0x7F
	String m_subject;
	String m_body;

	public MailInformation(String to, String subject, String body) {
		m_to = to;
		m_subject = subject;
		m_body = body;
	}

	// server, port, account, SSL (1 on), user name, password, sender, from, to, subject, body
	public MailInformation(String host, int port, String account, int ssl, String user, String password,
			String sender, String from, String to, String subject, String body) {
		this(to, subject, body);
		m_host = host;
		m_port = port;
		m_ssl = ssl;
		m_user = (account != null && account.length() > 0) ? account : user;
		m_password = password;
		m_from = (from != null && from.length() > 0) ? from : sender;
	}
}
