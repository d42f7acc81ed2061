// Stand-in for tw.com.aten.virtualization.vmware.VMwareHypervisor (ATEN virtualization library): an ESX(i) host or
// vCenter at the URL's host, from its description: type, uuid, name, version, ticket, vms (ESX) or hosts=<address>,... (vCenter).
package tw.com.aten.virtualization.vmware;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import tw.com.aten.StubDevices;
import tw.com.aten.virtualization.AtenHypervisor;
import tw.com.aten.virtualization.AtenManagedEntity;

public class VMwareHypervisor extends AtenHypervisor
{
	public void connect(URL url, String user, String password) throws IOException
	{
		m_dev = StubDevices.device(url.getHost());
		List<AtenManagedEntity> hosts = new ArrayList<AtenManagedEntity>();
		if (getType() == VMwareServerType.VIRTUAL_CENTER)
			for (String[] h : StubDevices.list(m_dev, "hosts", 1))
				hosts.add(new VMwareHostSystem(StubDevices.device(h[0])));
		else
			hosts.add(new VMwareHostSystem(m_dev));
		m_root = new AtenManagedEntity(m_dev.getProperty("name", ""), getUuid(), hosts);
	}

	public VMwareServerType getType()
	{
		return StubDevices.value(VMwareServerType.class, m_dev.getProperty("type"), VMwareServerType.ESXi);
	}

	public String getMajorVersion()
	{
		return m_dev.getProperty("version", "");
	}

	// null when the description sets no ticket
	public String acquireCloneTicket() throws IOException
	{
		return m_dev.getProperty("ticket");
	}
}
