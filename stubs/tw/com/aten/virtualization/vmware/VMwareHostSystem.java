// Stand-in for tw.com.aten.virtualization.vmware.VMwareHostSystem (ATEN virtualization library): an ESX(i) host,
// from its description: uuid, name, type, state, vms=<uuid>:<AtenPowerState>[:<AtenGuestToolStatus>],...
package tw.com.aten.virtualization.vmware;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import tw.com.aten.StubDevices;
import tw.com.aten.virtualization.AtenGuestToolStatus;
import tw.com.aten.virtualization.AtenHostSystemConnectionState;
import tw.com.aten.virtualization.AtenManagedEntity;
import tw.com.aten.virtualization.AtenPowerState;
import tw.com.aten.virtualization.AtenVirtualMachine;

public class VMwareHostSystem extends AtenManagedEntity
{
	private final VMwareServerType m_type;
	private final AtenHostSystemConnectionState m_state;

	VMwareHostSystem(Properties dev)
	{
		super(dev.getProperty("name", ""), dev.getProperty("uuid", ""), vms(dev));
		m_type = StubDevices.value(VMwareServerType.class, dev.getProperty("type"), VMwareServerType.ESXi);
		m_state = StubDevices.value(AtenHostSystemConnectionState.class, dev.getProperty("state"), AtenHostSystemConnectionState.connected);
	}

	private static List<AtenManagedEntity> vms(Properties dev)
	{
		List<AtenManagedEntity> vms = new ArrayList<AtenManagedEntity>();
		for (String[] v : StubDevices.list(dev, "vms", 3))
			vms.add(new AtenVirtualMachine(v[0], StubDevices.value(AtenPowerState.class, v[1], AtenPowerState.UNKNOWN),
					StubDevices.value(AtenGuestToolStatus.class, v[2], AtenGuestToolStatus.TOOL_NotInstalled)));
		return vms;
	}

	public VMwareServerType getType()
	{
		return m_type;
	}

	public AtenHostSystemConnectionState getConnectionState()
	{
		return m_state;
	}
}
