package jcc.auth;

import java.util.Vector;

import javax.naming.directory.Attributes;

/* Server records on the CC Authentication Server */
public class Server_Util
{
	private AD_Operate m_ad;

	public Server_Util(Conn_Para conn)
	{
		m_ad = new AD_Operate(conn);
	}

	/* the record of this server (type 0), null when it can not be read */
	public Server_info getcurrentServ_0()
	{
		Vector<Attributes> v = m_ad.search("cn=CCServs", "(&(objectClass=atenCCServerClass)(atenCCServerType=0))", false);
		return (v == null || v.isEmpty()) ? null : new Server_info(v.get(0));
	}
}
