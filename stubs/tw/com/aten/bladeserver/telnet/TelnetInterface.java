// Stand-in for tw.com.aten.bladeserver.telnet.TelnetInterface (ATEN blade-server library): Telnet link to a chassis; no protocol.
package tw.com.aten.bladeserver.telnet;

import tw.com.aten.bladeserver.ConnectionInfo;
import tw.com.aten.bladeserver.ManagementInterface;

public class TelnetInterface extends ManagementInterface
{
	public TelnetInterface(ConnectionInfo info, int timeout)
	{
		super(info);
	}
}
