// Stand-in for tw.com.aten.bladeserver.ManagementInterface (ATEN blade-server library): the link to a chassis.
package tw.com.aten.bladeserver;

public abstract class ManagementInterface
{
	final ConnectionInfo m_info;

	protected ManagementInterface(ConnectionInfo info)
	{
		m_info = info;
	}
}
