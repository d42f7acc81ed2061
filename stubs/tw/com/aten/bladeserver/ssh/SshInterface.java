// Stand-in for tw.com.aten.bladeserver.ssh.SshInterface (ATEN blade-server library): SSH link to a chassis; no protocol.
package tw.com.aten.bladeserver.ssh;

import tw.com.aten.bladeserver.ConnectionInfo;
import tw.com.aten.bladeserver.ManagementInterface;

public class SshInterface extends ManagementInterface
{
	public SshInterface(ConnectionInfo info, int timeout)
	{
		super(info);
	}
}
