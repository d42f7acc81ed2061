package jcc.auth;

import javax.naming.directory.Attributes;

/* One CC server (cn=<ID>,cn=CCServs): type 0 this server, 1 another one;
 * role 0 master, 1 slave, 2 substitute master. */
public class Server_info extends ADrecord
{
	public class Mappara
	{
		public int get_method()
		{
			return num("atenCCMapMethod");
		}

		public String get_address()
		{
			return get("atenCCMapAddress");
		}

		public String get_longitude()
		{
			return get("atenCCMapLongitude");
		}

		public String get_latitude()
		{
			return get("atenCCMapLatitude");
		}
	}

	public Server_info(String id)
	{
		super(null);
		set("cn", id);
		set("atenCCServerID", id);
	}

	Server_info(Attributes attrs)
	{
		super(attrs);
	}

	public String getID() { return get("atenCCServerID"); }
	public String getName() { return get("name"); }
	public String getDesp() { return get("description"); }
	public String getIP() { return get("atenCCServerIP"); }
	public int getType() { return num("atenCCServerType"); }
	public int getRole() { return num("atenCCServerRole"); }
	public int getPriority() { return num("atenCCServerPriority"); }
	public int getHttpPort() { return num("atenCCHttpPort"); }
	public int getHttpsPort() { return num("atenCCHttpsPort"); }
	public int getManagePort() { return num("atenCCManagePort"); }
	public int getDevicePort() { return num("atenCCDevicePort"); }
	public int getViewerPort() { return num("atenCCViewerPort"); }
	public int getProxyPort() { return num("atenCCProxyPort"); }
	public int getProxyPort_flag() { return num("atenCCProxyPortFlag"); }
	public Mappara getMappara() { return new Mappara(); }
	public String getSMTPIP() { return get("atenCCSMTPIP"); }
	public int getSMTPPort() { return num("atenCCSMTPPort"); }
	public String getSMTPacc() { return get("atenCCSMTPacc"); }
	public String getSMTPpsw() { return get("atenCCSMTPpsw"); }
	public int getSMTPssl() { return num("atenCCSMTPssl"); }
	public String getSMTPfrom() { return get("atenCCSMTPfrom"); }
	public int getSyslogEnable() { return num("atenCCSyslogEnable"); }
	public String getSyslogIP() { return get("atenCCSyslogIP"); }
	public int getSyslogPort() { return num("atenCCSyslogPort"); }
	public int getSyslogLang() { return num("atenCCSyslogLang"); }
	public String getSyslogmsg() { return get("atenCCSyslogmsg"); }

	/* OOB (dial-up) settings, null when there are none */
	public String getOOBout()
	{
		return AD_Operate.get(m_attrs, "atenCCOOBout", null);
	}

	public void setName(String name) { set("name", name); }
	public void setDesp(String desp) { set("description", desp); }
	public void setIP(String ip) { set("atenCCServerIP", ip); }
	public void setType(int type) { set("atenCCServerType", type); }
	public void setPriority(int priority) { set("atenCCServerPriority", priority); }
	public void setHttpsPort(int port) { set("atenCCHttpsPort", port); }
	public void setManagerPort(int port) { set("atenCCManagePort", port); }
	public void setProxyPort(int port) { set("atenCCProxyPort", port); }
	public void setProxyPort_flag(int flag) { set("atenCCProxyPortFlag", flag); }

	/* 1 when the role changed, else 0 */
	public int setRole(int role)
	{
		int changed = (m_attrs.get("atenCCServerRole") != null && getRole() == role) ? 0 : 1;
		set("atenCCServerRole", role);
		return changed;
	}

	public void setMappara(int method, String address, String longitude, String latitude)
	{
		set("atenCCMapMethod", method);
		set("atenCCMapAddress", address);
		set("atenCCMapLongitude", longitude);
		set("atenCCMapLatitude", latitude);
	}
}
