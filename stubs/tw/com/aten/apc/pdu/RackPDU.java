// Stand-in for tw.com.aten.apc.pdu.RackPDU (ATEN APC library): an APC rack PDU, from the description at its
// address: id, mac, type, outlets=<type>:<id>:<on|off|unknown>,...  Power operations succeed when the PDU is described.
package tw.com.aten.apc.pdu;

import java.util.Properties;

import tw.com.aten.StubDevices;
import tw.com.aten.apc.common.APCDeviceInfo;

public class RackPDU
{
	private final String m_ip;

	public RackPDU(String ip, int port, int connectionType, int timeout, String user, String password,
			String userField, String passwordField)
	{
		m_ip = ip;
	}

	public APCDeviceInfo getAPCPDU()
	{
		try
		{
			Properties d = StubDevices.device(m_ip);
			APCDeviceInfo pdu = new APCDeviceInfo(d.getProperty("type", ""), d.getProperty("id", ""), d.getProperty("mac", ""), 1);
			for (String[] o : StubDevices.list(d, "outlets", 3))
				pdu.getChild().add(new APCDeviceInfo(o[0], o[1], "",
						o[2].equalsIgnoreCase("on") ? 1 : o[2].equalsIgnoreCase("off") ? -1 : 0));
			return pdu;
		}
		catch (Exception e)
		{
			return new APCDeviceInfo("", "", "", -1);
		}
	}

	// null on failure
	public Object PowerOperation(String command, String target)
	{
		return DelayPowerOperation(command, target, 0);
	}

	// null on failure
	public Object DelayPowerOperation(String command, String target, int delay)
	{
		try
		{
			StubDevices.device(m_ip);
			return command + target;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
