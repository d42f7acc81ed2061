/*
 * Holds one exchange server's identity, addresses, ports, map data and socket, plus two uid-keyed
 * session tables: sessions logged in through that server and pre-session backups. Four copy
 * methods fill the record from another record or a Server_info row, each covering a different set
 * of fields. Session methods share the instance lock, so the lookups nested inside the add methods
 * reenter it. Device removal walks every active session and matches devices by hashed MAC.
 */
package jcc.manager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import jcc.auth.Server_info;

public class ExchangeServerInfo
{
	public String m_ID;

	public String m_Name;
	public String m_IP = "127.0.0.1"; 
	/**
	 * Address bytes for m_IP, set by the copy and update methods; they keep their old value when
	 * resolution fails.
	 */
	byte[] serverip = new byte[4];
	public String m_SMTPserverIP;
	public String m_trapIP;
	public String m_despriction;
	public String m_address;
	public String m_latitude;
	public String m_longitude;
	public int m_maptype;
	public byte[] m_cert;
	
	public int m_ServerRole;
	public int m_ServerType;
	public int m_priority;
	public int m_httpport;
	public int m_httpsport;
	public int m_proxyport;
	public int m_proxyflag;
	public int m_managerport;
	public int m_deviceport;
	public int m_viewerport;
	public int m_push;
	public int m_pull;
	
	//ipv6
	public int iptype = 0;
	public String m_IPv4 = "";
	byte[] serverip_v4 = new byte[4];
	public String m_IPv6 = "";
	byte[] serverip_v6 = new byte[16];
	
	//sversion
	public byte[] sversion;
	public String szSVersion;
	
	/**
	 * Bytes of m_ID in the platform default charset, rebuilt whenever m_ID is copied.
	 */
	byte[] serverid = new byte[8];
	
	/**
	 * Set only by updateServerInformation; getServerIP hides m_IP unless this value is positive.
	 */
	int serverstatus;

	SocketUser user;
	
	public LinkedList ll = new LinkedList();

	public ExchangeServerInfo()
	{

	}

	/**
	 * Copies every field except serverstatus, the socket and the sessions. Byte arrays are cloned
	 * through copyBytes, so later changes to si's arrays do not show here. si.m_ID must be
	 * non-null because serverid is built from it.
	 */
	void copyServerInformation(ExchangeServerInfo si){
		m_Name = si.m_Name;
		m_ServerRole = si.m_ServerRole;
		m_ServerType = si.m_ServerType;
		m_priority = si.m_priority;
		m_ID = si.m_ID;
		serverid = copyBytes(m_ID.getBytes());
		
		m_IP = si.m_IP;
		serverip = copyBytes(si.serverip);
		
		//ipv6
		m_IPv4 = si.m_IPv4;
		serverip_v4 = copyBytes(si.serverip_v4);
		m_IPv6 = si.m_IPv6;
		serverip_v6 = copyBytes(si.serverip_v6);
		iptype = si.iptype;
		
		m_managerport = si.m_managerport;
		m_httpport = si.m_httpport;
		
		m_httpsport = si.m_httpsport;
		m_proxyport = si.m_proxyport;
		m_deviceport = si.m_deviceport;
		m_viewerport = si.m_viewerport;
		m_SMTPserverIP = si.m_SMTPserverIP;
		m_trapIP = si.m_trapIP;
		m_despriction = si.m_despriction;
		m_address = si.m_address;
		
		m_latitude = si.m_latitude;
		m_longitude = si.m_longitude;
		m_maptype = si.m_maptype;
		m_proxyflag = si.m_proxyflag;
		m_cert = copyBytes(si.m_cert);

	}
	
	/**
	 * A null IP becomes "", which InetAddress resolves to loopback; on a lookup failure the error
	 * is printed and serverip keeps its old bytes. The SMTP, trap, certificate and IPv6 fields
	 * stay as they were. getMappara() must be non-null.
	 */
	void copyDBServerInfo(Server_info si){
		m_Name = si.getName();
		m_ServerRole = si.getRole();
		m_ServerType = si.getType();
		m_priority = si.getPriority();
		m_ID = si.getID();
		serverid = copyBytes(m_ID.getBytes());
		
		m_IP = si.getIP();
		if(m_IP==null){
			m_IP = "";
		}
		
		try {
			serverip = InetAddress.getByName(m_IP).getAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		m_managerport = si.getManagePort();
		m_httpport = si.getHttpPort();
		m_httpsport = si.getHttpsPort();
		m_proxyport = si.getProxyPort();
		m_deviceport = si.getDevicePort();
		m_viewerport = si.getViewerPort();
		m_despriction = si.getDesp();
		m_address = si.getMappara().get_address();
		
		m_latitude = si.getMappara().get_latitude();
		m_longitude = si.getMappara().get_longitude();
		m_maptype = si.getMappara().get_method();
		m_proxyflag = si.getProxyPort_flag();
	}
	
	/**
	 * Sets only the SMTP, trap and certificate fields, which copyDBServerInfo leaves alone.
	 */
	void copyStaticServerInfo(ExchangeServerInfo si){
		m_SMTPserverIP = si.m_SMTPserverIP;
		m_trapIP = si.m_trapIP;
		m_cert = copyBytes(si.m_cert);
	}
	
	/**
	 * Unlike the copy methods, this also takes serverstatus. The device and viewer ports, SMTP,
	 * trap and certificate keep their values.
	 */
	void updateServerInformation(ExchangeServerInfo si){
		m_Name = si.m_Name;
		m_despriction = si.m_despriction;
		m_address = si.m_address;
		
		m_latitude = si.m_latitude;
		m_longitude = si.m_longitude;
		m_maptype = si.m_maptype;
		
		m_ServerRole = si.m_ServerRole;
		m_ServerType = si.m_ServerType;
		serverstatus = si.serverstatus;
		m_ID = si.m_ID;
		serverid = copyBytes(m_ID.getBytes());
		
		m_IP = si.m_IP;
		if(m_IP==null){
			m_IP = "";
		}
		m_IPv4 = si.m_IPv4;
		if(m_IPv4==null){
			m_IPv4 = "";
		}
		m_IPv6 = si.m_IPv6;
		if(m_IPv6==null){
			m_IPv6 = "";
		}
		
		// All three lookups share one try, so a failure on m_IP also leaves the v4 and v6 bytes
		// unchanged.
		try {
			serverip = InetAddress.getByName(m_IP).getAddress();
			serverip_v4 = InetAddress.getByName(m_IPv4).getAddress();
			serverip_v6 = InetAddress.getByName(m_IPv6).getAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		iptype = si.iptype;
		m_priority = si.m_priority;
		
		m_httpport = si.m_httpport;
		m_httpsport = si.m_httpsport;
		m_managerport = si.m_managerport;
		m_proxyport = si.m_proxyport;
		m_proxyflag = si.m_proxyflag;
	}
	
	byte[] copyBytes(byte[] bs){
		if(bs==null){
			return null;
		}
		byte[] nbs = new byte[bs.length];
		System.arraycopy(bs, 0, nbs, 0, bs.length);
		return nbs;
	}
	
	int[] copyInts(int[] ints){
		if(ints==null){
			return null;
		}
		int[] nints = new int[ints.length];
		System.arraycopy(ints, 0, nints, 0, ints.length);
		return nints;
	}
	
	void setSocketUser(SocketUser user)
	{
		this.user = user;
	}
	
	SocketUser getSocketUser()
	{
		return this.user;
	}
	
	/**
	 * Like remove and disconnect, this clears only logged-in sessions; pre-sessions are kept.
	 */
	synchronized void close()
	{
		sessionmap.clear();
	}
	
	synchronized void remove(){
		sessionmap.clear();
	}
	
	synchronized void disconnect(){
		sessionmap.clear();
	}

	/**
	 * Insertion-ordered, so getActiveSessions lists sessions in the order they were added.
	 */
	private Map sessionmap = new LinkedHashMap();
	private Session superadmin = null;
	
	/**
	 * A uid already present gets -1, and the existing session stays. Otherwise the method resolves
	 * the IPv6 strings and formats the IPv4 bytes; a failure there is only printed, and the
	 * session is still stored with any unset fields left as they were.
	 */
	synchronized int addSession(Session ss){
		int uid;
		Integer id;
		uid = ss.uid;
		if(getSession(id = new Integer(uid))!=null){
			DebugCenter.putDebug("Warning! Remote session login again before logout "+ss.toString()+", UID="+ss.uid, 3);
			return -1;
		}else{
			try{
				ss.sip_v6 = InetAddress.getByName(ss.szServerIPv6).getAddress();
				ss.uip_v6 = InetAddress.getByName(ss.szUserIPv6).getAddress();
				ss.szServerIP = MyUtils.getIPString(ss.sip);
				ss.szUserIP = MyUtils.getIPString(ss.uip);
			}catch(Exception e){
				e.printStackTrace();
			}

			ss.setUID(id);
			sessionmap.put(id, ss);
		}
		DebugCenter.putDebug("Remote session login "+ss.toString()+", UID="+ss.uid, 3);

		return 0;
	}
	
	synchronized void removeSession(int uid){
		Integer id = new Integer(uid);
		Session ss = (Session)sessionmap.get(id);

		// Clears superadmin when it is the removed session; an unknown uid otherwise changes
		// nothing.
		if(superadmin==ss){
			superadmin = null;
		}
		if(ss!=null){
			sessionmap.remove(id);
		}
	}
	
	synchronized Session getSession(int uid){
		Session ss = (Session)sessionmap.get(new Integer(uid));
		return ss;
	}
	
	/**
	 * Returns null, not an empty array, when the table is empty; callers test for null.
	 */
	synchronized Object[] getActiveSessions(){
		Object[] objs = null;
		if(sessionmap.size()==0){
			return null;
		}
		objs = sessionmap.values().toArray();
		return objs;
	}
	
	/**
	 * Walks a snapshot of the sessions and removes, by its pi value, every device whose MAC hash
	 * equals di's. The PLC variants below remove by MAC instead.
	 */
	synchronized void removeLoginDevice(DeviceInformation di){
		Object[] ff = getActiveSessions();
		if(ff==null){
			return;
		}
		int i,j;
		for(i=0;i<ff.length;i++){
			Session s = (Session)ff[i];
			Object[] dv = s.getDevices();
			if(dv==null){
				continue;
			}
			for(j=0;j<dv.length;j++){
				DeviceInformation d = (DeviceInformation)dv[j];
				if(MyUtils.calcHash(di.mac).equals(MyUtils.calcHash(d.mac))){
					s.removeDevice(d.pi);
				}
			}
		}
	}
	
	synchronized void removePLCDevice(DeviceInformation di){
		Object[] ff = getActiveSessions();
		if(ff==null){
			return;
		}
		int i,j;
		for(i=0;i<ff.length;i++){
			Session s = (Session)ff[i];
			Object[] dv = s.getPLCDevices();
			if(dv==null){
				continue;
			}
			for(j=0;j<dv.length;j++){
				DeviceInformation d = (DeviceInformation)dv[j];
				if(MyUtils.calcHash(di.mac).equals(MyUtils.calcHash(d.mac))){
					s.removePLCDevice(d.mac);
				}
			}
		}
	}
	
	synchronized void removeRemotePLCDevice(DeviceInformation di){
		Object[] ff = getActiveSessions();
		if(ff==null){
			return;
		}
		int i,j;
		for(i=0;i<ff.length;i++){
			Session s = (Session)ff[i];
			Object[] dv = s.getRemotePLCDevices();
			if(dv==null){
				continue;
			}
			for(j=0;j<dv.length;j++){
				DeviceInformation d = (DeviceInformation)dv[j];
				if(MyUtils.calcHash(di.mac).equals(MyUtils.calcHash(d.mac))){
					s.removeRemotePLCDevice(d.mac);
				}
			}
		}		
	}
		
	//pre session
	private Map presessionmap = new LinkedHashMap();
	
	/**
	 * Same duplicate rule as addSession (-1 and no replacement), but without address resolution.
	 */
	synchronized int addPreSession(Session ss){
		int uid;
		Integer id;
		uid = ss.uid;
		if(getPreSession(id = new Integer(uid))!=null){
			DebugCenter.putDebug("Warning! PreSession backup again before remove "+ss.toString()+", UID="+ss.uid, 3);
			return -1;
		}else{
			ss.setUID(id);
			presessionmap.put(id, ss);
		}
		DebugCenter.putDebug("Backup PreSession "+ss.toString()+", UID="+ss.uid, 3);
		return 0;
	}
	
	synchronized void removePreSession(int uid){
		Integer id = new Integer(uid);
		Session ss = (Session)presessionmap.get(id);

		if(ss!=null){
			presessionmap.remove(id);
		}
	}
	
	synchronized Session getPreSession(int uid){
		Session ss = (Session)presessionmap.get(new Integer(uid));
		return ss;
	}
	
	synchronized Object[] getPreActiveSessions(){
		Object[] objs = null;
		if(presessionmap.size()==0){
			return null;
		}
		objs = presessionmap.values().toArray();
		return objs;
	}
	
	String getServerName(){
		return m_Name;
	}
	
	/**
	 * Returns "" while serverstatus is zero or negative.
	 */
	String getServerIP(){
		if(serverstatus>0){
			return m_IP;
		}
		return "";
	}
	
	int getServerStatus(){
		return serverstatus;
	}
	
}
