// Stand-in for atenBMC.AtenBMCSensor (ATEN IPMI/BMC library): one SDR sensor, as described.
package atenBMC;

public class AtenBMCSensor
{
	private final String[] m_f; // id, type, status, name, reading

	AtenBMCSensor(String[] fields)
	{
		m_f = fields;
	}

	public String getId()
	{
		return m_f[0];
	}

	public String getSensorType()
	{
		return m_f[1];
	}

	public String getSensorStatus()
	{
		return m_f[2];
	}

	public String getSensorName()
	{
		return m_f[3];
	}

	public String getSensorReading()
	{
		return m_f[4];
	}
}
