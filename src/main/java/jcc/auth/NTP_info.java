package jcc.auth;

/* NTP settings of this server */
public class NTP_info
{
	private Server_info m_serv;

	NTP_info(Server_info serv)
	{
		m_serv = serv;
	}

	public boolean getNTPenable()
	{
		return m_serv.num("atenCCNTPEnable") != 0;
	}

	public String getNTPeffectIP1()
	{
		return m_serv.get("atenCCNTPIP1");
	}

	public String getNTPeffectIP2()
	{
		return m_serv.get("atenCCNTPIP2");
	}

	/* days between two time adjustments */
	public int getNTPdays()
	{
		int days = m_serv.num("atenCCNTPDays");
		return (days > 0) ? days : 1;
	}
}
