package jcc.config.api;

/* Listening ports of the manager (ServerConfig section). */
public class CC1KServerConfig
{
	public int m_wPort4Device = 9000;
	public int m_wPort4Admin = 9001;
	public int m_wPort4Proxy = 9002;
	public int m_wPort4Viewer = 9003;
	public int m_wPort4Proxy_flag = 0;

	public CC1KServerConfig()
	{
	}
}
