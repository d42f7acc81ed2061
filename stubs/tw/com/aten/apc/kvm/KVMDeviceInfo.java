// Stand-in for tw.com.aten.apc.kvm.KVMDeviceInfo (ATEN APC library): an APC KVM switch or one of its ports.
// Status: switch 1 reached / -1 not reached; port 1 on, -1 off.
package tw.com.aten.apc.kvm;

import java.util.Vector;

public class KVMDeviceInfo
{
	private final String m_type;
	private final String m_id;
	private final String m_mac;
	private final int m_port;
	private final int m_status;
	private final boolean m_enablePower;
	private final Vector<KVMDeviceInfo> m_child = new Vector<KVMDeviceInfo>();

	KVMDeviceInfo(String type, String id, String mac, int port, int status, boolean enablePower)
	{
		m_type = type;
		m_id = id;
		m_mac = mac;
		m_port = port;
		m_status = status;
		m_enablePower = enablePower;
	}

	public String getType()
	{
		return m_type;
	}

	public String getID()
	{
		return m_id;
	}

	public String getMac()
	{
		return m_mac;
	}

	public int getPort()
	{
		return m_port;
	}

	public int getStatus()
	{
		return m_status;
	}

	public boolean getEnablePower()
	{
		return m_enablePower;
	}

	public Vector<KVMDeviceInfo> getChild()
	{
		return m_child;
	}
}
