// Stand-in for tw.com.aten.ServiceProConn (ATEN service-processor library, SSH/Telnet):
// answers from the description at the address (uuid, power). Made by reflection from bldvmdef's class name.
package tw.com.aten;

import java.util.Properties;

public class ServiceProConn
{
	private Properties m_dev;

	public void setConn(int accessType, String ip, int port, String user, String password,
			String serviceTag, String chassisId, int timeout, Object option, int flag)
	{
		try
		{
			m_dev = StubDevices.device(ip);
		}
		catch (Exception e)
		{
			System.out.println("ServiceProConn: " + e);
			m_dev = null;
		}
	}

	// null when not connected
	public Object getMngInterface()
	{
		return m_dev;
	}

	public String getUUID()
	{
		return m_dev.getProperty("uuid", "");
	}

	public String powerStatus()
	{
		return m_dev.getProperty("power", "unknown");
	}

	public void close()
	{
		m_dev = null;
	}
}
