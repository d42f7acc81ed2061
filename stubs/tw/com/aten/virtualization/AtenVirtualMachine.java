// Stand-in for tw.com.aten.virtualization.AtenVirtualMachine (ATEN virtualization library): a VM, as described.
package tw.com.aten.virtualization;

import java.util.ArrayList;

public class AtenVirtualMachine extends AtenManagedEntity
{
	private final AtenPowerState m_power;
	private final AtenGuestToolStatus m_tools;

	public AtenVirtualMachine(String uuid, AtenPowerState power, AtenGuestToolStatus tools)
	{
		super(uuid, uuid, new ArrayList<AtenManagedEntity>());
		m_power = power;
		m_tools = tools;
	}

	public AtenPowerState getPowerState()
	{
		return m_power;
	}

	public AtenGuestToolStatus getGuestToolState()
	{
		return m_tools;
	}
}
