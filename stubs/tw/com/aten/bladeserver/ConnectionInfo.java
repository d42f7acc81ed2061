// Stand-in for tw.com.aten.bladeserver.ConnectionInfo (ATEN blade-server library): where a chassis is reached.
package tw.com.aten.bladeserver;

public class ConnectionInfo
{
	final String m_host;

	public ConnectionInfo(String host, int port, String user, String password)
	{
		m_host = host;
	}

	public ConnectionInfo(String host, int port, String user, String password, String serviceTag, String chassisId)
	{
		this(host, port, user, password);
	}
}
