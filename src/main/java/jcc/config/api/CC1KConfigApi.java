package jcc.config.api;

import java.io.File;

import jcc.auth.Conn_Para;

/* The KVM Access settings, kept in the Java system Preferences tree /apc/kvmaccess
 * (the same store the installer and commUtil.restoreUtil/logwriter use).
 * Getters never return null: what is not stored yet comes back as the default. */
public class CC1KConfigApi
{
	static final String DEFAULT_VERSION = "2.2.211";

	private static final String SERVER = "ServerConfig";
	private static final String TOMCAT = "SystemConfig/Tomcat";
	private static final String INTERNAL = "InternalConfig";

	private static CC1KConfig cfg(String section, String key)
	{
		return new CC1KConfig(section, key);
	}

	// the installer recorded the installation folder, which restoreUtil reads from the store
	static
	{
		if (cfg("", "InstallDir").getCfg(null) == null)
			cfg("", "InstallDir").setCfg(GetInstallDir());
	}

	/* the installation folder: the parent of the Runable folder the services run in */
	public static String GetInstallDir()
	{
		String dir = new File(System.getProperty("user.dir")).getAbsoluteFile().getParent();
		return cfg("", "InstallDir").getCfg(dir == null ? "." : dir);
	}

	public static String GetVersion()
	{
		return cfg("", "Version").getCfg(DEFAULT_VERSION);
	}

	public static String GetUpdates()
	{
		return cfg("", "Updates").getCfg("None");
	}

	/* install time in ms written by the installer, "" when unknown */
	public static String GetInstallTime()
	{
		return cfg("", "InstallTime").getCfg("");
	}

	public static CC1KServerConfig GetServersConfig()
	{
		CC1KServerConfig c = new CC1KServerConfig();
		c.m_wPort4Admin = cfg(SERVER, "Port for Admin").getCfg(c.m_wPort4Admin);
		c.m_wPort4Device = cfg(SERVER, "Port for Device").getCfg(c.m_wPort4Device);
		c.m_wPort4Viewer = cfg(SERVER, "Port for Viewer").getCfg(c.m_wPort4Viewer);
		c.m_wPort4Proxy = cfg(SERVER, "Port for Proxy").getCfg(c.m_wPort4Proxy);
		c.m_wPort4Proxy_flag = cfg(SERVER, "Proxy Flag").getCfg(c.m_wPort4Proxy_flag);
		return c;
	}

	public static void SetServersConfig(CC1KServerConfig c)
	{
		cfg(SERVER, "Port for Admin").setCfg(String.valueOf(c.m_wPort4Admin));
		cfg(SERVER, "Port for Device").setCfg(String.valueOf(c.m_wPort4Device));
		cfg(SERVER, "Port for Viewer").setCfg(String.valueOf(c.m_wPort4Viewer));
		cfg(SERVER, "Port for Proxy").setCfg(String.valueOf(c.m_wPort4Proxy));
		cfg(SERVER, "Proxy Flag").setCfg(String.valueOf(c.m_wPort4Proxy_flag));
	}

	public static CC1KSystemCfg GetCC1KSystemCfg()
	{
		CC1KSystemCfg c = new CC1KSystemCfg();
		c.m_TomcatCfg.m_HttpPort = cfg(TOMCAT, "HTTP Port").getCfg(c.m_TomcatCfg.m_HttpPort);
		c.m_TomcatCfg.m_HttpsPort = cfg(TOMCAT, "HTTPS Port").getCfg(c.m_TomcatCfg.m_HttpsPort);
		return c;
	}

	public static void SetCC1KSystemCfg(CC1KSystemCfg c)
	{
		cfg(TOMCAT, "HTTP Port").setCfg(c.m_TomcatCfg.m_HttpPort);
		cfg(TOMCAT, "HTTPS Port").setCfg(c.m_TomcatCfg.m_HttpsPort);
	}

	public static CC1KInternalConfig GetInternalConfig()
	{
		CC1KInternalConfig c = new CC1KInternalConfig();
		Conn_Para auth = c.m_AuthSvrConfig;
		c.m_AuthSvrConfig = new Conn_Para(cfg(INTERNAL, "Auth Server IP").getCfg(auth.getIP()),
				cfg(INTERNAL, "Auth Server Port").getCfg(auth.getPort()));
		c.m_szInternalMngrIP = cfg(INTERNAL, "Internal Manager IP").getCfg(c.m_szInternalMngrIP);
		c.m_wInternalMngrPort = cfg(INTERNAL, "Internal Manager Port").getCfg(c.m_wInternalMngrPort);
		return c;
	}

	public static void SetInternalConfig(CC1KInternalConfig c)
	{
		cfg(INTERNAL, "Auth Server IP").setCfg(c.m_AuthSvrConfig.getIP());
		cfg(INTERNAL, "Auth Server Port").setCfg(c.m_AuthSvrConfig.getPort());
		cfg(INTERNAL, "Internal Manager IP").setCfg(c.m_szInternalMngrIP);
		cfg(INTERNAL, "Internal Manager Port").setCfg(String.valueOf(c.m_wInternalMngrPort));
	}
}
