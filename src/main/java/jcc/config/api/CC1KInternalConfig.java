package jcc.config.api;

import jcc.auth.Conn_Para;

/* Internal settings (InternalConfig section): the authentication server the
 * manager uses and the loopback port of its internal socket service. */
public class CC1KInternalConfig
{
	public Conn_Para m_AuthSvrConfig = new Conn_Para();
	public String m_szInternalMngrIP = "127.0.0.1";
	public int m_wInternalMngrPort = 0;

	public CC1KInternalConfig()
	{
	}
}
