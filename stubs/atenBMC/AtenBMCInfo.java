// Stand-in for atenBMC.AtenBMCInfo (ATEN IPMI/BMC library): basic facts of a BMC, as described.
package atenBMC;

public class AtenBMCInfo
{
	private final String m_ip, m_mac, m_ipmiVer, m_sensors, m_events;

	AtenBMCInfo(String ip, String mac, String ipmiVer, int sensors, int events)
	{
		m_ip = ip;
		m_mac = mac;
		m_ipmiVer = ipmiVer;
		m_sensors = Integer.toString(sensors);
		m_events = Integer.toString(events);
	}

	public String getBMCIp()
	{
		return m_ip;
	}

	public String getBMCMac()
	{
		return m_mac;
	}

	public String getBMCIPMIVer()
	{
		return m_ipmiVer;
	}

	public String getBMCNumberOfSensor()
	{
		return m_sensors;
	}

	public String getBMCNumberOfEvent()
	{
		return m_events;
	}
}
