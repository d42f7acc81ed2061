package jcc.auth;

/* Where the CC authentication server (the embedded LDAP server) is reached:
 * host, LDAP port and the base DN the CC2000 tree hangs under. */
public class Conn_Para
{
	public static final String DEFAULT_BASEDN = "dc=apc,dc=com";

	private String m_IP = "127.0.0.1";
	private String m_Port = "10389";
	private String m_BaseDN = DEFAULT_BASEDN;

	public Conn_Para()
	{
	}

	public Conn_Para(String ip, String port)
	{
		m_IP = ip;
		m_Port = port;
	}

	public void copy(Conn_Para para)
	{
		m_IP = para.m_IP;
		m_Port = para.m_Port;
		m_BaseDN = para.m_BaseDN;
	}

	public void setIP(String ip)
	{
		m_IP = ip;
	}

	public String getIP()
	{
		return m_IP;
	}

	public String getPort()
	{
		return m_Port;
	}

	public String getBaseDN()
	{
		return m_BaseDN;
	}
}
