// Stand-in for tw.com.aten.hyper.HyperV (ATEN Hyper-V library): a Hyper-V host, from the description at its
// address: uuid, vms=<uuid>:<EnabledState>,... The object list holds the host first, then its VMs.
package tw.com.aten.hyper;

import java.util.ArrayList;
import java.util.Properties;

import tw.com.aten.StubDevices;

public class HyperV
{
	private Properties m_dev;
	private final ArrayList<HyperVObj> m_objs = new ArrayList<HyperVObj>();

	// 0 when connected, -1 when not
	public int setConn(String serviceTag, String ip, String user, String password)
	{
		try
		{
			m_dev = StubDevices.device(ip);
			return 0;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	public void performOp() throws InterruptedException
	{
		m_objs.clear();
		m_objs.add(new HyperVObj(m_dev.getProperty("uuid", ""), 2));
		for (String[] v : StubDevices.list(m_dev, "vms", 2))
			m_objs.add(new HyperVObj(v[0], v[1].length() > 0 ? Integer.parseInt(v[1]) : 0));
	}

	// ends the query helper; the stand-in has none
	public void killme()
	{
	}

	public ArrayList<HyperVObj> getVMObjArray()
	{
		return m_objs;
	}
}
