// Stand-in for tw.com.aten.apc.kvm.APCKVM (ATEN APC library): an APC KVM switch, from the description at its
// address: id, mac, type, ports=<type>:<id>:<port>:<on|off>[:<1 = power control enabled>],...
package tw.com.aten.apc.kvm;

import java.util.Properties;

import tw.com.aten.StubDevices;

public class APCKVM
{
	private final String m_ip;

	public APCKVM(String ip, int model, int port, int timeout, String user, String password)
	{
		m_ip = ip;
	}

	public KVMDeviceInfo getAPCKVM()
	{
		try
		{
			Properties d = StubDevices.device(m_ip);
			KVMDeviceInfo kvm = new KVMDeviceInfo(d.getProperty("type", ""), d.getProperty("id", ""), d.getProperty("mac", ""), 0, 1, false);
			for (String[] p : StubDevices.list(d, "ports", 5))
				kvm.getChild().add(new KVMDeviceInfo(p[0], p[1], "", Integer.parseInt(p[2]),
						p[3].equalsIgnoreCase("off") ? -1 : 1, p[4].equals("1")));
			return kvm;
		}
		catch (Exception e)
		{
			return new KVMDeviceInfo("", "", "", 0, -1, false);
		}
	}
}
