package jcc.manager;

/**
 * Holds one gateway server's name, addresses, location, role and ports as plain fields; the
 * getters expose only part of them.
 */
public class GatewayServerInfo {

	public String m_Name;
	public String m_despriction;
	public String m_ID;			//网关识别码
	public String m_IP = "127.0.0.1";				//抽象IP地址
	/**
	 * The package-private byte arrays hold raw addresses: 4 bytes for IPv4 and 16 for IPv6.
	 */
	byte[] serverip = new byte[4];
	public String m_address;
	public String m_latitude;
	public String m_longitude;
	public int m_maptype;			//地址定位类型
	public int m_ServerRole;
	public int m_ServerType;
	public int m_priority = 0;
	public int m_httpport;
	public int m_httpsport;
	public int m_proxyport;
	public int m_proxyflag;			//代理标志
	public int m_managerport;
	public int m_deviceport;
	public int m_viewerport;
	public int iptype = 0;
	public String m_IPv4 = "";				//IPv4地址
	byte[] serverip_v4 = new byte[4];
	public String m_IPv6 = "";				//IPv6地址
	byte[] serverip_v6 = new byte[16];
	public byte[] sversion;
	public String szSVersion;				//版本字符串
	/**
	 * GatewayManager hashes these eight bytes as its map key, so two servers with equal bytes
	 * overwrite each other there.
	 */
	byte[] serverid = new byte[8];			//服务器ID值
	
	
	public String getName(){
		return m_Name;
	}
	public String getDescription(){
		return m_despriction;
	}
	public String getServerID(){
		return m_ID;
	}
	public String getServerIP(){
		return m_IP;
	}
	public String getAddress(){
		return m_address;
	}
	public int getHttpsPort(){
		return m_httpsport;
	}
	public int getRole(){
		return m_ServerRole;
	}
	public String getVersion(){
		return szSVersion;
	}
	
}
