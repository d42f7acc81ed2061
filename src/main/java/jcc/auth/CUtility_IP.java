package jcc.auth;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;

/* The IP address of this server in its record */
public class CUtility_IP
{
	/* writes the first IPv4 address of an active network interface (else the loopback one)
	 * into the record of this server */
	public static void initIP()
	{
		Conn_Para conn = AD4Manager.getInstance().m_conn;
		if (conn == null)
			return;
		String ip = "127.0.0.1";
		try {
			search:
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback())
					continue;
				for (InetAddress a : Collections.list(ni.getInetAddresses()))
					if (a instanceof Inet4Address) {
						ip = a.getHostAddress();
						break search;
					}
			}
		} catch (Exception e) {
		}
		Server_info me = new Server_Util(conn).getcurrentServ_0();
		if (me != null && !ip.equals(me.getIP())) {
			AD_Operate ad = new AD_Operate(conn);
			ad.modify(ad.dn("cn=" + me.getID() + ",cn=CCServs"), DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("atenCCServerIP", ip));
		}
	}
}
