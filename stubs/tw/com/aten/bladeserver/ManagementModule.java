// Stand-in for tw.com.aten.bladeserver.ManagementModule (ATEN blade-server library): a chassis management module,
// answering from the description at the interface's address: uuid, power, bays=<index>:<PowerStatus|EMPTY>[:<blade uuid>],...
package tw.com.aten.bladeserver;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import tw.com.aten.StubDevices;

public abstract class ManagementModule
{
	private final ManagementInterface m_mi;
	private Properties m_dev;

	protected ManagementModule(ManagementInterface mi)
	{
		m_mi = mi;
	}

	public void connect() throws InsufficientPrivilegeException, IOException
	{
		if (m_mi == null)
			throw new ConnectException("no management interface");
		m_dev = StubDevices.device(m_mi.m_info.m_host);
	}

	public void disconnect()
	{
		m_dev = null;
	}

	public String getChassisUuid()
	{
		return m_dev.getProperty("uuid", "");
	}

	public PowerStatus getChassisStatus()
	{
		return StubDevices.value(PowerStatus.class, m_dev.getProperty("power"), PowerStatus.UNKNOWN);
	}

	public List<BladeBay> getBladeBays()
	{
		List<BladeBay> bays = new ArrayList<BladeBay>();
		for (String[] b : StubDevices.list(m_dev, "bays", 3))
			bays.add(new BladeBay(Integer.parseInt(b[0]), !b[1].equalsIgnoreCase("EMPTY"),
					StubDevices.value(PowerStatus.class, b[1], PowerStatus.UNKNOWN), b[2]));
		return bays;
	}
}
