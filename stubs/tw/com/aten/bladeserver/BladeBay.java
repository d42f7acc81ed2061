// Stand-in for tw.com.aten.bladeserver.BladeBay (ATEN blade-server library): one bay of a chassis, as described.
package tw.com.aten.bladeserver;

public class BladeBay
{
	private final int m_index;
	private final boolean m_present;
	private final PowerStatus m_status;
	private final String m_uuid;

	BladeBay(int index, boolean present, PowerStatus status, String uuid)
	{
		m_index = index;
		m_present = present;
		m_status = status;
		m_uuid = uuid;
	}

	public int getBayIndex()
	{
		return m_index;
	}

	public boolean isPresent()
	{
		return m_present;
	}

	public PowerStatus getstatus()
	{
		return m_status;
	}

	public String getBladeUuid()
	{
		return m_uuid;
	}
}
