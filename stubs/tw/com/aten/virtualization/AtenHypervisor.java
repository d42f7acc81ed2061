// Stand-in for tw.com.aten.virtualization.AtenHypervisor (ATEN virtualization library): a connected hypervisor
// and its inventory tree (built by the subclass from the device description).
package tw.com.aten.virtualization;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public abstract class AtenHypervisor
{
	protected Properties m_dev;
	protected AtenManagedEntity m_root;

	public abstract void connect(URL url, String user, String password) throws IOException;

	public void disconnect()
	{
		m_dev = null;
		m_root = null;
	}

	public String getUuid()
	{
		return m_dev.getProperty("uuid", "");
	}

	public AtenManagedEntity getRootManagedEntity()
	{
		return m_root;
	}

	public AtenVirtualMachine[] getVirtualMachines()
	{
		List<AtenVirtualMachine> vms = new ArrayList<AtenVirtualMachine>();
		for (AtenManagedEntity e : entities(m_root, new ArrayList<AtenManagedEntity>()))
			if (e instanceof AtenVirtualMachine)
				vms.add((AtenVirtualMachine) e);
		return vms.toArray(new AtenVirtualMachine[0]);
	}

	public AtenManagedEntity searchManagedEntityByUuid(String uuid)
	{
		for (AtenManagedEntity e : entities(m_root, new ArrayList<AtenManagedEntity>()))
			if (uuid.equals(e.getUuid()))
				return e;
		return null;
	}

	private static List<AtenManagedEntity> entities(AtenManagedEntity e, List<AtenManagedEntity> out)
	{
		out.add(e);
		for (AtenManagedEntity c : e.getChildren())
			entities(c, out);
		return out;
	}
}
