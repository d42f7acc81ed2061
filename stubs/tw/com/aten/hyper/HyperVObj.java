// Stand-in for tw.com.aten.hyper.HyperVObj (ATEN Hyper-V library): the host or one VM with its WMI EnabledState.
package tw.com.aten.hyper;

public class HyperVObj
{
	private final String m_uuid;
	private final int m_EnableState;

	HyperVObj(String uuid, int enableState)
	{
		m_uuid = uuid;
		m_EnableState = enableState;
	}

	public String getM_uuid()
	{
		return m_uuid;
	}

	public int getM_EnableState()
	{
		return m_EnableState;
	}
}
