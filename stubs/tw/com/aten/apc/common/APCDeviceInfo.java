// Stand-in for tw.com.aten.apc.common.APCDeviceInfo (ATEN APC library): a PDU or one of its outlets.
// Status: device 1 reached / -1 not reached; outlet 1 on, -1 off, 0 unknown.
package tw.com.aten.apc.common;

import java.util.Vector;

public class APCDeviceInfo
{
	private final String m_type;
	private final String m_id;
	private final String m_mac;
	private final int m_status;
	private final Vector<APCDeviceInfo> m_child = new Vector<APCDeviceInfo>();

	public APCDeviceInfo(String type, String id, String mac, int status)
	{
		m_type = type;
		m_id = id;
		m_mac = mac;
		m_status = status;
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

	public int getStatus()
	{
		return m_status;
	}

	public Vector<APCDeviceInfo> getChild()
	{
		return m_child;
	}
}
