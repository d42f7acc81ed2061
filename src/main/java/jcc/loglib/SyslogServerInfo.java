package jcc.loglib;

import java.util.Locale;

// syslog settings of the local server record
public class SyslogServerInfo {
	private static final Locale[] LANGUAGES = { Locale.ENGLISH, Locale.TRADITIONAL_CHINESE, Locale.SIMPLIFIED_CHINESE, Locale.JAPANESE };
	boolean m_enable;
	String m_ip;
	int m_port;
	Locale m_locale;
	String m_severities;	// severity digits to forward ("123"), empty = all

	// enable 1 on, lang index into LANGUAGES
	public SyslogServerInfo(int enable, String ip, int port, int lang, String msg) {
		m_enable = enable == 1;
		m_ip = ip == null ? "" : ip.trim();
		m_port = port > 0 ? port : 514;
		m_locale = lang >= 0 && lang < LANGUAGES.length ? LANGUAGES[lang] : Locale.ENGLISH;
		m_severities = msg == null ? "" : msg.trim();
	}
}
