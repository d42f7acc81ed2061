// Stand-in for atenBMC.AtenBMC (ATEN IPMI/BMC library): a BMC over IPMI, answering from the description at its
// address: mac, ipmi, power=on|off, sensors=<id>:<type>:<status>:<name>:<reading>,..., events=<id>:<sensor name>:<sensor type>:<description>:<time>,...
package atenBMC;

import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import javax.naming.AuthenticationException;

import tw.com.aten.StubDevices;

public class AtenBMC
{
	private String m_ip;

	public void setBmcLogin(String ip, int port, String user, String password, int timeout, int retry)
	{
		m_ip = ip;
	}

	private Properties bmc() throws IOException
	{
		return StubDevices.device(m_ip);
	}

	public AtenBMCInfo getBmcInfo() throws AtenBMCCmdException, IOException, AuthenticationException
	{
		Properties d = bmc();
		return new AtenBMCInfo(m_ip, d.getProperty("mac", ""), d.getProperty("ipmi", "2.0"),
				StubDevices.list(d, "sensors", 5).size(), StubDevices.list(d, "events", 5).size());
	}

	// completion code 0, then the IPMI chassis status byte (bit 0: power on)
	public byte[] getChassisStatus() throws AtenBMCCmdException, IOException, AuthenticationException
	{
		return new byte[] { 0, (byte) ("on".equalsIgnoreCase(bmc().getProperty("power")) ? 1 : 0) };
	}

	public Vector<AtenBMCSensor> getBmcSensor() throws AtenBMCCmdException, IOException, AuthenticationException
	{
		Vector<AtenBMCSensor> v = new Vector<AtenBMCSensor>();
		for (String[] f : StubDevices.list(bmc(), "sensors", 5))
			v.add(new AtenBMCSensor(f));
		return v;
	}

	public Vector<AtenBMCEvent> getBmcEvent() throws AtenBMCCmdException, IOException, AuthenticationException
	{
		Vector<AtenBMCEvent> v = new Vector<AtenBMCEvent>();
		for (String[] f : StubDevices.list(bmc(), "events", 5))
			v.add(new AtenBMCEvent(f));
		return v;
	}

	// completion code: 0 done, -1 BMC not reached
	public int setChassisPowerOn()
	{
		return command();
	}

	public int setChassisPowerOff()
	{
		return command();
	}

	public int setChassisPowerReset()
	{
		return command();
	}

	private int command()
	{
		try
		{
			bmc();
			return 0;
		}
		catch (IOException e)
		{
			return -1;
		}
	}
}
