package jcc.config.api;

/* System settings (SystemConfig section): the web server ports. */
public class CC1KSystemCfg
{
	public static class CC1KTomcatCfg
	{
		public String m_HttpPort = "80";
		public String m_HttpsPort = "443";
	}

	public CC1KTomcatCfg m_TomcatCfg = new CC1KTomcatCfg();

	public CC1KSystemCfg()
	{
	}
}
