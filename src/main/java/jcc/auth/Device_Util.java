package jcc.auth;

import java.util.HashMap;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/* Device records (cn=Devices) on the CC Authentication Server */
public class Device_Util
{
	private AD_Operate m_ad;

	public Device_Util(Conn_Para conn)
	{
		m_ad = new AD_Operate(conn);
	}

	/* the entry of a device given by its RDN ("cn=<ID>"), null when it is not there */
	public Attributes getAdevinfo_0(String rdn)
	{
		return m_ad.read(m_ad.dn(rdn + ",cn=Devices"));
	}

	/* the power outlets that belong to a target (device ID tar, all targets when null): outlet ID -> target ID */
	public HashMap<String, String> GetAllIDS_inTar(Object tar)
	{
		HashMap<String, String> ids = new HashMap<String, String>();
		String filter = (tar == null) ? "(atenCCPNoptIDs=*)" : "(&(atenCCPNoptIDs=*)(cn=" + tar + "))";
		Vector<Attributes> v = m_ad.search("cn=Devices", filter, true);
		if (v == null)
			return ids;
		for (Attributes a : v) {
			try {
				NamingEnumeration<?> ne = a.get("atenCCPNoptIDs").getAll();
				while (ne.hasMore())
					ids.put(String.valueOf(ne.next()), AD_Operate.get(a, "cn", ""));
			} catch (NamingException e) {
			}
		}
		return ids;
	}
}
