// Stand-in for atenBMC.AtenBMCEvent (ATEN IPMI/BMC library): one SEL event, as described.
package atenBMC;

public class AtenBMCEvent
{
	private final String[] m_f; // id, sensor name, sensor type, description, time

	AtenBMCEvent(String[] fields)
	{
		m_f = fields;
	}

	public String getId()
	{
		return m_f[0];
	}

	public String getEventSensorName()
	{
		return m_f[1];
	}

	public String getEventSensorType()
	{
		return m_f[2];
	}

	public String getEventDescription()
	{
		return m_f[3];
	}

	public String getEventTime()
	{
		return m_f[4];
	}
}
