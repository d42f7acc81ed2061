package jcc.auth;

/* The web side's state of one device node (a device, a port, a generic device or one of its ports),
 * as kept by jcc.webapp.admin.common.devStatusMgr. */
public class Device_Status
{
	private final String m_ID;
	private final int m_CCType;
	private final String m_DynMAC;
	private final int m_Status;

	public Device_Status(String id, int ccType, String dynMAC, int status)
	{
		m_ID = id;
		m_CCType = ccType;
		m_DynMAC = dynMAC;
		m_Status = status;
	}

	public String getID()
	{
		return m_ID;
	}

	public int getCCType()
	{
		return m_CCType;
	}

	/* MAC (12 hex digits) of the device the node is reported by now */
	public String getDynMAC()
	{
		return m_DynMAC;
	}

	/* bit 0x01 online, bit 0x80 port locked */
	public int getStatus()
	{
		return m_Status;
	}
}
